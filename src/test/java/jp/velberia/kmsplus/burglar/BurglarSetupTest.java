package jp.velberia.kmsplus.burglar;

import static jp.velberia.kmsplus.burglar.BurglarTests.context;
import static jp.velberia.kmsplus.burglar.BurglarTests.nextStarted;
import static jp.velberia.kmsplus.burglar.BurglarTests.swipeLeft;
import static jp.velberia.kmsplus.burglar.BurglarTests.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.core.PhoneTestKit;

/**
 * The anti-theft main screen of the standard edition and its setup wizard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BurglarSetupTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(300);
        Context c = context();
        shadowOf((Application) c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AppOpsManager appOps = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.strOpToOp(AppOpsManager.OPSTR_GET_USAGE_STATS), Process.myUid(),
                c.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09011110000");
        PhoneTestKit.enableSmsService();
        sms().clearLastSentTextMessageParams();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void wizardFromTheMainScreenSwitchesProtectionOn() {
        ActivityController<BurglarMainActivity> main = Robolectric.buildActivity(BurglarMainActivity.class).setup();
        View openRow = main.get().findViewById(R.id.open_burglar);
        assertEquals("Anti-theft protection is off. Tap to set it up.", rowText(openRow, R.id.layout_lttext_lbtext_rimage_lttext));
        openRow.performClick();

        BurglarOpenSet1Activity step1 = Robolectric.buildActivity(BurglarOpenSet1Activity.class,
                nextStarted(BurglarOpenSet1Activity.class)).setup().get();
        type(step1, R.id.unlock_password, "owner123");
        type(step1, R.id.confirm_unlock_password, "owner123");
        swipeLeft(step1);
        assertEquals("owner123", BurglarPrefs.getUnlockPassword(context()));

        BurglarOpenSet2Activity step2 = Robolectric.buildActivity(BurglarOpenSet2Activity.class,
                nextStarted(BurglarOpenSet2Activity.class)).setup().get();
        type(step2, R.id.burglar_password, "owner123");
        type(step2, R.id.confirm_burglar_password, "owner123");
        swipeLeft(step2);
        assertEquals("The burglar password must differ from the unlock password.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(BurglarOpenSet3Activity.class));
        type(step2, R.id.burglar_password, "thief123");
        type(step2, R.id.confirm_burglar_password, "thief123");
        swipeLeft(step2);
        assertEquals("thief123", BurglarPrefs.getBurglarPassword(context()));

        BurglarOpenSet3Activity step3 = Robolectric.buildActivity(BurglarOpenSet3Activity.class,
                nextStarted(BurglarOpenSet3Activity.class)).setup().get();
        type(step3, R.id.safe_phone, "09012345678");
        swipeLeft(step3);
        assertEquals("09012345678", BurglarPrefs.getSafePhoneNumber(context()));

        // step 4 sends a 4-digit code to the safe phone; its owner types it in
        BurglarOpenSet4Activity step4 = Robolectric.buildActivity(BurglarOpenSet4Activity.class,
                nextStarted(BurglarOpenSet4Activity.class)).setup().get();
        assertEquals("09012345678", sms().getLastSentTextMessageParams().getDestinationAddress());
        String text = sms().getLastSentTextMessageParams().getText();
        assertTrue(text, text.matches("Anti-theft verification code: \\d{4}"));
        String code = text.substring(text.length() - 4);
        type(step4, R.id.et_verify_code, code + "0");
        step4.findViewById(R.id.open_burglar_button).performClick();
        assertEquals("Wrong verification code.", ShadowToast.getTextOfLatestToast());
        assertFalse(BurglarPrefs.isOpened(context()));
        type(step4, R.id.et_verify_code, code);
        step4.findViewById(R.id.open_burglar_button).performClick();

        assertTrue(BurglarPrefs.isOpened(context()));
        assertTrue(BurglarPrefs.isSimChangeLockScreen(context()));
        assertTrue(BurglarPrefs.isSimChangeSmsNotification(context()));
        assertEquals("09011110000", BurglarPrefs.getPhoneNumber(context()));
        assertNotNull(shadowOf((Application) context()).getNextStartedService());
        assertNotNull(nextStarted(BurglarMainActivity.class));
        main.pause().resume();
        assertEquals("Anti-theft protection is on", rowText(openRow, R.id.layout_lttext_lbtext_rimage_lttext));
        assertEquals("Safe phone:09012345678", rowText(openRow, R.id.layout_lttext_lbtext_rimage_lbtext));
        openRow.performClick();
        assertNotNull(nextStarted(SmsControlActivity.class));
    }

    @Test
    public void shortPasswordsAndNoSimStopTheSetup() {
        BurglarOpenSet1Activity step1 = Robolectric.buildActivity(BurglarOpenSet1Activity.class).setup().get();
        type(step1, R.id.unlock_password, "12345");
        type(step1, R.id.confirm_unlock_password, "12345");
        swipeLeft(step1);
        assertEquals("The password needs at least 6 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals("", BurglarPrefs.getUnlockPassword(context()));

        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        BurglarMainActivity main = Robolectric.buildActivity(BurglarMainActivity.class).setup().get();
        main.findViewById(R.id.open_burglar).performClick();
        assertEquals("No usable SIM card.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(BurglarOpenSet1Activity.class));
    }

    @Test
    public void mainScreenRowsOpenTheirScreens() {
        BurglarMainActivity main = Robolectric.buildActivity(BurglarMainActivity.class).setup().get();
        android.widget.ListView list = main.findViewById(R.id.listview);
        assertEquals(5, list.getAdapter().getCount());
        Class<?>[] screens = {BurglarLockPhoneActivity.class, BurglarSoundAlarmActivity.class,
                BurglarLocationActivity.class, BurglarDeletePhoneDataActivity.class, BurglarSimNotifyActivity.class};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertNotNull(screens[i].getSimpleName(), nextStarted(screens[i]));
        }
        main.findViewById(R.id.control_burglared_phone).performClick();
        assertNotNull(nextStarted(BurglarHandleActivity.class));
    }
}
