package jp.velberia.kmsplus.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.burglar.BurglarLockScreenActivity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;
import standin.AntiTheftPortal;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FcmService service;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        service = Robolectric.buildService(FcmService.class).create().get();
    }

    /** A data message as the FCM SDK hands it over. */
    private void receive(String... keyValues) {
        Bundle data = new Bundle();
        data.putString("from", "123456789012");
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Intent nextServiceCommand() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PhoneSafeService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void lockAndAlarmCommandsReachTheirServiceActions() {
        receive("kms_sms", "#Lock", "server_message", "Call me");
        Intent lock = nextServiceCommand();
        assertEquals("action_lock_screen", lock.getStringExtra("action"));
        assertEquals("Call me", lock.getStringExtra("server_message"));

        receive("kms_sms", "#Alarm");
        assertEquals(BurglarLockScreenActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent alarm = nextServiceCommand();
        assertEquals("burglar_alarm", alarm.getStringExtra("action"));
        assertTrue(alarm.getBooleanExtra("start", false));

        receive("kms_sms", "#StopAlarm");
        Intent stop = nextServiceCommand();
        assertEquals("burglar_alarm", stop.getStringExtra("action"));
        assertTrue(stop.getBooleanExtra("stop", false));
    }

    @Test
    public void unlockBroadcastsFinishView() {
        receive("kms_sms", "#Unlock");
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("finishView", broadcast.getAction());
    }

    @Test
    public void noticesAreForwardedWithTheWholePayload() throws Exception {
        receive("kms_sms", "#ServerNotification", "title", "Hello");
        Intent web = nextServiceCommand();
        assertEquals("action_web_notification", web.getStringExtra("action"));
        assertEquals("Hello", new org.json.JSONObject(web.getStringExtra("message")).getString("title"));

        receive("kms_sms", "#UpdateNotification", "type", "1", "title", "Update", "content", "A new version is out.",
                "destination", "dest:update", "version", "*", "oemid", "*", "date", "2026-12-03 08:00");
        Intent push = nextServiceCommand();
        assertEquals("action_push_handle", push.getStringExtra("action"));
        Robolectric.buildService(PhoneSafeService.class, push).create().startCommand(0, 1);
        assertEquals("Update", PushDatabase.loadNotifications(app).get(0).get("title"));
        assertEquals(PushNotifyDialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eraseWipesTheUserData() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        new FileOutputStream(photo).close();

        receive("kms_sms", "#Erase");
        long end = System.currentTimeMillis() + 10000;
        while (photo.exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse(photo.exists());
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(Uri.parse("content://sms")));
    }

    @Test
    public void positionIsSentToThePortal() throws Exception {
        AppConfig.setEdition(102);
        AntiTheftPortal portal = AntiTheftPortal.start(0);
        String apiBaseUrl = AppUtils.apiBaseUrl;
        String geoSaveUrl = jp.velberia.kmsplus.BurglarApi.geoSaveUrl;
        AppUtils.apiBaseUrl = portal.baseUrl();
        jp.velberia.kmsplus.BurglarApi.geoSaveUrl = portal.baseUrl() + "geo/save_user_geo";
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(35.68);
            location.setLongitude(139.76);
            shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

            receive("kms_sms", "#Position");
            long end = System.currentTimeMillis() + 10000;
            while (portal.geos().isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            assertEquals("35.68", portal.geos().get(0).get("latitude"));
            assertEquals("139.76", portal.geos().get(0).get("longitude"));
        } finally {
            AppUtils.apiBaseUrl = apiBaseUrl;
            jp.velberia.kmsplus.BurglarApi.geoSaveUrl = geoSaveUrl;
            portal.stop();
        }
    }

    @Test
    public void deleteDeviceForgetsTheAccount() {
        jp.velberia.kmsplus.BurglarPrefs.setUserId(app, "42");
        jp.velberia.kmsplus.BurglarPrefs.setUserEmail(app, "owner@mail.example");
        BurglarPrefs.setOpened(app, true);

        receive("kms_sms", "#Delete_Device");

        assertEquals("", jp.velberia.kmsplus.BurglarPrefs.getUserId(app));
        assertEquals("", jp.velberia.kmsplus.BurglarPrefs.getUserEmail(app));
        assertFalse(BurglarPrefs.isOpened(app));
    }

    @Test
    public void unknownOrMissingCommandDoesNothing() {
        receive("kms_sms", "#Nonsense");
        receive("other", "x");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRotatedTokenReplacesTheStoredOne() {
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        assertEquals("token-2", jp.velberia.kmsplus.BurglarPrefs.getFirebaseToken(app));
    }
}
