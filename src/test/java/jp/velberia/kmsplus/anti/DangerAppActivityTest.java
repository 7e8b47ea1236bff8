package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.ScanTestSupport.archiveFile;
import static jp.velberia.kmsplus.anti.ScanTestSupport.installApp;
import static jp.velberia.kmsplus.anti.ScanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.Callable;

import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DangerAppActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ScanResultCache cache;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        cache = ScanResultCache.getInstance(app);
    }

    private void addFinding(File path, String pkg, boolean installed) {
        ScanItem item = new ScanItem();
        item.path = path.getPath();
        item.packageName = pkg;
        item.installed = installed;
        item.result = new ScanResult();
        item.result.operator = installed ? PsOperatorStatus.ePSOperator_UnInstall : PsOperatorStatus.ePSOperator_Delete;
        cache.add(item.path, item);
    }

    private DangerAppActivity open() throws Exception {
        final DangerAppActivity activity = Robolectric.buildActivity(DangerAppActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.danger_app_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        return activity;
    }

    private String operatorText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text3)).getText().toString();
    }

    @Test
    public void uninstallAnInstalledDangerApp() throws Exception {
        File apk = installApp(app, folder, "com.example.bad", "malicious package");
        addFinding(apk, "com.example.bad", true);

        DangerAppActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.danger_app_listview);
        assertEquals(activity.getString(R.string.uninstall_danger_app), operatorText(list, 0));

        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, request.intent.getAction());
        assertEquals("package:com.example.bad", request.intent.getDataString());

        // the system uninstaller removes the package and its file
        shadowOf(app.getPackageManager()).deletePackage("com.example.bad");
        assertTrue(apk.delete());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertEquals(activity.getString(R.string.uninstalled_danger_app), operatorText(list, 0));
        assertEquals(0, cache.size());
    }

    @Test
    public void deleteADangerApkFile() throws Exception {
        File apk = archiveFile(app, folder, "com.example.badfile", "malicious file");
        addFinding(apk, "com.example.badfile", false);

        DangerAppActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.danger_app_listview);
        assertEquals(activity.getString(R.string.delete_danger_app), operatorText(list, 0));

        list.performItemClick(null, 0, 0);

        assertFalse(apk.exists());
        assertEquals(activity.getString(R.string.deleted_danger_app), operatorText(list, 0));
        assertNull(cache.getResults().get(apk.getPath()));
        // a second tap finds the row handled instead of asking for a folder
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aFolderPickedWhereTheTreeIsNotDeletedFromLeavesTheRowUndeleted() throws Exception {
        File apk = archiveFile(app, folder, "com.example.cardfile", "malicious file");
        addFinding(apk, "com.example.cardfile", false);
        DangerAppActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.danger_app_listview);
        // the direct delete fails, as for a file the app may not write
        assertTrue(apk.delete());

        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Intent picked = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);

        // the default edition does not delete through the tree
        assertEquals(activity.getString(R.string.delete_danger_app), operatorText(list, 0));
        assertEquals(1, cache.size());
    }
}
