package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.ScanTestSupport.installApp;
import static jp.velberia.kmsplus.anti.ScanTestSupport.md5;
import static jp.velberia.kmsplus.anti.ScanTestSupport.noNetwork;
import static jp.velberia.kmsplus.anti.ScanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.drarivik.cloudsdk.MalwareCloudQuery;
import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.TestSupport;
import standin.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleScanReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CloudScanServer server;
    private String savedUrl;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        savedUrl = MalwareCloudQuery.queryUrl;
    }

    @After
    public void tearDown() {
        MalwareCloudQuery.queryUrl = savedUrl;
        if (server != null) {
            server.stop();
        }
    }

    private static String text(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    private void fireAlarmAndWaitFor(final String result) throws Exception {
        // the alarm's PendingIntent carries this explicit intent
        Intent alarm = new Intent(app, ScheduleScanReceiver.class).setAction("jp.velberia.kmsplus.schedule_scan");
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Notification n = notifications.getNotification(10);
                return n != null && result.equals(text(n));
            }
        });
        assertEquals(app.getString(R.string.schedule_scan),
                notifications.getNotification(10).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void withoutNetworkTheLocalScanRunsAndASafeResultIsNotified() throws Exception {
        noNetwork(app);
        installApp(app, folder, "com.example.clean", "clean package");
        fireAlarmAndWaitFor(app.getString(R.string.schedule_scan_safe));
        assertEquals(0, ScanResultCache.getInstance(app).size());
        assertEquals(1, ScanResultCache.getInstance(app).getFileCount());
    }

    @Test
    public void alarmRunsAScanAndNotifiesItsResult() throws Exception {
        installApp(app, folder, "com.example.bad", "malicious package");
        installApp(app, folder, "com.example.clean", "clean package");
        server = new CloudScanServer(Arrays.asList(md5("malicious package")));
        MalwareCloudQuery.queryUrl = server.start();

        fireAlarmAndWaitFor(app.getString(R.string.schedule_scan_danger) + " 1");
        assertEquals(1, ScanResultCache.getInstance(app).size());
    }
}
