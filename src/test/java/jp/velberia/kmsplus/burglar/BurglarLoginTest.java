package jp.velberia.kmsplus.burglar;

import static jp.velberia.kmsplus.burglar.BurglarTests.context;
import static jp.velberia.kmsplus.burglar.BurglarTests.nextStarted;
import static jp.velberia.kmsplus.burglar.BurglarTests.type;
import static jp.velberia.kmsplus.burglar.BurglarTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BurglarApi;
import jp.velberia.kmsplus.BurglarPrefs;
import jp.velberia.kmsplus.TestSupport;
import standin.AntiTheftPortal;

/**
 * The portal account of the group A editions, against the portal stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BurglarLoginTest {
    private AntiTheftPortal portal;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        AppConfig.setEdition(104);
        portal = AntiTheftPortal.start(0);
        String base = portal.baseUrl();
        BurglarApi.getDeviceIdUrl = base + "device/get_device_id";
        BurglarApi.savePushTokenUrl = base + "device/save_push_token";
        BurglarApi.saveDeviceNameUrl = base + "device/save_device_name";
        BurglarApi.sendVerifyCodeUrl = base + "user/send_verify_code";
        BurglarApi.registUrl = base + "user/regist";
        BurglarApi.loginUrl = base + "user/login";
        BurglarApi.geoSaveUrl = base + "geo/save_user_geo";
        BurglarApi.saveSimUrl = base + "sim/save_user_sim";
        setLastClick();
    }

    @After
    public void tearDown() {
        portal.stop();
        AppConfig.setEdition(300);
    }

    private BurglarLoginActivity open() {
        Intent intent = new Intent(context(), BurglarLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return Robolectric.buildActivity(BurglarLoginActivity.class, intent).setup().get();
    }

    private void signUp(String email, String password) throws Exception {
        BurglarLoginActivity login = open();
        type(login, R.id.burglarName, email);
        login.findViewById(R.id.burglarVerifyCodeButton).performClick();
        waitFor(() -> "A verification code has been sent to your e-mail address.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.findViewById(R.id.burglarVerifyCodeButton).isClickable());

        type(login, R.id.burglarPassword, password);
        type(login, R.id.burglarConfirmPassword, password);
        type(login, R.id.burglarVerifyCode, portal.verifyCode(email));
        login.findViewById(R.id.burglarOkButton).performClick();
        waitFor(() -> !"".equals(BurglarPrefs.getUserId(context())));
    }

    @Test
    public void signUpWithTheMailedCodeThenLogIn() throws Exception {
        signUp("owner@example.com", "secret99");
        assertEquals("owner@example.com", BurglarPrefs.getUserEmail(context()));
        assertEquals("Your account has been created.", ShadowToast.getTextOfLatestToast());
        assertNotNull(nextStarted(BurglarMainActivity.class));

        // signed out (as the portal's #Delete_Device does), then back in on the login form
        BurglarPrefs.setUserId(context(), "");
        BurglarPrefs.setUserEmail(context(), "");
        setLastClick();
        BurglarLoginActivity login = open();
        login.findViewById(R.id.burglarSignUpButton).performClick();
        type(login, R.id.burglarName, "owner@example.com");
        type(login, R.id.burglarPassword, "secret99");
        login.findViewById(R.id.burglarOkButton).performClick();
        waitFor(() -> !"".equals(BurglarPrefs.getUserId(context())));

        assertEquals("owner@example.com", BurglarPrefs.getUserEmail(context()));
        assertNotNull(nextStarted(BurglarMainActivity.class));
    }

    /** The 2 s guard against double taps is kept across screens; a later tap is a new one. */
    private static void setLastClick() throws Exception {
        Field lastClick = BurglarLoginActivity.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.set(null, 0L);
    }

    @Test
    public void wrongPasswordOrCodeIsRefusedByThePortal() throws Exception {
        signUp("owner@example.com", "secret99");
        BurglarPrefs.setUserId(context(), "");
        shadowOf((Application) context()).clearNextStartedActivities();

        setLastClick();
        BurglarLoginActivity login = open();
        login.findViewById(R.id.burglarSignUpButton).performClick();
        type(login, R.id.burglarName, "owner@example.com");
        type(login, R.id.burglarPassword, "secret98");
        login.findViewById(R.id.burglarOkButton).performClick();
        waitFor(() -> "Wrong e-mail address or password.".equals(ShadowToast.getTextOfLatestToast()));

        setLastClick();
        login = open();
        type(login, R.id.burglarName, "second@example.com");
        login.findViewById(R.id.burglarVerifyCodeButton).performClick();
        waitFor(() -> portal.verifyCode("second@example.com") != null);
        type(login, R.id.burglarPassword, "secret99");
        type(login, R.id.burglarConfirmPassword, "secret99");
        type(login, R.id.burglarVerifyCode, "x" + portal.verifyCode("second@example.com"));
        login.findViewById(R.id.burglarOkButton).performClick();
        waitFor(() -> "Wrong verification code.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("", BurglarPrefs.getUserId(context()));
        assertNull(nextStarted(BurglarMainActivity.class));
    }

    @Test
    public void badEmailShortPasswordAndMissingCodeAreCaughtBeforeSending() throws Exception {
        BurglarLoginActivity login = open();
        type(login, R.id.burglarName, "owner.example.com");
        login.findViewById(R.id.burglarVerifyCodeButton).performClick();
        assertEquals("Enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertNull(portal.verifyCode("owner.example.com"));

        type(login, R.id.burglarName, "owner@example.com");
        type(login, R.id.burglarPassword, "12345");
        type(login, R.id.burglarConfirmPassword, "12345");
        login.findViewById(R.id.burglarOkButton).performClick();
        assertEquals("The password needs at least 6 characters.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.burglarPassword, "secret99");
        type(login, R.id.burglarConfirmPassword, "secret99");
        setLastClick();
        login.findViewById(R.id.burglarOkButton).performClick();
        assertEquals("Enter the verification code.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", BurglarPrefs.getUserId(context()));
    }

    @Test
    public void aStoredAccountGoesStraightToTheMainScreen() {
        BurglarPrefs.setUserId(context(), "1000");
        open();
        assertNotNull(nextStarted(BurglarMainActivity.class));
    }
}
