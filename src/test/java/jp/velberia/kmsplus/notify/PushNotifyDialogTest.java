package jp.velberia.kmsplus.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.PhoneSafeSetActivity;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.push.PushDatabase;

@RunWith(RobolectricTestRunner.class)
public class PushNotifyDialogTest {
    private static final String NOTICE = "{\"type\":1,\"title\":\"New settings\",\"content\":\"Please look at the settings.\","
            + "\"destination\":\"dest:set\",\"version\":\"*\",\"oemid\":\"*\",\"date\":\"2026-12-02 09:00\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    private void webNotification(String message) {
        Intent intent = new Intent(app, PhoneSafeService.class)
                .putExtra("action", "action_web_notification").putExtra("message", message);
        Robolectric.buildService(PhoneSafeService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serverNotificationIsStoredShownAndOpensItsScreen() {
        ShadowSettings.setCanDrawOverlays(true);

        webNotification(NOTICE);

        assertEquals("New settings", PushDatabase.loadNotifications(app).get(0).get("title"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New settings", ((TextView) dialog.findViewById(R.id.push_notify_dialog_title)).getText().toString());
        dialog.findViewById(R.id.push_notify_dialog_positive_button).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneSafeSetActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unlockCommandClosesTheNotice() {
        ShadowSettings.setCanDrawOverlays(true);
        webNotification(NOTICE);

        app.sendBroadcast(new Intent("finishView"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutOverlayPermissionTheNoticeIsOnlyStored() {
        ShadowSettings.setCanDrawOverlays(false);

        webNotification(NOTICE);

        assertEquals(1, PushDatabase.loadNotifications(app).size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void incompleteNoticeIsDropped() {
        ShadowSettings.setCanDrawOverlays(true);

        webNotification("{\"type\":1,\"title\":\"No content\"}");

        assertNull(PushDatabase.loadNotifications(app));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
