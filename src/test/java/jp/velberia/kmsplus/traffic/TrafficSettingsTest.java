package jp.velberia.kmsplus.traffic;

import static jp.velberia.kmsplus.traffic.TrafficTests.context;
import static jp.velberia.kmsplus.traffic.TrafficTests.counters;
import static jp.velberia.kmsplus.traffic.TrafficTests.fireTrafficAlarm;
import static jp.velberia.kmsplus.traffic.TrafficTests.idle;
import static jp.velberia.kmsplus.traffic.TrafficTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.TestSupport;

/** TrafficSettingActivity: switches, limits and clearing, read back from where the counting reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficSettingsTest {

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

    private static View row(TrafficSettingActivity activity, int list, int position) {
        ListView listView = activity.findViewById(list);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static void click(TrafficSettingActivity activity, int list, int position) {
        ListView listView = activity.findViewById(list);
        listView.performItemClick(row(activity, list, position), position, position);
        idle();
    }

    private static String rightText(View row) {
        return ((TextView) row.findViewById(R.id.layout_ltext_rtext_rimage_rtext)).getText().toString();
    }

    private static int notifications() {
        return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    @Test
    public void aMonthlyLimitEnteredInGbIsStoredInMbAndShownOnItsRow() throws Exception {
        TrafficSettingActivity activity = Robolectric.buildActivity(TrafficSettingActivity.class).setup().get();
        assertEquals("800 MB", rightText(row(activity, R.id.listview2, 0)));

        click(activity, R.id.listview2, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.month_traffic_edit)).setText("2");
        ((RadioButton) dialog.findViewById(R.id.unit_GB)).setChecked(true);
        dialog.findViewById(R.id.positive_button).performClick();
        idle();

        assertEquals(2048, TrafficDefenseConfig.getMonthTraffic(context()));
        assertEquals(2, TrafficDefenseConfig.getMonthTrafficUnit(context()));
        assertEquals("2 GB", rightText(row(activity, R.id.listview2, 0)));
        // the new limit is applied by a usage update on a worker thread, which refreshes the notification
        waitFor(() -> notifications() == 1);

        click(activity, R.id.listview2, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2", ((EditText) dialog.findViewById(R.id.month_traffic_edit)).getText().toString());
        assertTrue(((RadioButton) dialog.findViewById(R.id.unit_GB)).isChecked());
    }

    @Test
    public void aNewCheckDayIsShownOnItsRowWhenTheDialogCloses() {
        TrafficSettingActivity activity = Robolectric.buildActivity(TrafficSettingActivity.class).setup().get();
        View checkDayRow = row(activity, R.id.listview2, 1);
        assertEquals("1", rightText(checkDayRow));

        click(activity, R.id.listview2, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.month_checkday_edit)).setText("15");
        dialog.findViewById(R.id.positive_button).performClick();
        idle();

        assertEquals(15, TrafficDefenseConfig.getMonthCheckday(context()));
        assertEquals("15", rightText(checkDayRow));
    }

    @Test
    public void theSwitchesStoreTheirStateAndTheNotificationFollows() {
        counters(1024, 0);
        fireTrafficAlarm();
        assertEquals(1, notifications());
        TrafficSettingActivity activity = Robolectric.buildActivity(TrafficSettingActivity.class).setup().get();

        click(activity, R.id.listview1, 0);
        assertFalse(TrafficDefenseConfig.isTrafficNotification(context()));
        assertEquals(0, notifications());
        click(activity, R.id.listview1, 0);
        assertTrue(TrafficDefenseConfig.isTrafficNotification(context()));
        assertEquals(1, notifications());

        click(activity, R.id.listview1, 1);
        assertFalse(TrafficDefenseConfig.isTrafficWarn(context()));
        assertFalse(TrafficDefenseConfig.shouldWarnTraffic(context(), 1));
    }

    @Test
    public void clearingMobileUsageAsksFirstAndThenEmptiesTheCounts() {
        counters(1024, 1024);
        fireTrafficAlarm();
        counters(2048, 3072);
        fireTrafficAlarm();
        TrafficDefenseManager manager = TrafficDefenseManager.getInstance(context());
        assertEquals(1024, manager.getMobileTrafficRecord().monthMobileTraffic, 0.001);
        TrafficSettingActivity activity = Robolectric.buildActivity(TrafficSettingActivity.class).setup().get();

        View clear = row(activity, R.id.listview1, 2).findViewById(R.id.btn_clear_traffic);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.push_notify_dialog_negative_button).performClick();
        assertEquals(1024, manager.getMobileTrafficRecord().monthMobileTraffic, 0.001);

        clear.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.push_notify_dialog_positive_button).performClick();
        assertEquals(0, manager.getMobileTrafficRecord().monthMobileTraffic, 0.001);
        assertEquals("Mobile data usage has been cleared.", ShadowToast.getTextOfLatestToast());
        // Wi-Fi stays; the next mobile run takes a new baseline instead of counting
        assertEquals(2048, manager.getWifiTrafficRecord().monthWifiTraffic, 0.001);
        counters(4096, 3072);
        fireTrafficAlarm();
        assertEquals(0, manager.getMobileTrafficRecord().monthMobileTraffic, 0.001);
    }

    @Test
    public void theDailyLimitRowIsOfferedOnEdition104Only() throws Exception {
        TrafficSettingActivity activity = Robolectric.buildActivity(TrafficSettingActivity.class).setup().get();
        assertEquals(null, ((ListView) activity.findViewById(R.id.listview3)).getAdapter());

        AppConfig.setEdition(104);
        // this edition shows the usage notification to a user with a serial only
        AppPreferences.getInstance(context()).setAuthCodeState(true);
        activity = Robolectric.buildActivity(TrafficSettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listview3).getVisibility());
        click(activity, R.id.listview3, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.month_traffic_edit)).setText("300");
        dialog.findViewById(R.id.positive_button).performClick();
        idle();
        waitFor(() -> notifications() == 1);
        assertEquals(300, TrafficDefenseConfig.getDayLimitTraffic(context()));
        assertEquals("300 MB", rightText(row(activity, R.id.listview3, 0)));
    }
}
