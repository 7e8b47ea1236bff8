package jp.velberia.kmsplus.traffic;

import static jp.velberia.kmsplus.traffic.TrafficTests.context;
import static jp.velberia.kmsplus.traffic.TrafficTests.counters;
import static jp.velberia.kmsplus.traffic.TrafficTests.dayOfMonth;
import static jp.velberia.kmsplus.traffic.TrafficTests.fireTrafficAlarm;
import static jp.velberia.kmsplus.traffic.TrafficTests.idle;
import static jp.velberia.kmsplus.traffic.TrafficTests.storedMobileDay;
import static jp.velberia.kmsplus.traffic.TrafficTests.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.velberia.kmsplus.TestSupport;

/** The month figures follow the check day; a new calendar month restarts the base and per-app months. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficMonthTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ShadowTrafficStats.restoreDefaults();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TrafficDefenseManager.getInstance(context()).registerUpdateAlarm();
    }

    private static String monthText(TrafficDefenseMainActivity activity) {
        return ((TextView) activity.findViewById(R.id.month_traffic_2g3g_value)).getText().toString();
    }

    @Test
    public void settingTheCheckDayToTodayStartsANewCycleOnTheTrafficScreen() throws Exception {
        storedMobileDay(1, 1024);               // yesterday
        counters(1024, 0);
        fireTrafficAlarm();
        counters(1024 + 2048, 0);               // today
        fireTrafficAlarm();
        TrafficDefenseConfig.setMonthCheckday(context(), dayOfMonth(1));

        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<TrafficDefenseMainActivity> screen =
                Robolectric.buildActivity(TrafficDefenseMainActivity.class).setup();
        waitFor(() -> "3.00MB".equals(monthText(screen.get())));

        TrafficSettingActivity settings = Robolectric.buildActivity(TrafficSettingActivity.class).setup().get();
        ListView limits = settings.findViewById(R.id.listview2);
        limits.performItemClick(limits.getAdapter().getView(1, null, limits), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.month_checkday_edit)).setText(String.valueOf(dayOfMonth(0)));
        dialog.findViewById(R.id.positive_button).performClick();
        idle();

        assertEquals(dayOfMonth(0), TrafficDefenseConfig.getMonthCheckday(context()));
        waitFor(() -> "2.00MB".equals(monthText(screen.get())));
        assertEquals(2048, TrafficDefenseManager.getInstance(context()).getMobileTrafficRecord().monthMobileTraffic, 0.001);
        screen.pause().stop().destroy();
    }

    @Test
    public void theFirstRunInANewMonthRestartsBaseTrafficAndThePerAppMonthFigures() {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        context().getSharedPreferences("traffic", 0).edit().putInt("month", (month + 11) % 12).commit();
        TrafficDefenseConfig.setBaseTraffic(context(), 100);
        TrafficRecord app = new TrafficRecord();
        app.packageName = "com.example.browser";
        app.name = "Browser";
        app.type = 1;
        app.todayTraffic = 10;
        app.monthTraffic = 500;
        List<TrafficRecord> apps = new ArrayList<>();
        apps.add(app);
        new TrafficDatabase(context()).saveProcessTraffic(0, apps);

        counters(1024, 0);
        fireTrafficAlarm();

        assertEquals(0, TrafficDefenseConfig.getBaseTraffic(context()));
        assertEquals(month, TrafficDefenseConfig.getStoredMonth(context()));
        TrafficRecord after = new TrafficDatabase(context()).loadProcessTraffic(0).get("com.example.browser");
        assertEquals(0, after.monthTraffic, 0.001);
        assertEquals(10, after.todayTraffic, 0.001);

        // later runs of the same month leave the base alone
        TrafficDefenseConfig.setBaseTraffic(context(), 50);
        fireTrafficAlarm();
        assertEquals(50, TrafficDefenseConfig.getBaseTraffic(context()));
    }
}
