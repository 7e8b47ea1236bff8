package jp.velberia.kmsplus.burglar;

import static jp.velberia.kmsplus.burglar.BurglarTests.context;
import static jp.velberia.kmsplus.burglar.BurglarTests.nextStarted;
import static jp.velberia.kmsplus.burglar.BurglarTests.type;
import static jp.velberia.kmsplus.burglar.BurglarTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.TestSupport;

/**
 * The screens that explain each protection, with their test buttons; the group A setup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BurglarScreensTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(300);
        Context c = context();
        shadowOf((Application) c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        AppConfig.setEdition(300);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void lockScreenInfoShowsBothCodesAndItsTestLocksThePhone() {
        BurglarLockPhoneActivity screen = Robolectric.buildActivity(BurglarLockPhoneActivity.class).setup().get();
        assertEquals("Locking#burglar password", text(screen, R.id.layout_phone_burglar_code));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_phone_burglar_code_layout).getVisibility());
        android.view.ViewGroup control = screen.findViewById(R.id.ll_burglar_control);
        android.view.ViewGroup unlockRow = (android.view.ViewGroup) control.getChildAt(control.getChildCount() - 1);
        assertEquals("Cancellation#unlock password", ((TextView) unlockRow.getChildAt(1)).getText().toString());

        screen.findViewById(R.id.layout_phone_burglar_test_button).performClick();
        assertNotNull(nextStarted(BurglarLockScreenActivity.class));
    }

    @Test
    public void alarmInfoTestLocksAndStartsTheAlarm() {
        BurglarSoundAlarmActivity screen = Robolectric.buildActivity(BurglarSoundAlarmActivity.class).setup().get();
        assertEquals("Alarm#burglar password", text(screen, R.id.layout_phone_burglar_code));

        screen.findViewById(R.id.layout_phone_burglar_test_button).performClick();
        assertNotNull(nextStarted(BurglarLockScreenActivity.class));
        boolean alarm = false;
        for (Intent sent : shadowOf((Application) context()).getBroadcastIntents()) {
            alarm |= "jp.velberia.kmsplus.burglar.alarm".equals(sent.getAction()) && sent.getBooleanExtra("start", false);
        }
        assertTrue(alarm);
    }

    @Test
    public void locationInfoTestShowsThePosition() throws Exception {
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(35.681);
        location.setLongitude(139.767);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        BurglarLocationActivity screen = Robolectric.buildActivity(BurglarLocationActivity.class).setup().get();
        assertEquals("Locate#burglar password", text(screen, R.id.layout_phone_burglar_code));

        screen.findViewById(R.id.layout_phone_burglar_test_button).performClick();
        waitFor(() -> "Latitude:35.681, Longitude:139.767".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteInfoHasNoTestAndSmsControlListsTheCodes() {
        BurglarDeletePhoneDataActivity delete = Robolectric.buildActivity(BurglarDeletePhoneDataActivity.class).setup().get();
        assertEquals("Destroy#burglar password", text(delete, R.id.layout_phone_burglar_code));
        assertEquals("Deleted data cannot be restored.", text(delete, R.id.layout_phone_burglar_attention));
        assertEquals(View.GONE, delete.findViewById(R.id.layout_phone_burglar_test_button).getVisibility());

        SmsControlActivity control = Robolectric.buildActivity(SmsControlActivity.class).setup().get();
        String codes = text(control, R.id.sms_control_code);
        assertTrue(codes, codes.contains("Lock the phone:\nLocking#burglar password"));
        assertTrue(codes, codes.contains("Cancellation#unlock password"));
        assertTrue(codes, codes.contains("Delete the data:\nDestroy#burglar password"));
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        control.findViewById(R.id.send_sms).performClick();
        assertEquals("No usable SIM card.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalEditionSetsTheUnlockPasswordArmsTheHourlyReportAndShowsThePortal() {
        AppConfig.setEdition(104);
        Context c = context();
        AppOpsManager appOps = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.strOpToOp(AppOpsManager.OPSTR_GET_USAGE_STATS), Process.myUid(),
                c.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        jp.velberia.kmsplus.BurglarPrefs.setUserEmail(c, "owner@example.com");

        BurglarMainActivity main = Robolectric.buildActivity(BurglarMainActivity.class).setup().get();
        main.findViewById(R.id.open_burglar).performClick();
        BurglarOpenSet5Activity setup = Robolectric.buildActivity(BurglarOpenSet5Activity.class,
                nextStarted(BurglarOpenSet5Activity.class)).setup().get();
        assertEquals(View.GONE, setup.findViewById(R.id.old_unlock_password).getVisibility());
        type(setup, R.id.unlock_password, "owner123");
        type(setup, R.id.confirm_unlock_password, "owner123");
        setup.findViewById(R.id.open_burglar_button).performClick();

        assertTrue(BurglarPrefs.isOpened(c));
        assertEquals("owner123", BurglarPrefs.getUnlockPassword(c));
        ShadowAlarmManager.ScheduledAlarm hourly =
                shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60L * 60 * 1000, hourly.getIntervalMs());
        assertEquals(BurglarScheduleReceiver.class.getName(),
                shadowOf(hourly.operation).getSavedIntent().getComponent().getClassName());

        main.findViewById(R.id.open_burglar).performClick();
        BurglarBrowserControlActivity portal = Robolectric.buildActivity(BurglarBrowserControlActivity.class,
                nextStarted(BurglarBrowserControlActivity.class)).setup().get();
        String info = text(portal, R.id.sms_control_code);
        assertTrue(info, info.contains("Account:\now***@example.com"));
        assertTrue(info, info.contains("https://portal.example/management/login"));
    }
}
