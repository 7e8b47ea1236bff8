package jp.velberia.kmsplus.traffic;

import static jp.velberia.kmsplus.traffic.TrafficTests.context;
import static jp.velberia.kmsplus.traffic.TrafficTests.counters;
import static jp.velberia.kmsplus.traffic.TrafficTests.fireTrafficAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.TestSupport;

/** Over a limit the counting opens a warning, at most once within the hour-long back-off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficWarningTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ShadowTrafficStats.restoreDefaults();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TrafficDefenseManager.getInstance(context()).registerUpdateAlarm();
    }

    @After
    public void tearDown() {
        AppConfig.setEdition(300);
    }

    private static Intent nextStarted() {
        return shadowOf((Application) context()).getNextStartedActivity();
    }

    /** Usage of 3 MB this month against a 2 MB limit, counted over two alarms. */
    private static Intent passTheMonthLimit() {
        TrafficDefenseConfig.setMonthTraffic(context(), 2);
        counters(1024, 0);
        fireTrafficAlarm();
        assertNull(nextStarted());
        counters(1024 + 3072, 0);
        fireTrafficAlarm();
        return nextStarted();
    }

    @Test
    public void theMonthWarningOpensOnceAndAgainOnlyAfterTheBackoff() {
        Intent warning = passTheMonthLimit();
        assertEquals(TrafficWarningMonthDialog.class.getName(), warning.getComponent().getClassName());
        assertEquals(3.0, warning.getDoubleExtra("monthTraffic", 0), 0.001);
        assertEquals(2.0, warning.getDoubleExtra("maxTraffic", 0), 0.001);

        fireTrafficAlarm();
        assertNull(nextStarted());

        // an hour and a minute later
        context().getSharedPreferences("traffic_defense", 0).edit()
                .putLong("last_traffic_warn_time_month", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        fireTrafficAlarm();
        assertEquals(TrafficWarningMonthDialog.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theWarningShowsLimitUsageAndExcessAndItsCheckboxSilencesTheMonth() {
        Intent warning = passTheMonthLimit();
        TrafficWarningMonthDialog activity = Robolectric.buildActivity(TrafficWarningMonthDialog.class, warning).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your monthly limit is 2.0MB. Used this month: 3.0MB, over by 1.0MB.",
                ((TextView) dialog.findViewById(R.id.trafic_exceed_notifi)).getText().toString());

        ((CheckBox) dialog.findViewById(R.id.cb_traffic_warn_dlg)).setChecked(true);
        assertTrue(TrafficDefenseConfig.isMonthWarnCb(context()));
        context().getSharedPreferences("traffic_defense", 0).edit()
                .putLong("last_traffic_warn_time_month", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        fireTrafficAlarm();
        assertNull(nextStarted());

        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals(TrafficSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMonthSilencedInTheLastCycleWarnsAgain() {
        TrafficDefenseConfig.setMonthWarnCb(context(), true);
        TrafficDefenseConfig.setMonthWarnCbTime(context(), System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000);
        // the month rollover is still due when the counting runs
        context().getSharedPreferences("traffic", 0).edit()
                .putInt("month", (Calendar.getInstance().get(Calendar.MONTH) + 11) % 12).commit();

        assertEquals(TrafficWarningMonthDialog.class.getName(), passTheMonthLimit().getComponent().getClassName());
    }

    @Test
    public void withoutTheOverlayPermissionTheWarningShowsNothing() {
        Intent warning = passTheMonthLimit();
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(TrafficWarningMonthDialog.class, warning).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theDailyLimitWarnsOnEdition104() {
        AppConfig.setEdition(104);
        TrafficDefenseConfig.setDayLimitTraffic(context(), 2);
        counters(1024, 0);
        fireTrafficAlarm();
        counters(1024 + 3072, 0);
        fireTrafficAlarm();
        Intent warning = nextStarted();
        assertEquals(TrafficWarningDialog.class.getName(), warning.getComponent().getClassName());
        assertTrue(warning.getBooleanExtra("daylimit", false));
        assertEquals(3.0, warning.getDoubleExtra("todaytrafic", 0), 0.001);

        Robolectric.buildActivity(TrafficWarningDialog.class, warning).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your daily limit is 2.0MB. Used today: 3.0MB, over by 1.0MB.",
                ((TextView) dialog.findViewById(R.id.trafic_exceed_notifi)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.cb_traffic_warn_dlg)).setChecked(true);
        assertTrue(TrafficDefenseConfig.isDayWarnCb(context()));
        assertFalse(TrafficDefenseConfig.isMonthWarnCb(context()));
    }
}
