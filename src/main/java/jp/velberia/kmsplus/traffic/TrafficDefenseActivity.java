/*
 * Shows mobile data usage for today and the month, the remaining allowance, a Wi-Fi switch, a row
 * that opens data roaming settings, and a link to the per-app rank list. It also shows a daily
 * chart, or on square screens a link to TrafficDefenseChartActivity. Each onResume calls
 * checkPermissionAndStart. That method asks for the overlay permission if it is missing; otherwise
 * it refreshes the views and starts a TrafficUpdateTask that repeats every 20 seconds until
 * onPause cancels it. Worker threads read TrafficDefenseManager and pass the results to
 * TrafficHandler on the main thread: message 0 redraws the chart from chartData, and message 1
 * shows a traffic record.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.lang.ref.WeakReference;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.LogHelper;

public class TrafficDefenseActivity extends BaseActivity {
    private TrafficDefenseManager dataManager;
    /**
     * Local copy of the Wi-Fi state that picks the switch image; setupSwitches and
     * refreshWifiSwitch reload it from the manager.
     */
    private boolean wifiEnabled = false;

    /**
     * At most one task runs at a time: checkPermissionAndStart creates one only while this is
     * null, and onPause clears it.
     */
    private TrafficUpdateTask updateTask = null;
    /**
     * Written by the chart-loading thread in setupChart and read by TrafficHandler for message 0,
     * which that thread sends only after the write.
     */
    private SparseArray<Double> chartData = new SparseArray<>();

    private TrafficHandler handler;

    private TableRow todayRow;
    private TextView todayValueView;

    /**
     * Holds the activity weakly so that messages still queued after the activity is gone do not
     * keep it in memory; those messages are then ignored. It is built in onCreate without a looper
     * argument, so it uses the main thread's looper.
     */
    private static class TrafficHandler extends Handler{
        private WeakReference<TrafficDefenseActivity> activityRef;
        private TrafficHandler(TrafficDefenseActivity activity){
            super();
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            TrafficDefenseActivity instance = activityRef.get();
            if(instance != null){
                switch (msg.what){
                    case 0:
                        //update the chart view
                        LinearLayout chartLayout = instance.findViewById(R.id.traffic_defense_chart);
                        View chartView = new TrafficBarChartBuilder(instance.getBaseContext(),"test").getChartView(instance.chartData);
                        chartLayout.removeAllViews();
                        chartLayout.addView(chartView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
                        instance.findViewById(R.id.traffic_defense_chart_layout).setVisibility(View.GONE);
                        break;
                    case 1:
                        // update the traffic data
                        if(msg.obj instanceof TrafficRecord2){
                            TrafficRecord2 record = (TrafficRecord2)msg.obj;
                            instance.showTraffic(record);
                        }
                        break;

                }
            }
        }
    }

    /**
     * Each pass updates the mobile usage record through the manager, publishes it to the UI
     * thread, then sleeps 20000 ms. The loop ends when the task is cancelled or the activity has
     * been collected.
     */
    private static class TrafficUpdateTask extends AsyncTask<Void, TrafficRecord2, Void> {
        private WeakReference<TrafficDefenseActivity> activityRef;
        private TrafficUpdateTask(TrafficDefenseActivity activity){
            activityRef = new WeakReference<>(activity);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("UpdateTask","update thread start");
            while (!isCancelled()) {
                TrafficDefenseActivity instance = activityRef.get();
                if(instance != null){
                    LogHelper.logDebug("TrafficDefenseActivity", "aty  update traffic");
                    instance.dataManager.runMobileTrafficUpdate();
                    publishProgress(instance.dataManager.getMobileTrafficRecord());
                    try{
                        // cancel(false) does not interrupt, so after onPause the loop can sleep up
                        // to 20 s more before isCancelled stops it. An interrupt is only printed,
                        // and the loop then goes on to the cancellation check.
                        Thread.sleep(20000);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }else{
                    break;
                }
            }
            Log.d("UpdateTask","update thread finish");
            return null;
        }
        @Override
        protected void onProgressUpdate(TrafficRecord2... values) {
            super.onProgressUpdate(values);
            TrafficDefenseActivity instance = activityRef.get();
            if(instance != null){
                instance.showTraffic(values[0]);
                instance.setupChart();
            }
        }
    }

    //OnClickListener
    private View.OnClickListener wifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // On success the image follows the new state; for example, false flips to true and
            // shows switch_on_normal. On failure the flag is flipped back, a toast appears and the
            // image is left as it was. Without a Wi-Fi manager, the switch is drawn disabled.
            int imgResource;
            if(dataManager.hasWifiManager()){
                // The flag flips before the request is made. refreshWifiSwitch in
                // checkPermissionAndStart re-reads the real state.
                wifiEnabled = !wifiEnabled;
                if(dataManager.setWifiEnabled(wifiEnabled)){
                    if(wifiEnabled){
                        imgResource = R.drawable.switch_on_normal;
                    }else{
                        imgResource = R.drawable.switch_off_normal;
                    }
                }else{
                    wifiEnabled = !wifiEnabled;
                    showToast(R.string.operator_failed);
                    return;
                }
            }else{
                showToast(R.string.no_exist_wifi);
                imgResource = R.drawable.switch_off_disabled;
            }
            view.setBackgroundResource(imgResource);
        }
    };
    private View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dataManager.openDataRoamingSettings();
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also fires while the activity is
     * paused. onReceive runs on the main thread, which the view lookups in setupChart need.
     */
    private BroadcastReceiver trafficReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestTrafficRefresh();
            setupChart();
        }
    };

    /**
     * show a fake switch
     */
    private void setupRow(View row,int imgResource,int textResource, int swBtnResource, View.OnClickListener swClickListener){
        // The ids belong to a shared row layout of left icon, text and right image. The listener
        // goes on the right image only, and only when one is given.
        ImageView lImageView = row.findViewById(R.id.layout_limage_mtext_rimage_limage);
        lImageView.setBackgroundResource(imgResource);

        TextView textView = row.findViewById(R.id.layout_limage_mtext_rimage_mtext);
        textView.setText(textResource);

        ImageView rImageView = row.findViewById(R.id.layout_limage_mtext_rimage_rimage);
        rImageView.setBackgroundResource(swBtnResource);

        if(swClickListener != null){
            rImageView.setOnClickListener(swClickListener);
        }
    }

    /**
     * show the traffic data information
     */
    private void showTraffic(TrafficRecord2 record){
        if(record == null)
            return;

        // today
        String traffic_2g3g = AppUtils.formatSize(record.todayMobileTraffic);
        ((TextView)findViewById(R.id.today_traffic_2g3g_value)).setText(traffic_2g3g);

        // todayValueView is bound only under this same edition check in bindTodayViews, so the
        // guard keeps it from being used while null. The day limit is scaled by 1024 before
        // subtracting: a limit of 500 with 300000 used today gives 512000 - 300000 = 212000 before
        // formatting, and use past the limit gives a negative value.
        if(AppConfig.isEdition104()){
            todayValueView.setText(AppUtils.formatSize(TrafficDefenseConfig.getDayLimitTraffic(this) * 1024L -  record.todayMobileTraffic));
        }

        TextView monthValueView = findViewById(R.id.month_traffic_2g3g_value);

        // The month total adds the configured base traffic, also scaled by 1024. With a base of
        // 100 and 50000 recorded this month, 102400 + 50000 = 152400 is formatted.
        traffic_2g3g = AppUtils.formatSize(record.monthMobileTraffic + TrafficDefenseConfig.getBaseTraffic(this) * 1024L);
        monthValueView.setText(traffic_2g3g);

        View leftRow = findViewById(R.id.month_left_traffic_tablerow);
        double leftValue = dataManager.getRemainingTraffic(record);
        leftRow.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.month_left_2g3g_traffic)).setText(String.format("%s", AppUtils.formatSize(leftValue)));
    }

    /**
     * The overlay dialog is started with request code 10000, which onActivityResult checks before
     * it retries or finishes. With the permission granted, the screen is refreshed at once, before
     * the periodic task takes over.
     */
    private void checkPermissionAndStart(){
        if(!AppUtils.canDrawOverlays(this)){
            Log.d("TrafficDefenseActivity","permission denied");
            AppUtils.showOverlayPermissionDialog(this,getResources().getString(R.string.splash_overlay_auth),getPackageName(),10000);
        }else{
            Log.d("TrafficDefenseActivity","permission granted");
            refreshWifiSwitch();
            requestTrafficRefresh();
            setupChart();
            //线程只执行一次
            if(updateTask == null)
            {
                updateTask = new TrafficUpdateTask(this);
                // THREAD_POOL_EXECUTOR lets the endless loop run beside other AsyncTasks instead
                // of holding up the default serial executor. The null check matters because
                // onActivityResult and then onResume can both call this method on one return from
                // the permission screen.
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Reads the record on a new thread and passes it as message 1, so showTraffic runs on the UI
     * thread.
     */
    private void requestTrafficRefresh(){
        new Thread (new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = dataManager.getMobileTrafficRecord();
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * bind today traffic views
     */
    private void bindTodayViews(){
        // Outside edition 104, the row stays as the layout defines it and todayValueView stays
        // null; showTraffic uses the same check before it touches that view.
        if(AppConfig.isEdition104()){
            todayRow = findViewById(R.id.tr_today_traffic_left);
            todayValueView = findViewById(R.id.tv_today_traffic_2g3g_left);

            todayRow.setVisibility(View.VISIBLE);
        }
    }

    private void setupSwitches(){
        // The Wi-Fi row gets a switch image that matches the current state. The cellular row gets
        // no switch image, and clicking anywhere on that row opens roaming settings instead.
        wifiEnabled = dataManager.isWifiAvailable();
        setupRow(
                findViewById(R.id.fragment_traffic_defense_wifi_switch),
                R.drawable.device_access_network_wifi,
                R.string.traffic_wifi,
                wifiEnabled ? R.drawable.switch_on_normal : R.drawable.switch_off_normal,
                wifiClickListener
        );
        View cellRow = findViewById(R.id.fragment_traffic_defense_2g3g_switch);
        cellRow.setBackgroundResource(R.drawable.listview_item_bg);
        ((ImageView)cellRow.findViewById(R.id.layout_limage_mtext_rimage_limage)).setBackgroundResource(R.drawable.device_access_network_cell);

        TextView hintText = cellRow.findViewById(R.id.layout_limage_mtext_rimage_mtext);
        hintText.setText(R.string.traffic_2g3g);
        cellRow.setOnClickListener(cellClickListener);

        View rankItem = findViewById(R.id.traffic_defense_rank_item);
        rankItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getBaseContext(), TrafficRankListActivity.class));
            }
        });
        ((TextView) rankItem.findViewById(R.id.layout_ltext_rimage_ltext)).setText(R.string.traffic_defense_app_ranklist);
        rankItem.findViewById(R.id.layout_ltext_rimage_rimage).setBackgroundResource(R.drawable.arrow_right);
    }

    private void setupChart(){
                    // On square screens, the inline chart is hidden and the chart row becomes a
                    // link to TrafficDefenseChartActivity; repeated calls only reset the same
                    // listener and views. Otherwise, the day map is loaded on a new thread into
                    // chartData, and message 0 makes TrafficHandler rebuild the chart on the UI
                    // thread.
                    if(jp.velberia.kmsplus.anti.AppUtils.isSquareScreen(this)){
                        LinearLayout chartLayout = findViewById(R.id.traffic_defense_chart);
                        chartLayout.setVisibility(View.GONE);

                        View chartItem = findViewById(R.id.traffic_defense_chart_item);
                        chartItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getBaseContext(),TrafficDefenseChartActivity.class);
                                startActivity(intent);
                            }
                        });
                        chartItem.setBackgroundResource(R.drawable.list_corner_round_bottom);

                        TextView titleText = chartItem.findViewById(R.id.layout_ltext_rimage_ltext);
                        titleText.setText(R.string.traffic_defense_chart_item);

                        ImageView img = chartItem.findViewById(R.id.layout_ltext_rimage_rimage);
                        img.setBackgroundResource(R.drawable.arrow_right);

                    }else{
                        new Thread (new Runnable() {
                            @Override
                            public void run() {
                                chartData = dataManager.getDayTrafficMap();
                                handler.sendEmptyMessage(0);
                            }
                        }).start();
                    }
    }

    private void refreshWifiSwitch(){
        // Called on each permission-checked start, so the switch follows Wi-Fi changes made while
        // this screen was paused.
        wifiEnabled = dataManager.isWifiAvailable();
        ImageView wifiImage = findViewById(R.id.fragment_traffic_defense_wifi_switch).findViewById(R.id.layout_limage_mtext_rimage_rimage);
        wifiImage.setBackgroundResource(wifiEnabled ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay request sent from checkPermissionAndStart is handled. If the user
        // returns without granting it, the screen closes instead of asking again.
        if(10000 == requestCode){
        if(!AppUtils.canDrawOverlays(this)){//sdk>=23
            finish();
        }
        else{
            checkPermissionAndStart();
        }}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            setTitleRes(R.string.title_net_traffic_defense);

            inflateContent(R.layout.activity_traffic_defense);

            setSettingClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), TrafficSettingActivity.class);
                    startActivity(intent);
                }
            });


        super.onCreate(savedInstanceState);
        // handler and dataManager are created here, before onResume calls checkPermissionAndStart,
        // which needs both.
        handler = new TrafficHandler(this);
        dataManager = TrafficDefenseManager.getInstance(getBaseContext());
        bindTodayViews();
        setupSwitches();
        registerReceiver(trafficReceiver,new IntentFilter("jp.velberia.kmsplus.traffic.month_check_day"));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(trafficReceiver);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Without the permission, checkPermissionAndStart never created a task, so updateTask would
        // be null here. cancel(false) lets the current pass finish and stops the loop at its next
        // check.
        if(AppUtils.canDrawOverlays(this)){
            updateTask.cancel(false);
        }
        // An AsyncTask can execute only once, so clearing the field lets the next onResume create
        // a new task.
        updateTask = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, restarting the update task that onPause stopped.
        checkPermissionAndStart();
    }

}
