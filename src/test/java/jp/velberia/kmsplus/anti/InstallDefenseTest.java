package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.ScanTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.ScanTestSupport.installApp;
import static jp.velberia.kmsplus.anti.ScanTestSupport.md5;
import static jp.velberia.kmsplus.anti.ScanTestSupport.noNetwork;
import static jp.velberia.kmsplus.anti.ScanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.drarivik.cloudsdk.MalwareCloudQuery;
import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import standin.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallDefenseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CloudScanServer server;
    private String savedUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        savedUrl = MalwareCloudQuery.queryUrl;
        server = new CloudScanServer(Arrays.asList(md5("malicious package")));
        MalwareCloudQuery.queryUrl = server.start();
        // the service registers the PACKAGE_ADDED receiver
        Robolectric.buildService(PhoneSafeService.class).create();
    }

    @After
    public void tearDown() {
        MalwareCloudQuery.queryUrl = savedUrl;
        server.stop();
    }

    private void packageAdded(String pkg) {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The defense log rows as "package:state". */
    private String defenseLog() {
        SQLiteDatabase db = new AntiScanDbHelper(app, "anti_scan_db", null, 2).getReadableDatabase();
        Cursor c = db.query("defenselog", new String[]{"packagename", "sate"}, null, null, null, null, "id asc");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
        }
        c.close();
        db.close();
        return sb.toString().trim();
    }

    private void waitForLog(final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(defenseLog());
            }
        });
    }

    private Intent startedDangerDialog() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && DangerAppDialog.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void dangerousInstallIsLoggedAndRaisesTheDangerDialog() throws Exception {
        installApp(app, folder, "com.example.bad", "malicious package");
        packageAdded("com.example.bad");
        waitForLog("com.example.bad:3");
        shadowOf(Looper.getMainLooper()).idle();

        Intent dialogIntent = startedDangerDialog();
        assertNotNull(dialogIntent);
        assertEquals("com.example.bad", dialogIntent.getStringExtra("packageName"));

        ShadowSettings.setCanDrawOverlays(true);
        DangerAppDialog dialog = Robolectric.buildActivity(DangerAppDialog.class, dialogIntent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        Intent uninstall = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());
    }

    @Test
    public void dangerDialogForAGonePackageClosesOnUninstall() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Intent dialogIntent = new Intent(app, DangerAppDialog.class).putExtra("packageName", "com.example.gone");
        DangerAppDialog dialog = Robolectric.buildActivity(DangerAppDialog.class, dialogIntent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void cleanInstallIsLoggedAndNotified() throws Exception {
        installApp(app, folder, "com.example.clean", "clean package");
        packageAdded("com.example.clean");
        waitForLog("com.example.clean:2");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(startedDangerDialog());
        assertEquals(Arrays.asList(md5("clean package")), server.getQueried());
        boolean notified = false;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            notified |= text != null && text.toString().equals(
                    app.getString(R.string.app_install_defense_result) + app.getString(R.string.safe));
        }
        assertTrue(notified);
    }

    @Test
    public void withoutNetworkTheLocalListJudgesTheInstall() throws Exception {
        noNetwork(app);
        installApp(app, folder, "com.example.eicar", EICAR);
        packageAdded("com.example.eicar");
        waitForLog("com.example.eicar:3");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(startedDangerDialog());
        assertTrue(server.getQueried().isEmpty());
    }

    @Test
    public void whenTheCloudFailsTheLocalListJudgesTheInstall() throws Exception {
        server.stop();
        installApp(app, folder, "com.example.eicar", EICAR);
        packageAdded("com.example.eicar");
        waitForLog("com.example.eicar:3");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(startedDangerDialog());
    }

    @Test
    public void nothingIsScannedWhenInstallDefenseIsOffOrPermissionsAreMissing() throws Exception {
        installApp(app, folder, "com.example.bad", "malicious package");
        AppPreferences.getInstance(app).setAppInstallDefense(false);
        packageAdded("com.example.bad");

        AppPreferences.getInstance(app).setAppInstallDefense(true);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        packageAdded("com.example.bad");

        // a package that is not installed leaves no row either
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        packageAdded("com.example.missing");
        // a later install shows the two above left no trace
        installApp(app, folder, "com.example.clean", "clean package");
        packageAdded("com.example.clean");
        waitForLog("com.example.clean:2");
        assertEquals(Arrays.asList(md5("clean package")), server.getQueried());
    }
}
