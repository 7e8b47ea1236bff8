/*
 * Builds and refreshes the Wi-Fi traffic screen: today's and this month's Wi-Fi usage, the amount
 * left, a switch that turns Wi-Fi on or off, and a chart of per-app monthly traffic. The
 * constructor calls getView, which inflates the layout once, creates the handler, fetches the
 * shared TrafficDefenseManager and registers a receiver that reloads figures and chart on the
 * month_check_day broadcast. Loads run on background threads and post to WifiChartHandler, which
 * updates views on its looper thread. onResume starts a WifiUpdateTask that polls every 20
 * seconds; onPause cancels it and onDestroy unregisters the receiver.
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
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.lang.ref.WeakReference;

import jp.velberia.kmsplus.AppUtils;

public class WifiTrafficView implements LifecycleView {

    private Context context;
    private Activity activity;

    private View rootView;

    /**
     * Created in getView and bound to that thread's looper; background loads post their results
     * here so that views are only changed there.
     */
    private WifiChartHandler handler;

    private TrafficDefenseManager trafficModel;

    /**
     * Mirrors the Wi-Fi state: read from isWifiAvailable at setup and on each resume, and changed
     * by the switch only when setWifiEnabled succeeds.
     */
    private boolean wifiSwitchOn = false;

    /**
     * Non-null only between onResume and onPause, which keeps at most one polling loop running per
     * view.
     */
    private WifiUpdateTask updateTask = null;

    /**
     * Per-app monthly traffic for the chart; updateChart replaces the whole map on a worker thread
     * before posting message 0.
     */
    private SparseArray<Double> appTraffic = new SparseArray<Double>();

    public WifiTrafficView(Activity activity) {
        this.context = activity.getBaseContext();
        this.activity = activity;
        // getView has to run here, since the other methods assume rootView, handler and
        // trafficModel are set.
        getView();
    }

    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a Wi-Fi manager the toast is shown and the switch image is set to the
            // disabled drawable.
            int resId = R.drawable.switch_off_disabled;
            if (trafficModel.hasWifiManager()) {
                // The state is flipped first so it can be passed to setWifiEnabled; on failure it
                // is flipped back and the method returns, leaving the image as it was.
                wifiSwitchOn = !wifiSwitchOn;
                if (!trafficModel.setWifiEnabled(wifiSwitchOn)) {
                    Toast.makeText(context, R.string.operator_failed, Toast.LENGTH_SHORT).show();
                    wifiSwitchOn = !wifiSwitchOn;
                    return;
                }
                resId = wifiSwitchOn ? R.drawable.switch_on_normal : R.drawable.switch_off_normal;
            } else {
                Toast.makeText(context, R.string.no_exist_wifi, Toast.LENGTH_SHORT).show();
            }
            // v is the switch image, because bindSwitchRow attaches the listener only to the
            // right-hand image.
            v.setBackgroundResource(resId);
        }
    };
    private BroadcastReceiver dayChangeReceiver;

    /**
     * 绑定单行开关控件
     * @param rootView  开关的顶层控件
     * @param limageResId 左边图标
     * @param mtextResId 主要文字描述内容
     * @param rimageResId 右边图标, 是开关
     * @param clickAction 右边图标被点击时的动作
     */
    private void bindSwitchRow(View rootView, int limageResId, int mtextResId, int rimageResId, View.OnClickListener clickAction) {
        ImageView limageView = (ImageView) rootView.findViewById(R.id.layout_limage_mtext_rimage_limage);
        limageView.setBackgroundResource(limageResId);
        TextView mainText = (TextView) rootView.findViewById(R.id.layout_limage_mtext_rimage_mtext);
        mainText.setText(mtextResId);
        ImageView rimageView = (ImageView) rootView.findViewById(R.id.layout_limage_mtext_rimage_rimage);
        rimageView.setBackgroundResource(rimageResId);
        if (clickAction != null)
            rimageView.setOnClickListener(clickAction);
    }

    private void showTraffic(TrafficRecord2 today) {
        if (today == null) return;
        TextView today_wifi = (TextView) rootView.findViewById(R.id.today_traffic_wifi_value);
        today_wifi.setText(AppUtils.formatSize(today.todayWifiTraffic));
        TextView month_wifi = (TextView) rootView.findViewById(R.id.month_traffic_wifi_value);
        // The configured base is scaled by 1024 before it is added, so a base of 10 adds 10240 to
        // today.monthWifiTraffic.
        month_wifi.setText(AppUtils.formatSize(today.monthWifiTraffic + (1024L * TrafficDefenseConfig.getBaseTraffic(context))));
        Log.d("TrafficWifiView", "Today wifi " + today.todayWifiTraffic );
        View monthLeftRow = rootView.findViewById(R.id.month_left_traffic_tablerow);
        // The month-left row is set visible on every call, so it shows once a non-null record has
        // arrived.
        double leftTraffic = trafficModel.getRemainingTraffic(today);
        monthLeftRow.setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.month_left_wifi_traffic)).setText(
                String.format("%s", AppUtils.formatSize(leftTraffic)));
    }

    private void loadWifiTraffic() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the record off the calling thread and posts it as message 1; the handler
                // ignores anything that is not a TrafficRecord2, a null record included.
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = trafficModel.getWifiTrafficRecord();
                handler.sendMessage(msg);
            }
        }).start();
    }

    private void initViews() {
    }

    private void initWifiSwitch() {
        wifiSwitchOn = trafficModel.isWifiAvailable();
        View layout = rootView.findViewById(R.id.fragment_traffic_defense_wifi_switch);
        // The switch image starts from the Wi-Fi state just read, and the listener is attached to
        // that image only.
        bindSwitchRow(layout, R.drawable.device_access_network_wifi, R.string.traffic_wifi, wifiSwitchOn ? R.drawable.switch_on_normal : R.drawable.switch_off_normal, switchClickListener);
        TextView mtext = (TextView) layout.findViewById(R.id.layout_limage_mtext_rimage_mtext);
        mtext.setText(R.string.traffic_wifi);
    }

    private void updateChart() {
        // Unlike the mobile view there is no square-screen branch: the monthly map is always
        // loaded and drawn inline, and it is assigned before message 0 is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                appTraffic = trafficModel.getMonthTrafficMap();
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    private void updateSwitchState() {
        // Runs on each resume so the switch matches a Wi-Fi change made elsewhere while the screen
        // was paused.
        wifiSwitchOn = trafficModel.isWifiAvailable();

        View layout = rootView.findViewById(R.id.fragment_traffic_defense_wifi_switch);
        ImageView rimage = (ImageView) layout.findViewById(R.id.layout_limage_mtext_rimage_rimage);
        rimage.setBackgroundResource(wifiSwitchOn ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
    }

    @Override
    public View getView() {
        // Only the first call builds anything; later calls return the same root, so the receiver
        // is registered once per instance.
        if (rootView == null) {
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.activity_traffic_defense_wifi, null);

            handler = new WifiChartHandler(this);
            trafficModel = TrafficDefenseManager.getInstance(context);

            initViews();
            initWifiSwitch();

            dayChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadWifiTraffic();
                    updateChart();
                }
            };
            // When this action is broadcast both the Wi-Fi figures and the chart are reloaded.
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
        // for a receiver that is not registered.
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
        loadWifiTraffic();
        updateChart();

        if (updateTask == null) {
            updateTask = new WifiUpdateTask(this);
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Holds the view weakly so queued messages do not keep a discarded view alive; messages that
     * arrive after it is collected are dropped. what 0 redraws the chart, what 1 shows a
     * TrafficRecord2.
     */
    private static class WifiChartHandler extends android.os.Handler {
        private WeakReference<WifiTrafficView> owner;

        private WifiChartHandler(WifiTrafficView view) {
            this.owner = new WeakReference<WifiTrafficView>(view);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base call runs any callback or handleMessage first; the switch below runs after
            // it.
            super.dispatchMessage(msg);
            WifiTrafficView ref = owner.get();
            if (ref == null) return;
            switch (msg.what) {
                case 0:
                    LinearLayout barChartLayout = (LinearLayout)ref.rootView.findViewById(R.id.traffic_defense_chart);
                    // Same drawing steps as the mobile handler, with the Wi-Fi chart title; old
                    // chart views are removed so each update replaces the chart.
                    TrafficBarChartBuilder builder = new TrafficBarChartBuilder(ref.context, ref.context.getString(R.string.traffic_defense_chart_wifi_title));
                    View chartView = builder.getChartView(ref.appTraffic);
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
     * Wi-Fi data, publishes the record and sleeps 20 seconds.
     */
    private static class WifiUpdateTask extends AsyncTask<Void, TrafficRecord2, Void> {
        private WeakReference<WifiTrafficView> owner;

        private WifiUpdateTask(WifiTrafficView view) {
            this.owner = new WeakReference<WifiTrafficView>(view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("TrafficWifiView", "update wifi thread start");
            while (!this.isCancelled()) {
                WifiTrafficView ref = this.owner.get();
                if (ref == null) break;
                Log.d("TrafficWifiView", "updating wifi traffic");
                ref.trafficModel.runWifiTrafficUpdate();
                this.publishProgress(ref.trafficModel.getWifiTrafficRecord());
                try {
                    // An interrupt is only logged, so the loop goes on unless the task has been
                    // cancelled.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("TrafficWifiView", "finish updating wifi thread");
            return null;
        }

        @Override
        protected void onProgressUpdate(TrafficRecord2... values) {
            super.onProgressUpdate(values);
            WifiTrafficView ref = this.owner.get();
            if (ref != null) {
                // Runs on the main thread; updateChart here starts another background load of the
                // monthly map on each pass.
                ref.showTraffic(values[0]);
                ref.updateChart();
            }
        }
    }

}
