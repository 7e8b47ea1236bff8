package jp.velberia.kmsplus.traffic;

import static jp.velberia.kmsplus.traffic.TrafficTests.context;
import static jp.velberia.kmsplus.traffic.TrafficTests.dayKey;
import static jp.velberia.kmsplus.traffic.TrafficTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.ikingsoftjp.onlytablet.R;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import jp.velberia.kmsplus.TestSupport;

/** The daily bar chart, built from the day map of the current cycle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficChartTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        TrafficDefenseManager.getInstance(context()).registerUpdateAlarm();
    }

    private static GraphicalView chartIn(LinearLayout layout) {
        return layout.getChildCount() == 1 && layout.getChildAt(0) instanceof GraphicalView
                ? (GraphicalView) layout.getChildAt(0) : null;
    }

    @Test
    public void theChartScreenDrawsOneBarPerDayOfTheCycle() throws Exception {
        new TrafficDatabase(context()).saveMobileTraffic(1536);
        SparseArray<Double> days = TrafficDefenseManager.getInstance(context()).getDayTrafficMap();
        int today = days.indexOfKey(dayKey(0));

        TrafficDefenseChartActivity activity = Robolectric.buildActivity(TrafficDefenseChartActivity.class).setup().get();
        LinearLayout layout = activity.findViewById(R.id.traffic_defense_chart);
        waitFor(() -> chartIn(layout) != null);
        GraphicalView chart = chartIn(layout);

        XYSeries bars = chart.getChart().getDataset().getSeriesAt(0);
        assertEquals(days.size(), bars.getItemCount());
        assertEquals(today + 1, bars.getX(today), 0);
        assertEquals(1.5, bars.getY(today), 0.001);
        int key = dayKey(0);
        assertEquals(key / 100 % 100 + "." + key % 100, chart.getChart().getRenderer().getXTextLabels().get(today + 1.0));

        chart.layout(0, 0, 480, 320);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        int tallBars = 0;
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = drawn.getDrawnRect(i);
            if (rect.paint.getColor() == Color.BLACK && rect.rect.height() > 0) {
                tallBars++;
                // the only non-empty day reaches three quarters of the plot height (y axis up to 4/3 of the top value)
                assertTrue(rect.rect.height() > 100);
            }
        }
        assertEquals(1, tallBars);
        boolean valueShown = false;
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            valueShown |= "1.5".equals(drawn.getDrawnTextEvent(i).text);
        }
        assertTrue(valueShown);
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void aTallScreenShowsTheChartInsideTheMobileTab() throws Exception {
        ActivityController<TrafficDefenseMainActivity> controller =
                Robolectric.buildActivity(TrafficDefenseMainActivity.class).setup();
        LinearLayout layout = (LinearLayout) controller.get().findViewById(R.id.traffic_defense_chart);
        waitFor(() -> chartIn(layout) != null);
        assertEquals(View.GONE, controller.get().findViewById(R.id.traffic_defense_chart_layout).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void aSquareScreenOpensTheChartOnItsOwnScreen() {
        ActivityController<TrafficDefenseMainActivity> controller =
                Robolectric.buildActivity(TrafficDefenseMainActivity.class).setup();
        TrafficDefenseMainActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.traffic_defense_chart).getVisibility());
        activity.findViewById(R.id.traffic_defense_chart_item).performClick();
        assertEquals(TrafficDefenseChartActivity.class.getName(),
                shadowOf((Application) context()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
