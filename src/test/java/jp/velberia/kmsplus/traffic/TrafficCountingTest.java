package jp.velberia.kmsplus.traffic;

import static jp.velberia.kmsplus.traffic.TrafficTests.context;
import static jp.velberia.kmsplus.traffic.TrafficTests.counters;
import static jp.velberia.kmsplus.traffic.TrafficTests.fireTrafficAlarm;
import static jp.velberia.kmsplus.traffic.TrafficTests.idle;
import static jp.velberia.kmsplus.traffic.TrafficTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.List;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.TestSupport;

/** Background counting: alarms, connectivity and shutdown feed the day rows and the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficCountingTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ShadowTrafficStats.restoreDefaults();
        ShadowSettings.setCanDrawOverlays(true);
        // the receiver's AsyncTasks run at once on the thread that starts them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PhoneSafeService does this when it starts
        TrafficDefenseManager.getInstance(context()).registerUpdateAlarm();
    }

    private static String text(TrafficDefenseMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Notification trafficNotification() {
        List<Notification> all = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void twoAlarmsCountMobileAndWifiUsageShownOnTheTrafficScreenAndInTheNotification() throws Exception {
        counters(1024, 4096);
        fireTrafficAlarm();                        // the first run only takes the baseline
        counters(1024 + 3072, 4096 + 2048);
        fireTrafficAlarm();

        TrafficRecord2 mobile = TrafficDefenseManager.getInstance(context()).getMobileTrafficRecord();
        TrafficRecord2 wifi = TrafficDefenseManager.getInstance(context()).getWifiTrafficRecord();
        assertEquals(3072, mobile.todayMobileTraffic, 0.001);
        assertEquals(3072, mobile.monthMobileTraffic, 0.001);
        assertEquals(2048, wifi.todayWifiTraffic, 0.001);

        Notification n = trafficNotification();
        assertEquals("Data traffic", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today: 3.00MB, left this month: 797.00MB", n.extras.getString(Notification.EXTRA_TEXT));

        // the screen's own 20-second loops are not run here
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<TrafficDefenseMainActivity> controller =
                Robolectric.buildActivity(TrafficDefenseMainActivity.class).setup();
        final TrafficDefenseMainActivity activity = controller.get();
        waitFor(() -> !text(activity, R.id.today_traffic_2g3g_value).isEmpty()
                && !text(activity, R.id.today_traffic_wifi_value).isEmpty());
        assertEquals("3.00MB", text(activity, R.id.today_traffic_2g3g_value));
        assertEquals("3.00MB", text(activity, R.id.month_traffic_2g3g_value));
        assertEquals("797.00MB", text(activity, R.id.month_left_2g3g_traffic));
        assertEquals("2.00MB", text(activity, R.id.today_traffic_wifi_value));
        assertEquals("2.00MB", text(activity, R.id.month_traffic_wifi_value));
        controller.pause().stop().destroy();
    }

    @Test
    public void aCounterThatDipsUnderOneMbKeepsItsBaselineWhileALargerDropRestartsIt() {
        counters(5000, 100);
        fireTrafficAlarm();
        counters(500, 100);                     // under 1024 KB: not booked, baseline stays 5000
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        counters(5300, 100);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(300, TrafficDefenseManager.getInstance(context()).getMobileTrafficRecord().todayMobileTraffic, 0.001);

        counters(2000, 100);                    // 1024 KB or more: the baseline restarts at 2000
        fireTrafficAlarm();
        counters(2100, 100);
        fireTrafficAlarm();
        assertEquals(400, TrafficDefenseManager.getInstance(context()).getMobileTrafficRecord().todayMobileTraffic, 0.001);
    }

    @Test
    public void shutdownBooksTheLastUsageAndLaterAlarmsAddNothing() {
        counters(1000, 2000);
        fireTrafficAlarm();
        counters(1500, 2600);
        context().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        TrafficDefenseManager manager = TrafficDefenseManager.getInstance(context());
        assertEquals(500, manager.getMobileTrafficRecord().todayMobileTraffic, 0.001);
        assertEquals(600, manager.getWifiTrafficRecord().todayWifiTraffic, 0.001);

        counters(1900, 2900);
        fireTrafficAlarm();
        assertEquals(500, manager.getMobileTrafficRecord().todayMobileTraffic, 0.001);
        assertEquals(600, manager.getWifiTrafficRecord().todayWifiTraffic, 0.001);
    }

    @Test
    public void theUsageNotificationEndsWithTheTrialOfTheStandardEdition() {
        counters(1024, 0);
        fireTrafficAlarm();
        assertEquals("Data traffic", trafficNotification().extras.getString(Notification.EXTRA_TITLE));

        // the trial started 20 days ago and no serial was entered
        AppPreferences.getInstance(context()).setTryFirstDay(System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
        counters(2048, 0);
        fireTrafficAlarm();
        assertEquals(null, trafficNotification());
        // the counting itself goes on
        assertEquals(1024, TrafficDefenseManager.getInstance(context()).getMobileTrafficRecord().todayMobileTraffic, 0.001);
    }
}
