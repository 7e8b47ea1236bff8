package jp.velberia.kmsplus.burglar;

import static jp.velberia.kmsplus.burglar.BurglarTests.context;
import static jp.velberia.kmsplus.burglar.BurglarTests.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BurglarSettingTest {
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(300);
        Context c = context();
        BurglarPrefs.setOpened(c, true);
        BurglarPrefs.setBurglarPassword(c, "thief123");
        BurglarPrefs.setSimChangeLockScreen(c, true);
        BurglarPrefs.setSimChangeSmsNotification(c, true);
        shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        BurglarSettingActivity settings = Robolectric.buildActivity(BurglarSettingActivity.class).setup()
                .windowFocusChanged(true).get();
        list = settings.findViewById(R.id.listview1);
    }

    private void click(int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.layout_enter_password_dialog_passwordedit)).setText(password);
        dialog.findViewById(R.id.layout_enter_password_dialog_enter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchingProtectionOffNeedsTheBurglarPassword() {
        click(0);
        enterPassword("owner123");
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        assertTrue(BurglarPrefs.isOpened(context()));

        enterPassword("thief123");
        assertFalse(BurglarPrefs.isOpened(context()));
        assertFalse(BurglarPrefs.isSimChangeLockScreen(context()));
        assertFalse(BurglarPrefs.isSimChangeSmsNotification(context()));

        click(0);
        assertNotNull(nextStarted(BurglarOpenSet1Activity.class));
    }

    @Test
    public void simSwitchesToggleOnlyWhileProtectionIsOn() {
        click(1);
        click(2);
        assertFalse(BurglarPrefs.isSimChangeSmsNotification(context()));
        assertFalse(BurglarPrefs.isSimChangeLockScreen(context()));
        click(1);
        assertTrue(BurglarPrefs.isSimChangeSmsNotification(context()));

        BurglarPrefs.setOpened(context(), false);
        click(2);
        assertEquals("Switch on anti-theft protection first.", ShadowToast.getTextOfLatestToast());
        assertFalse(BurglarPrefs.isSimChangeLockScreen(context()));
    }

    @Test
    public void changingPasswordsOrSafePhoneAsksThePasswordFirst() {
        click(3);
        enterPassword("thief123");
        assertNotNull(nextStarted(BurglarOpenSet1Activity.class));
    }
}
