package jp.velberia.kmsplus.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.burglar.BurglarLockScreenActivity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;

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
        receive("kms_sms", "#UpdateNotification", "title", "Update");
        Intent push = nextServiceCommand();
        assertEquals("action_push_handle", push.getStringExtra("action"));
        assertEquals("Update", new org.json.JSONObject(push.getStringExtra("message")).getString("title"));

        receive("kms_sms", "#ServerNotification", "title", "Hello");
        Intent web = nextServiceCommand();
        assertEquals("action_web_notification", web.getStringExtra("action"));
        assertEquals("Hello", new org.json.JSONObject(web.getStringExtra("message")).getString("title"));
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
    public void onlyTheFirstTokenIsStored() {
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        assertEquals("token-1", jp.velberia.kmsplus.BurglarPrefs.getFirebaseToken(app));
    }
}
