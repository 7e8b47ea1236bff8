package jp.velberia.kmsplus.burglar;

import static jp.velberia.kmsplus.burglar.BurglarTests.context;
import static jp.velberia.kmsplus.burglar.BurglarTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.core.PhoneTestKit;

/**
 * SIM change at boot: AntiBroadcastReceiver checks the SIM 10 s after BOOT_COMPLETED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimChangeTest {
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(300);
        Context c = context();
        shadowOf((Application) c).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        PhoneTestKit.enableSmsService();
        sms().clearLastSentTextMessageParams();
        telephony = shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSubscriberId("440101234567890");
        telephony.setLine1Number("09011110000");
        // what the last setup step stores when protection is switched on
        BurglarPrefs.setOpened(c, true);
        BurglarPrefs.setSafePhoneNumber(c, "09012345678");
        BurglarPrefs.setSimChangeLockScreen(c, true);
        BurglarPrefs.setSimChangeSmsNotification(c, true);
        SimCardUtils.updateSimInfo(c);
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private void boot() {
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anotherSimTellsTheSafePhoneAndLocksUntilCancellation() throws Exception {
        telephony.setSubscriberId("440109999999999");
        telephony.setLine1Number("08022223333");

        boot();
        waitFor(() -> sms().getLastSentTextMessageParams() != null);

        assertEquals("09012345678", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("The SIM card of your phone has been changed. Number of the new SIM: 08022223333",
                sms().getLastSentTextMessageParams().getText());
        Intent lock = shadowOf((Application) context()).getNextStartedActivity();
        while (!BurglarLockScreenActivity.class.getName().equals(lock.getComponent().getClassName())) {
            lock = shadowOf((Application) context()).getNextStartedActivity();
        }
        assertTrue(lock.getBooleanExtra("update_sim", false));
        assertEquals("440101234567890", BurglarPrefs.getImsi(context()));

        // Cancellation from the safe phone lifts the lock and takes the new SIM as the phone's own.
        Robolectric.buildActivity(BurglarLockScreenActivity.class, lock).setup();
        context().sendBroadcast(new Intent("finishView"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("440109999999999", BurglarPrefs.getImsi(context()));
        assertEquals("08022223333", BurglarPrefs.getPhoneNumber(context()));
    }

    @Test
    public void theSameSimSendsNothing() throws Exception {
        boot();
        long end = System.currentTimeMillis() + 11000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNull(sms().getLastSentTextMessageParams());
    }
}
