package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;

import jp.velberia.kmsplus.privacy.PrivacySettings;
import standin.PhishServer;

/** The two services only the system binds: the other-browser phishing check and the call-notice listener. */
@RunWith(RobolectricTestRunner.class)
public class SystemBoundServicesTest {
    private Application app;
    private PhishServer phishServer;
    private final String savedPhishUrl = AppUtils.phishUrl;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppUtils.phishUrl = savedPhishUrl;
        if (phishServer != null) {
            phishServer.stop();
        }
    }

    private static AccessibilityEvent chromeUrl(String url) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName("com.android.chrome");
        event.getText().add(url);
        return event;
    }

    private static Dialog waitForDialog() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void chromePageOnThePhishingListIsWarnedAbout() throws Exception {
        phishServer = new PhishServer(AppUtils.appCode, AppUtils.apiKey);
        phishServer.addPhishingUrl("http://phish.example/login");
        AppUtils.phishUrl = phishServer.getUrl();
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.getInstance(app).setBrowserPhishingCheck(true);
        GlobalScanService service = Robolectric.setupService(GlobalScanService.class);

        service.onAccessibilityEvent(chromeUrl("http://safe.example/"));
        assertNull(waitForDialog());

        service.onAccessibilityEvent(chromeUrl("http://phish.example/login"));
        Dialog warning = waitForDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getString(R.string.browser_phishing_check),
                ((TextView) warning.findViewById(R.id.browser_block_dialog_content)).getText().toString());
    }

    @Test
    public void notificationListenerSetsTheRequestedFilterAndDropsTheCallNotice() {
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        listener.onStartCommand(NotificationListener.buildFilterIntent(app, NotificationListenerService.INTERRUPTION_FILTER_NONE), 0, 1);
        assertEquals(NotificationListenerService.INTERRUPTION_FILTER_NONE, listener.getCurrentInterruptionFilter());

        PrivacySettings settings = new PrivacySettings(app);
        settings.putBoolean("delete_phone_notify", true);
        StatusBarNotification call = new StatusBarNotification("com.android.server.telecom", "com.android.server.telecom", 1,
                null, Process.myUid(), 0, new Notification(), Process.myUserHandle(), null, 0);
        ShadowNotificationListenerService shadow = Shadow.extract(listener);
        shadow.addActiveNotification(call);
        listener.onNotificationPosted(call, null);
        assertEquals(0, listener.getActiveNotifications().length);
        assertFalse(settings.getBoolean("delete_phone_notify", false));
    }
}
