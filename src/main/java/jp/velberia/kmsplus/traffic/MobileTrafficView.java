/*
 * Builds and refreshes the mobile-data traffic screen: today's and this month's usage, the amount
 * left, and a per-app chart, or on square screens a row that opens a separate chart screen. The
 * constructor calls getView, which inflates the layout once, creates the handler, fetches the
 * shared TrafficDefenseManager and registers a receiver that reloads the figures when the
 * month_check_day broadcast arrives. Data is read on background threads and handed to
 * ChartHandler, which updates the views on its looper thread. onResume starts a MobileUpdateTask
 * that polls every 20 seconds; onPause cancels it and onDestroy unregisters the receiver.
 */
package jp.velberia.kmsplus.traffic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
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
import jp.velberia.kmsplus.LogHelper;

public class MobileTrafficView implements LifecycleView {

    private Context context;
    private Activity activity;

    private View rootView;

    /**
     * Created in getView, so it is bound to the looper of the thread that first builds the view;
     * background loads post their results here because Android views may only be changed on the UI
     * thread.
     */
    private ChartHandler handler;

    /**
     * Shared manager fetched in getView; every read and update of traffic figures goes through it.
     */
    private TrafficDefenseManager trafficModel;

    private boolean mobileSwitchOn = false;

    /**
     * Non-null only between onResume and onPause; onResume relies on the null check so that a
     * second polling loop is never started while one is running.
     */
    private MobileUpdateTask updateTask = null;

    /**
     * Per-app traffic for the chart. A worker thread in updateChart replaces the whole map and
     * then posts message 0, so ChartHandler draws from the map just loaded.
     */
    private SparseArray<Double> appTraffic = new SparseArray<Double>();
    private TextView todayLeftValue;
    private TableRow todayLeftRow;

    public MobileTrafficView(Activity activity) {
        this.context = activity.getBaseContext();
        this.activity = activity;
        // getView has to run here: every other method assumes rootView, handler and trafficModel
        // are already set.
        getView();
    }

    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            trafficModel.openDataRoamingSettings();
        }
    };
    private BroadcastReceiver dayChangeReceiver;

    private void showTraffic(TrafficRecord2 today) {
        // A null record leaves the figures shown before unchanged.
        if (today == null) return;
        TextView today_view = (TextView) rootView.findViewById(R.id.today_traffic_2g3g_value);
        today_view.setText(AppUtils.formatSize(today.todayMobileTraffic));
        if (AppConfig.isEdition104()) {
            // todayLeftValue is only set on edition 104, so this guard must match the one in
            // initTodayLeftViews. The limit is scaled by 1024 first: a limit of 100 gives 102400 -
            // today.todayMobileTraffic, which goes negative once the limit is passed.
            double todayLeft = (TrafficDefenseConfig.getDayLimitTraffic(context) * 1024L) - today.todayMobileTraffic;
            todayLeftValue.setText(AppUtils.formatSize(todayLeft));
        }
        TextView month_view = (TextView) rootView.findViewById(R.id.month_traffic_2g3g_value);
        // The month total includes the configured base scaled by 1024: a base of 50 adds 51200 to
        // monthMobileTraffic before it is formatted.
        month_view.setText(AppUtils.formatSize(today.monthMobileTraffic + (1024L * TrafficDefenseConfig.getBaseTraffic(context))));
        View monthLeftRow = rootView.findViewById(R.id.month_left_traffic_tablerow);
        // 使用剩余
        double leftTraffic = trafficModel.getRemainingTraffic(today);
        // The month-left row is set visible on every call, so it shows once a non-null record has
        // been displayed.
        monthLeftRow.setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.month_left_2g3g_traffic)).setText(
                String.format("%s", AppUtils.formatSize(leftTraffic)));
    }

    private void loadMobileTraffic() {
        // Reads the record off the calling thread and posts it as message 1; ChartHandler checks
        // its type before calling showTraffic, so a null record is dropped there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = trafficModel.getMobileTrafficRecord();
                handler.sendMessage(msg);
            }
        }).start();
    }

    private void initTodayLeftViews() {
        if (AppConfig.isEdition104()) {
            todayLeftRow = (TableRow) rootView.findViewById(R.id.tr_today_traffic_left);
            todayLeftValue = (TextView) rootView.findViewById(R.id.tv_today_traffic_2g3g_left);
            todayLeftRow.setVisibility(View.VISIBLE);
        }
    }

    private void initMobileSwitch() {
        mobileSwitchOn = trafficModel.isWifiAvailable();
        View layout = rootView.findViewById(R.id.fragment_traffic_defense_2g3g_switch);
        layout.setBackgroundResource(R.drawable.listview_item_bg);
        ImageView limage = (ImageView) layout.findViewById(R.id.layout_limage_mtext_rimage_limage);
        limage.setBackgroundResource(R.drawable.device_access_network_cell);
        TextView mtext = (TextView) layout.findViewById(R.id.layout_limage_mtext_rimage_mtext);
        mtext.setText(R.string.traffic_2g3g);
        // The listener is on the whole row, not only on its right-hand image, and opens the
        // roaming settings.
        layout.setOnClickListener(switchClickListener);

        View rankItem = rootView.findViewById(R.id.traffic_defense_rank_item);
        rankItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(context, TrafficRankListActivity.class));
            }
        });
        ((TextView) rankItem.findViewById(R.id.layout_ltext_rimage_ltext)).setText(R.string.traffic_defense_app_ranklist);
        rankItem.findViewById(R.id.layout_ltext_rimage_rimage).setBackgroundResource(R.drawable.arrow_right);
    }

    private void updateChart() {
        // On square screens no chart data is loaded at all: the inline chart is hidden and the row
        // instead opens TrafficDefenseChartActivity. The listener and row images are bound again
        // on each call.
        if (jp.velberia.kmsplus.anti.AppUtils.isSquareScreen(activity)) {
            // 隐藏Chart显示
            LinearLayout barChartLayout = (LinearLayout)rootView.findViewById(R.id.traffic_defense_chart);
            barChartLayout.setVisibility(View.GONE);
            View chartItemLayout = rootView.findViewById(R.id.traffic_defense_chart_item);
            chartItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, TrafficDefenseChartActivity.class);
                    activity.startActivity(intent);
                }
            });
            chartItemLayout.setBackgroundResource(R.drawable.list_corner_round_bottom);
            TextView txtView = (TextView)chartItemLayout.findViewById(R.id.layout_ltext_rimage_ltext);
            txtView.setText(R.string.traffic_defense_chart_item);
            ImageView rimageView = (ImageView)chartItemLayout.findViewById(R.id.layout_ltext_rimage_rimage);
            rimageView.setBackgroundResource(R.drawable.arrow_right);

        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The map is assigned before message 0 is sent, so the handler reads the day
                    // map just loaded.
                    appTraffic = trafficModel.getDayTrafficMap();
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    private void updateSwitchState() {
        // Runs on each resume so the switch image follows the state reported by isWifiAvailable.
        mobileSwitchOn = trafficModel.isWifiAvailable();
        View layout = rootView.findViewById(R.id.fragment_traffic_defense_wifi_switch);
        ImageView rimage = (ImageView) layout.findViewById(R.id.layout_limage_mtext_rimage_rimage);
        rimage.setBackgroundResource(mobileSwitchOn ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
    }

    @Override
    public View getView() {
        // Only the first call builds anything; later calls return the same root, so the receiver
        // is registered once per instance.
        if (rootView == null) {
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.activity_traffic_defense, null);

            handler = new ChartHandler(this);
            trafficModel = TrafficDefenseManager.getInstance(context);

            initTodayLeftViews();
            initMobileSwitch();

            dayChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadMobileTraffic();
                    updateChart();
                }
            };
            // When this action is broadcast both the today figures and the chart are reloaded.
            activity.registerReceiver(dayChangeReceiver, new IntentFilter("jp.velberia.kmsplus.traffic.month_check_day"));
        }
        return rootView;
    }

    @Override
    public View onDestroy() {
        if (rootView == null) {
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.activity_traffic_defense, null);
        }

        // Pairs with the single registration in getView; Android throws IllegalArgumentException
        // when asked to unregister a receiver that is not registered.
        activity.unregisterReceiver(dayChangeReceiver);
        return rootView;
    }

    @Override
    public void onPause() {
        if (updateTask != null)
            updateTask.cancel(false);
        updateTask = null;
    }

    @Override
    public void onResume() {
        updateSwitchState();
        loadMobileTraffic();
        updateChart();

        if (updateTask == null) {
            updateTask = new MobileUpdateTask(this);
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Holds the view weakly so queued messages do not keep a discarded view alive; once it is
     * collected, messages are dropped. what 0 redraws the chart from appTraffic, what 1 shows a
     * TrafficRecord2.
     */
    private static class ChartHandler extends android.os.Handler {
        private WeakReference<MobileTrafficView> owner;

        private ChartHandler(MobileTrafficView view) {
            this.owner = new WeakReference<MobileTrafficView>(view);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base call runs any message callback or handleMessage first; the switch below
            // runs after it for every message.
            super.dispatchMessage(msg);
            MobileTrafficView ref = owner.get();
            if (ref == null) return;
            switch (msg.what) {
                case 0:
                    LinearLayout barChartLayout = (LinearLayout)ref.rootView.findViewById(R.id.traffic_defense_chart);
                    TrafficBarChartBuilder builder = new TrafficBarChartBuilder(ref.context, ref.context.getString(R.string.traffic_defense_chart_title));
                    View chartView = builder.getChartView(ref.appTraffic);
                    // Old chart views are removed so that each update replaces the chart instead
                    // of stacking a new one below it.
                    barChartLayout.removeAllViews();
                    barChartLayout.addView(chartView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    View chartLayout = ref.rootView.findViewById(R.id.traffic_defense_chart_layout);
                    chartLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    if (msg.obj instanceof TrafficRecord2)
                        ref.showTraffic(((TrafficRecord2) msg.obj));
                    break;
            }
        }
    }

    /**
     * Polls until cancelled or until the view has been collected: each pass refreshes the cached
     * mobile data, publishes the record and sleeps 20 seconds.
     */
    private static class MobileUpdateTask extends AsyncTask<Void, TrafficRecord2, Void> {
        private WeakReference<MobileTrafficView> owner;

        private MobileUpdateTask(MobileTrafficView view) {
            this.owner = new WeakReference<MobileTrafficView>(view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("TrafficMobileView", "update mobile data thread start");
            while (!this.isCancelled()) {
                MobileTrafficView ref = this.owner.get();
                if (ref == null) break;
                LogHelper.logDebug("TrafficMobileView", "updating mobile traffic");
                ref.trafficModel.runMobileTrafficUpdate();
                // Cached traffic data model is updated
                this.publishProgress(ref.trafficModel.getMobileTrafficRecord());
                try {
                    // An interrupt is only logged, so the loop carries on unless the task is
                    // cancelled.
                    Thread.sleep(20000);
                } catch (InterruptedException e) { e.printStackTrace(); }
            }
            Log.d("TrafficMobileView", "update mobile data thread finish");
            return null;
        }

        @Override
        protected void onProgressUpdate(TrafficRecord2... values) {
            // Runs on the main thread; it also calls updateChart, which starts another background
            // load of the day map on each pass.
            super.onProgressUpdate(values);
            MobileTrafficView ref = this.owner.get();
            if (ref != null) {
                ref.showTraffic(values[0]);
                ref.updateChart();
            }
        }
    }
}
