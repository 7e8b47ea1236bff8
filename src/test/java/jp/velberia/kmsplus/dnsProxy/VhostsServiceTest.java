package jp.velberia.kmsplus.dnsProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.OnlineAuthManager;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.safeBrowser.SafeBrowserSettingActivity;
import standin.LicenseServer;

/**
 * This machine has no VPN: the shadow below hands the service a plain file as its interface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VhostsServiceTest.ShadowVpnBuilder.class)
public class VhostsServiceTest {
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        static ParcelFileDescriptor tunnel;

        @Implementation
        protected ParcelFileDescriptor establish() {
            return tunnel;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String authUrl = OnlineAuthManager.authUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        File tunnelFile = File.createTempFile("tun", null, app.getCacheDir());
        ShadowVpnBuilder.tunnel = ParcelFileDescriptor.open(tunnelFile, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @After
    public void tearDown() throws Exception {
        VhostsService.stop(app);
        if (ShadowVpnBuilder.tunnel != null) {
            ShadowVpnBuilder.tunnel.close();
        }
        OnlineAuthManager.authUrl = authUrl;
    }

    private void startVpn() {
        Intent start = new Intent(app, VhostsService.class).setAction(VhostsService.ACTION_START);
        Robolectric.buildService(VhostsService.class, start).create().startCommand(0, 1);
    }

    private ShadowAlarmManager.ScheduledAlarm checkAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private void switchVpn(SafeBrowserSettingActivity settings, String expectedTitle) {
        ListView rows = settings.findViewById(R.id.activity_safe_browser_setting_listview2);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(expectedTitle, ((TextView) dialog.findViewById(R.id.push_notify_dialog_title)).getText().toString());
        dialog.findViewById(R.id.push_notify_dialog_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vpnSwitchStartsAndStopsTheService() {
        AppConfig.setEdition(102);
        SafeBrowserSettingActivity settings = Robolectric.buildActivity(SafeBrowserSettingActivity.class).setup().get();

        switchVpn(settings, app.getString(R.string.vpn_switch_on_title));
        ShadowActivity.IntentForResult consent = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(15, consent.requestCode);
        shadowOf(settings).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VhostsService.class.getName(), start.getComponent().getClassName());
        assertEquals(VhostsService.ACTION_START, start.getAction());

        Robolectric.buildService(VhostsService.class, start).create().startCommand(0, 1);
        assertTrue(VhostsService.isRunning());
        Intent check = shadowOf(checkAlarm().operation).getSavedIntent();
        assertEquals(DNSCheckScheduleReceiver.class.getName(), check.getComponent().getClassName());

        switchVpn(settings, app.getString(R.string.vpn_switch_off_title));
        assertFalse(VhostsService.isRunning());
        assertNull(checkAlarm());
    }

    @Test
    public void vpnSwitchIsOnlyOfferedToItsEditions() {
        SafeBrowserSettingActivity settings = Robolectric.buildActivity(SafeBrowserSettingActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.activity_safe_browser_setting_listview2);
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void withoutVpnConsentNothingRuns() {
        ShadowVpnBuilder.tunnel = null;
        startVpn();
        assertFalse(VhostsService.isRunning());
        assertNull(checkAlarm());
    }

    @Test
    public void licenceCheckStopsTheVpnAfterTheTrial() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setTryFirstDay(System.currentTimeMillis() - 10 * AlarmManager.INTERVAL_DAY);
        startVpn();
        checkAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("within the trial", VhostsService.isRunning());

        prefs.setTryFirstDay(System.currentTimeMillis() - 20 * AlarmManager.INTERVAL_DAY);
        checkAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VhostsService.isRunning());
    }

    @Test
    public void refusedSerialStopsTheVpn() throws Exception {
        LicenseServer licenceServer = new LicenseServer();
        OnlineAuthManager.authUrl = licenceServer.start();
        try {
            AppPreferences prefs = AppPreferences.getInstance(app);
            prefs.setAuthCode("ABCD-1234");
            prefs.setAuthCodeState(false);
            startVpn();

            checkAlarm().operation.send();
            long end = System.currentTimeMillis() + 10000;
            while (VhostsService.isRunning() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertFalse(VhostsService.isRunning());
            assertEquals("ABCD-1234", licenceServer.getSerialsAsked().get(0));
        } finally {
            licenceServer.stop();
        }
    }
}
