package jp.velberia.kmsplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ikingsoftjp.onlytablet.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private Application app;
    private UpdateServer server;
    private final byte[] apk = "new version package".getBytes();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = new UpdateServer();
        server.offer(99999999, apk);
        UpdateManager.updateUrl = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        UpdateManager.updateUrl = "http://update.example/update/u_";
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void versionRowDownloadsTheNewVersionAndHandsItToTheInstaller() throws Exception {
        AppConfig.setEdition(101);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        final PhoneSafeSetActivity activity = Robolectric.buildActivity(PhoneSafeSetActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.phone_safe_set_listview3);
        list.performItemClick(null, 1, 1);

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_button) != null);
        assertEquals(99999999, AppPreferences.getInstance(app).getSavedVersionCode());
        assertTrue(server.getRequests().get(0).startsWith("/update/u_100_1.4.1?osVersion="));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.findViewById(R.id.positive_button).performClick();

        final File downloaded = AppPreferences.getInstance(app).getCacheFile("update.apk");
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.ikingsoftjp.onlytablet.provider/external_cache/update.apk", install.getDataString());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void aReplyWithAnEmptyWebsiteStillOffersTheUpdate() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] xml = "<update><v>99999999</v><c>1</c><url>http://127.0.0.1/update.apk</url><f>0</f><website></website></update>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
            exchange.close();
        });
        site.start();
        UpdateManager.updateUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/update/u_";
        AppConfig.setEdition(101);
        PhoneSafeSetActivity activity = Robolectric.buildActivity(PhoneSafeSetActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.phone_safe_set_listview3)).performItemClick(null, 1, 1);
        try {
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_button) != null);
        } finally {
            site.stop(0);
        }
        assertEquals(99999999, AppPreferences.getInstance(app).getSavedVersionCode());
    }

    @Test
    public void mainScreenCheckEveryTwoDaysPostsAnUpdateNotice() throws Exception {
        AppConfig.setEdition(101);
        Robolectric.buildActivity(NewMainActivity.class).setup();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notify_update), shadowOf(notice).getContentText().toString());
        assertEquals(1, server.getRequests().size());

        Robolectric.buildActivity(NewMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.getRequests().size());
    }
}
