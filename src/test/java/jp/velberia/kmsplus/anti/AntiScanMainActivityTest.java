package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.ScanTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.ScanTestSupport.installApp;
import static jp.velberia.kmsplus.anti.ScanTestSupport.md5;
import static jp.velberia.kmsplus.anti.ScanTestSupport.noNetwork;
import static jp.velberia.kmsplus.anti.ScanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.TestSupport;
import standin.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiScanMainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CloudScanServer server;
    private String savedUrl;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        savedUrl = MalwareCloudQuery.queryUrl;
    }

    @After
    public void tearDown() {
        MalwareCloudQuery.queryUrl = savedUrl;
        if (server != null) {
            server.stop();
        }
    }

    private AntiScanMainActivity startScan() {
        AntiScanMainActivity activity = Robolectric.buildActivity(AntiScanMainActivity.class).setup().get();
        // the first focus starts the scan while no file has been counted
        activity.onWindowFocusChanged(true);
        return activity;
    }

    @Test
    public void cloudScanFindsTheOneDangerAppAmongCleanOnes() throws Exception {
        installApp(app, folder, "com.example.clean1", "clean package one");
        File bad = installApp(app, folder, "com.example.bad", "malicious package");
        installApp(app, folder, "com.example.clean2", "clean package two");
        server = new CloudScanServer(Arrays.asList(md5("malicious package")));
        MalwareCloudQuery.queryUrl = server.start();

        final AntiScanMainActivity activity = startScan();
        final TextView status = (TextView) activity.findViewById(R.id.anti_scan_result_scanbutton_text);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.app_danger).contentEquals(status.getText());
            }
        });

        ScanResultCache cache = ScanResultCache.getInstance(app);
        assertEquals(1, cache.size());
        ScanItem found = cache.getResults().get(bad.getPath());
        assertEquals("com.example.bad", found.packageName);
        assertEquals(PsOperatorStatus.ePSOperator_UnInstall, found.result.operator);
        assertTrue(server.getQueried().containsAll(Arrays.asList(
                md5("clean package one"), md5("malicious package"), md5("clean package two"))));
        String info = ((TextView) activity.findViewById(R.id.anti_scan_result_scan_info)).getText().toString();
        assertTrue(info, info.endsWith(activity.getString(R.string.find_danger_count) + "1"));

        // row 0 opens the danger list
        ListView list = (ListView) activity.findViewById(R.id.anti_scan_result_listview);
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DangerAppActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void scanWithoutNetworkUsesTheLocalHashList() throws Exception {
        noNetwork(app);
        File eicar = installApp(app, folder, "com.example.eicar", EICAR);
        installApp(app, folder, "com.example.clean", "clean package");

        final AntiScanMainActivity activity = startScan();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DangerAppActivity.class.getName(), next.getComponent().getClassName());
        ScanResultCache cache = ScanResultCache.getInstance(app);
        assertEquals(1, cache.size());
        assertNotNull(cache.getResults().get(eicar.getPath()));
        assertEquals(activity.getString(R.string.app_danger),
                ((TextView) activity.findViewById(R.id.anti_scan_result_scanbutton_text)).getText().toString());
    }
}
