/*
 * Shows the daily traffic chart on its own screen. The day map is read from TrafficDefenseManager
 * on a new thread, then the chart is built and placed in the chart layout on the UI thread through
 * runOnUiThread. The data is loaded once each time the activity is created and is not refreshed
 * while the screen is open.
 */
package jp.velberia.kmsplus.traffic;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.BaseActivity;

public class TrafficDefenseChartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.traffic_defense_chart_item);
        inflateContent(R.layout.activity_traffic_defense_chart);
        super.onCreate(savedInstanceState);

        // Final so that the anonymous Runnable can capture it; chartData below is final for the
        // same reason.
        final TrafficDefenseManager manager = TrafficDefenseManager.getInstance(getBaseContext());

        new Thread (new Runnable() {
            @Override
            public void run() {
                final SparseArray<Double> chartData = manager.getDayTrafficMap();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View chartView = new TrafficBarChartBuilder(
                                                getBaseContext(),
                                                getString(R.string.traffic_defense_chart_title)
                                            ).getChartView(chartData);
                        // removeAllViews clears whatever the layout held before the new chart is
                        // added at full width and wrapped height.
                        LinearLayout chartLayout = findViewById(R.id.traffic_defense_chart);
                        chartLayout.removeAllViews();
                        chartLayout.addView(chartView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    }
                });
            }
        }).start();
    }
}
