package jp.velberia.kmsplus.appLock;

import static jp.velberia.kmsplus.appLock.LockFixtures.md5Hex;
import static jp.velberia.kmsplus.appLock.LockFixtures.storePassword;
import static jp.velberia.kmsplus.appLock.LockFixtures.storedPassword;
import static jp.velberia.kmsplus.appLock.LockFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CheckAppLockPwdActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private CheckAppLockPwdActivity open(int showType) {
        Intent intent = new Intent(app, CheckAppLockPwdActivity.class).putExtra("show_type", showType);
        return Robolectric.buildActivity(CheckAppLockPwdActivity.class, intent).setup().get();
    }

    private static String hint(CheckAppLockPwdActivity activity) {
        return ((TextView) activity.findViewById(R.id.idAppLockHint)).getText().toString();
    }

    private static void submit(CheckAppLockPwdActivity activity, String password, String confirm) {
        type(activity, R.id.idAppLockPwd, password);
        type(activity, R.id.idAppLockConfirmPwd, confirm);
        activity.findViewById(R.id.idAppLockSetPwdOkButton).performClick();
    }

    @Test
    public void setPasswordChecksLengthAndConfirmationThenStoresTheDigest() throws Exception {
        CheckAppLockPwdActivity activity = open(2);

        submit(activity, "abc12", "abc12");
        assertEquals(app.getString(R.string.applock_password_check_format), hint(activity));
        submit(activity, "abc123", "abc124");
        assertEquals(app.getString(R.string.strPrivacyPwdConfirmIncorrect), hint(activity));
        assertNull(storedPassword(app));

        submit(activity, "abc123", "abc123");

        assertEquals(md5Hex("abc123"), storedPassword(app));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppLockPwdActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changePasswordNeedsTheCurrentOne() throws Exception {
        storePassword(app, "old123");
        CheckAppLockPwdActivity activity = open(1);

        type(activity, R.id.idAppLockPrevPwd, "wrong1");
        submit(activity, "new123", "new123");

        assertEquals(app.getString(R.string.strPrivacyPwdIncorrect), hint(activity));
        assertEquals(md5Hex("old123"), storedPassword(app));
        assertFalse(activity.isFinishing());

        type(activity, R.id.idAppLockPrevPwd, "old123");
        activity.findViewById(R.id.idAppLockSetPwdOkButton).performClick();

        assertEquals(md5Hex("new123"), storedPassword(app));
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
