package jp.velberia.kmsplus.appManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.clear.Await;
import jp.velberia.kmsplus.clear.MemoryAndCacheClearTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppManagerMainActivityTest {
    private Context context;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        MemoryAndCacheClearTest.install("com.example.beta", "beta", false);
        MemoryAndCacheClearTest.install("com.example.alpha", "Alpha", false);
        MemoryAndCacheClearTest.install("com.example.dialer", "Dialer", true);
    }

    private static void select(AppManagerMainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.idAppManageMainViewPager);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app list page (a ListView in the pager) that shows the given app.
     */
    private static ListView listWith(AppManagerMainActivity activity, final String title) {
        final ViewPager pager = activity.findViewById(R.id.idAppManageMainViewPager);
        final ListView[] found = new ListView[1];
        Await.until(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (child instanceof ListView && titles((ListView) child).contains(title)) {
                    found[0] = (ListView) child;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) ((HashMap<String, Object>) list.getAdapter().getItem(i)).get("title"));
        }
        return titles;
    }

    @Test
    public void theListsWaitForUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        AppManagerMainActivity activity = Robolectric.buildActivity(AppManagerMainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.idAppManageMainViewPager);
        assertNull(pager.getAdapter());

        ShadowDialog.getLatestDialog().findViewById(R.id.push_notify_dialog_positive_button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void userAndSystemAppsAreListedAndAnUninstallRefreshesTheList() {
        AppManagerMainActivity activity = Robolectric.buildActivity(AppManagerMainActivity.class).setup().get();
        final ListView user = listWith(activity, "Alpha");
        List<String> users = titles(user);
        assertEquals("Alpha", users.get(0));
        assertEquals("beta", users.get(1));
        assertFalse(users.contains("Dialer"));

        select(activity, 1);
        ListView system = listWith(activity, "Dialer");
        assertFalse(titles(system).contains("Alpha"));

        // a system app opens its details
        shadowOf(system).performItemClick(titles(system).indexOf("Dialer"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.dialer", details.getDataString());

        // a user app offers uninstall; the list is read again on return
        select(activity, 0);
        shadowOf(user).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.alpha", uninstall.getDataString());

        shadowOf(context.getPackageManager()).deletePackage("com.example.alpha");
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
        Await.until(() -> !titles(user).contains("Alpha"));
        assertEquals("beta", titles(user).get(0));
    }

    @Test
    public void apkFilesAreFoundAndTheCheckedOnesDeleted() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/app.apk");
        apk.getParentFile().mkdirs();
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File note = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        note.createNewFile();

        AppManagerMainActivity activity = Robolectric.buildActivity(AppManagerMainActivity.class).setup().get();
        select(activity, 2);
        ListView list = activity.findViewById(R.id.idPackageManagerInstalledPackageList);
        final TextView count = activity.findViewById(R.id.idPackageManagerPackageCount);
        Await.until(() -> count.getText().toString().startsWith("1 files"));
        assertEquals(1, list.getAdapter().getCount());

        activity.findViewById(R.id.idPackageManagerSelectAllCheckBox).performClick();
        activity.findViewById(R.id.idPackageManagerDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(apk.exists());
        assertTrue(note.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(count.getText().toString().startsWith("0 files"));
    }
}
