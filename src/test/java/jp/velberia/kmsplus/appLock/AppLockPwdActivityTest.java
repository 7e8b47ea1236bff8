package jp.velberia.kmsplus.appLock;

import static jp.velberia.kmsplus.appLock.LockFixtures.idle;
import static jp.velberia.kmsplus.appLock.LockFixtures.storePassword;
import static jp.velberia.kmsplus.appLock.LockFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.error.BillingHelper;

@RunWith(RobolectricTestRunner.class)
public class AppLockPwdActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        BillingHelper.clearOwned();
    }

    @After
    public void tearDown() {
        BillingHelper.clearOwned();
    }

    private AppLockPwdActivity open() {
        AppLockPwdActivity activity = Robolectric.buildActivity(AppLockPwdActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void passwordEntryStaysOffUntilTheOptionIsBought() throws Exception {
        storePassword(app, "secret1");
        AppLockPwdActivity activity = open();

        assertFalse(activity.findViewById(R.id.app_lock_pwd_pwd).isEnabled());
        assertFalse(activity.findViewById(R.id.app_lock_pwd_ok).isEnabled());
        AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(purchase.isShowing());

        // without a serial the purchase is refused and the serial screen is offered
        purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(OnlineAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPreferences.getInstance(app).getUpgradeApplock(false));
    }

    @Test
    public void boughtOptionOpensTheGateAndOnlyTheRightPasswordPasses() throws Exception {
        BillingHelper.setOwned("applock", "inapp");
        storePassword(app, "secret1");
        AppLockPwdActivity activity = open();

        assertTrue(activity.findViewById(R.id.app_lock_pwd_pwd).isEnabled());
        assertTrue(AppPreferences.getInstance(app).getUpgradeApplock(false));

        type(activity, R.id.app_lock_pwd_pwd, "secret2");
        activity.findViewById(R.id.app_lock_pwd_ok).performClick();
        assertEquals(app.getString(R.string.app_lock_pwd_error),
                ((TextView) activity.findViewById(R.id.app_lock_pwd_hint)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, R.id.app_lock_pwd_pwd, "secret1");
        activity.findViewById(R.id.app_lock_pwd_ok).performClick();
        assertEquals(AppLockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAPasswordTheUserIsSentToSetOne() {
        AppLockPwdActivity activity = open();

        assertEquals(app.getString(R.string.app_lock_please_open_privacy_space),
                ((TextView) activity.findViewById(R.id.app_lock_pwd_msg)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.app_lock_pwd_pwd).getVisibility());
        activity.findViewById(R.id.app_lock_pwd_go_set).performClick();

        Intent set = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckAppLockPwdActivity.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra("show_type", 0));
    }
}
