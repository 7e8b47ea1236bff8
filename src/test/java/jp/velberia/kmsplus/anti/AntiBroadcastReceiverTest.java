package jp.velberia.kmsplus.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.burglar.BurglarLockScreenActivity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiBroadcastReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void burglarAlarmReachesThePhoneSafeService() {
        grant();
        AntiBroadcastReceiver.sendBurglarAlarm(app, true);
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PhoneSafeService.class.getName(), service.getComponent().getClassName());
        assertEquals("burglar_alarm", service.getStringExtra("action"));
        assertTrue(service.getBooleanExtra("start", false));
    }

    @Test
    public void bootStartsTheServiceAndAPendingLockScreen() {
        grant();
        BurglarPrefs.setBurglarLockScreen(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PhoneSafeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BurglarLockScreenActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void broadcastsAreIgnoredUntilThePermissionsAreGranted() {
        AntiBroadcastReceiver.sendBurglarAlarm(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
