package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.ScanTestSupport.installApp;
import static jp.velberia.kmsplus.anti.ScanTestSupport.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.drarivik.cloudsdk.MalwareCloudQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.velberia.kmsplus.TestSupport;
import standin.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CloudScanServer server;
    private String savedUrl;
    private int completedWith = -1;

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

    private void scan() {
        CloudScanner scanner = new CloudScanner(app, null);
        scanner.setListener(new CloudScanner.ScanListener() {
            @Override
            public void onScanComplete(Context context, int totalCount) {
                completedWith = totalCount;
            }
        });
        scanner.startScan();
    }

    @Test
    public void fullBatchesAndTheTrailingBatchAreBothQueried() throws Exception {
        List<String> md5s = new ArrayList<String>();
        File first = null;
        File last = null;
        for (int i = 0; i < 25; i++) {
            String content = (i == 3 || i == 23) ? "malicious package " + i : "clean package " + i;
            File apk = installApp(app, folder, "com.example.app" + i, content);
            md5s.add(md5(content));
            if (i == 3) first = apk;
            if (i == 23) last = apk;
        }
        server = new CloudScanServer(Arrays.asList(md5("malicious package 3"), md5("malicious package 23")));
        MalwareCloudQuery.queryUrl = server.start();

        scan();

        assertEquals(new HashSet<String>(md5s), new HashSet<String>(server.getQueried()));
        ScanResultCache cache = ScanResultCache.getInstance(app);
        assertNotNull(cache.getResults().get(first.getPath()));
        assertNotNull(cache.getResults().get(last.getPath()));
        assertEquals(2, completedWith);
        assertTrue(cache.getFileCount() >= 25);
    }

    @Test
    public void anUnreachableServerEndsTheScanWithNoFindings() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        MalwareCloudQuery.queryUrl = "http://127.0.0.1:" + port + "/query";
        installApp(app, folder, "com.example.bad", "malicious package");

        scan();

        assertEquals(0, completedWith);
        assertEquals(0, ScanResultCache.getInstance(app).size());
    }
}
