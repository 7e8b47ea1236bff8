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
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.SmsManager;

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
import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BurglarApi;
import jp.velberia.kmsplus.BurglarPrefs;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.core.PhoneTestKit;
import standin.AntiTheftPortal;

/**
 * The portal of the group A editions (account, device, position), against its stand-in on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BurglarPortalTest {
    private static final String[][] URLS = {{"getDeviceIdUrl", "device/get_device_id"},
            {"savePushTokenUrl", "device/save_push_token"}, {"saveDeviceNameUrl", "device/save_device_name"},
            {"sendVerifyCodeUrl", "user/send_verify_code"}, {"registUrl", "user/regist"}, {"loginUrl", "user/login"},
            {"geoSaveUrl", "geo/save_user_geo"}, {"saveSimUrl", "sim/save_user_sim"}};
    private final Map<String, String> savedUrls = new HashMap<>();
    private AntiTheftPortal portal;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        AppConfig.setEdition(104);
        portal = AntiTheftPortal.start(0);
        // the portal addresses BurglarApi built from apiBaseUrl, pointed at the stand-in
        for (String[] url : URLS) {
            Field field = BurglarApi.class.getField(url[0]);
            savedUrls.put(url[0], (String) field.get(null));
            field.set(null, portal.baseUrl() + url[1]);
        }
        setLastClick();
    }

    @After
    public void tearDown() throws Exception {
        for (String[] url : URLS) {
            BurglarApi.class.getField(url[0]).set(null, savedUrls.get(url[0]));
        }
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

    @Test
    public void deviceIsRegisteredWithItsPushTokenAndNamedAfterSignUp() throws Exception {
        // the token FcmService stores when Firebase hands it over
        BurglarPrefs.setFirebaseToken(context(), "push-token-1");
        BurglarApi.buildVersionInfo(context());
        waitFor(() -> !"".equals(BurglarPrefs.getDeviceId(context())));
        String deviceId = BurglarPrefs.getDeviceId(context());
        waitFor(() -> "push-token-1".equals(portal.device(deviceId).get("push_token")));

        signUp("owner@example.com", "secret99");
        BurglarApi.saveDeviceName(context());
        waitFor(() -> Build.MODEL.equals(portal.device(deviceId).get("device_name")));
        assertEquals(BurglarPrefs.getUserId(context()), portal.device(deviceId).get("user_id"));
    }

    private void placePhoneAt(double latitude, double longitude) {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    @Test
    public void hourlyAlarmUploadsThePositionToThePortal() throws Exception {
        placePhoneAt(35.681, 139.767);
        BurglarPrefs.setDeviceId(context(), "device7");
        BurglarPrefs.setUserId(context(), "1007");

        context().sendBroadcast(new Intent(context(), BurglarScheduleReceiver.class));
        waitFor(() -> !portal.geos().isEmpty());

        Map<String, String> geo = portal.geos().get(0);
        assertEquals("35.681", geo.get("latitude"));
        assertEquals("139.767", geo.get("longitude"));
        assertEquals("device7", geo.get("device_id"));
        assertEquals("1007", geo.get("user_id"));
        // the upload thread ends once the portal has answered
        waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof LocatePhoneTask.LocationUploadThread) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void hourlyAlarmSendsNoSmsOutsideThePortalEditions() throws Exception {
        AppConfig.setEdition(300);
        PhoneTestKit.enableSmsService();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        placePhoneAt(35.681, 139.767);

        context().sendBroadcast(new Intent(context(), BurglarScheduleReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        // no search started ("Finding the position…"), so no SMS to the task's placeholder target
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
