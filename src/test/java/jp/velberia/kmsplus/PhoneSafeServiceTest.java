package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.burglar.BurglarScheduleReceiver;
import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneSafeServiceTest {
    private Application app;
    private LicenseServer licenseServer;
    private final String savedAuthUrl = OnlineAuthManager.authUrl;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        OnlineAuthManager.authUrl = savedAuthUrl;
        if (licenseServer != null) {
            licenseServer.stop();
        }
    }

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), PhoneSafeService.class).putExtra("action", action);
    }

    private static boolean registeredFor(String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            if (filter != null && filter.hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startRegistersTheBackgroundWatchersAndAlarms() {
        Robolectric.buildService(PhoneSafeService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(registeredFor(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        assertTrue(registeredFor(Intent.ACTION_PACKAGE_ADDED));
        assertTrue(registeredFor(Intent.ACTION_SCREEN_OFF));
        for (Uri uri : new Uri[]{Uri.parse("content://sms/"), CallLog.Calls.CONTENT_URI,
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block")}) {
            assertFalse(uri.toString(), shadowOf(app.getContentResolver()).getContentObservers(uri).isEmpty());
        }

        List<String> alarmTargets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            alarmTargets.add(target.getComponent() != null ? target.getComponent().getClassName() : target.getAction());
        }
        assertTrue(alarmTargets.toString(), alarmTargets.contains(BurglarScheduleReceiver.class.getName()));
        assertTrue(alarmTargets.toString(), alarmTargets.size() >= 3);
    }

    @Test
    public void aRestartedServiceWatchesEachSourceOnce() {
        Robolectric.buildService(PhoneSafeService.class).create().destroy();
        Robolectric.buildService(PhoneSafeService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        for (Uri uri : new Uri[]{Uri.parse("content://sms/"), CallLog.Calls.CONTENT_URI,
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block")}) {
            assertEquals(uri.toString(), 1, shadowOf(app.getContentResolver()).getContentObservers(uri).size());
        }
        Map<?, ?> phoneListeners = ReflectionHelpers.getField(
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)), "phoneStateRegistrations");
        assertEquals(1, phoneListeners.size());
    }

    @Test
    public void appLogActionShowsTheMonthlyReportAndResetsItsCounters() {
        ShadowSettings.setCanDrawOverlays(true);
        LogShowScheduler.incrementLogShowCount(app);
        LogShowScheduler.incrementLogShowCount(app);
        ServiceController<PhoneSafeService> service = Robolectric.buildService(PhoneSafeService.class, action("action_app_log"));
        service.create().startCommand(0, 1);

        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report.isShowing());
        assertEquals(String.format(app.getString(R.string.app_log_dialog_content_over_7), "2"),
                ((TextView) report.findViewById(R.id.content)).getText().toString());
        assertEquals(0, LogShowScheduler.getLogShowCount(app));
    }

    @Test
    public void otherActionsReachTheirHandlers() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<PhoneSafeService> service = Robolectric.buildService(PhoneSafeService.class);
        service.create();

        service.withIntent(action("action_install_app").putExtra("message", "installed")).startCommand(0, 1);
        assertEquals("installed", ShadowToast.getTextOfLatestToast());

        ShadowDialog.reset();
        service.withIntent(action("action_schduling_scan").putExtra("message", "2 threats").putExtra("status", 1)).startCommand(0, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        service.withIntent(action("action_app_lock")).startCommand(0, 3);
        jp.velberia.kmsplus.appLock.AppLockService lock = org.robolectric.util.ReflectionHelpers.getField(service.get(), "appLockManager");
        assertTrue(lock.isStarted());
    }

    @Test
    public void refusedSerialStopsTheService() throws Exception {
        licenseServer = new LicenseServer();
        licenseServer.refuse("SERIAL-2", 4);
        OnlineAuthManager.authUrl = licenseServer.start();
        AppPreferences.getInstance(app).setAuthCode("SERIAL-2");

        ServiceController<PhoneSafeService> service = Robolectric.buildService(PhoneSafeService.class).create();
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(AppPreferences.getInstance(app).isAuthCodeState());
        assertFalse(registeredFor(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }
}
