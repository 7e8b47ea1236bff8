package jp.velberia.kmsplus.clear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ShadowAndroidProcesses.class, ShadowAndroidProcesses.Memory.class},
        instrumentedPackages = "com.jaredrummler.android.processes")
public class MemoryAndCacheClearTest {
    private Context context;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ShadowAndroidProcesses.reset();
        context = RuntimeEnvironment.getApplication();
    }

    public static void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.processName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private long cleanedSpace() {
        return jp.velberia.kmsplus.LogShowScheduler.getCleanedSpace(context);
    }

    @Test
    public void memoryCleanKillsTheCheckedUserProcesses() {
        install("com.example.game", "Game", false);
        install("com.example.notes", "Notes", false);
        install("com.android.phone", "Phone", true);
        ShadowAndroidProcesses.run("com.example.game", 4242, 20480);
        ShadowAndroidProcesses.run("com.example.notes", 4343, 10240);
        ShadowAndroidProcesses.run("com.android.phone", 100, 30720);
        ShadowAndroidProcesses.run("not.installed", 101, 1024);

        final MemoryClearActivity activity = Robolectric.buildActivity(MemoryClearActivity.class).setup().get();
        final TextView tip = activity.findViewById(R.id.activity_memory_clear_tip);
        Await.until(() -> tip.getText().toString().startsWith(activity.getString(R.string.background_process_num)));

        ListView list = activity.findViewById(R.id.activity_memory_clear_apps);
        assertEquals(2, list.getAdapter().getCount());
        // largest first
        HashMap<String, Object> first = (HashMap<String, Object>) list.getAdapter().getItem(0);
        HashMap<String, Object> second = (HashMap<String, Object>) list.getAdapter().getItem(1);
        assertEquals("Game", first.get("title"));
        assertEquals("Notes", second.get("title"));
        assertEquals("Background processes:2 Memory in use:30.00 MB", tip.getText().toString());

        second.put("checked", false);
        activity.findViewById(R.id.activity_memory_clear_onekey).performClick();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertEquals("Processes ended:1 Memory freed:20.00 MB", tip.getText().toString());
        assertEquals(20480L * 1024, cleanedSpace());
    }

    @Test
    public void memoryCleanWithNothingCheckedOnlyWarns() {
        install("com.example.game", "Game", false);
        ShadowAndroidProcesses.run("com.example.game", 4242, 20480);
        final MemoryClearActivity activity = Robolectric.buildActivity(MemoryClearActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.activity_memory_clear_apps);
        Await.until(() -> list.getAdapter().getCount() == 1
                && "Clean up".contentEquals(((TextView) activity.findViewById(R.id.activity_memory_clear_onekey)).getText()));

        ((HashMap<String, Object>) list.getAdapter().getItem(0)).put("checked", false);
        activity.findViewById(R.id.activity_memory_clear_onekey).performClick();

        assertEquals("No process is selected.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, cleanedSpace());
    }

    private static void cacheOf(String packageName, long bytes) {
        StorageStats stats = new StorageStats();
        stats.cacheBytes = bytes;
        StorageStatsManager manager = (StorageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_STATS_SERVICE);
        shadowOf(manager).addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
    }

    @Test
    public void cacheCleanDeletesTheCacheFoldersOfTheListedApps() throws Exception {
        install("com.example.big", "Big cache", false);
        install("com.example.tiny", "Tiny cache", false);
        cacheOf("com.example.big", 20000);
        cacheOf("com.example.tiny", 12288);
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.big/cache");
        new File(cache, "img").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(cache, "img/1.tmp"));
        out.write(new byte[20000]);
        out.close();
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.big/files/keep.txt");
        data.getParentFile().mkdirs();
        data.createNewFile();

        final ShitFileClearActivity activity = Robolectric.buildActivity(ShitFileClearActivity.class).setup().get();
        final TextView tip = activity.findViewById(R.id.activity_cache_file_clear_tip);
        Await.until(() -> tip.getText().toString().startsWith("Apps with cache"));

        ListView list = activity.findViewById(R.id.activity_cache_file_clear_apps);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Big cache", ((HashMap<String, Object>) list.getAdapter().getItem(0)).get("title"));
        assertEquals(String.format("Apps with cache:1 Can be freed:%.2f KB", 20000 / 1024f), tip.getText().toString());

        activity.findViewById(R.id.activity_cache_file_clear_onekey).performClick();
        Await.until(() -> tip.getText().toString().startsWith("Cleaned"));

        assertFalse(cache.exists());
        assertTrue(data.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(20000L, cleanedSpace());
    }

    @Test
    public void historyCleanFromTheCleanerMenuClearsTheClipboard() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("pw", "secret"));
        PhoneClearMainActivity menu = Robolectric.buildActivity(PhoneClearMainActivity.class).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.activity_phone_clear_main_listview)).performItemClick(2);

        final HistoryShitClearActivity activity = Robolectric.buildActivity(HistoryShitClearActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.activity_history_shit_clear_apps);
        assertEquals(4, list.getAdapter().getCount());
        activity.findViewById(R.id.activity_history_shit_clear_onekey).performClick();
        final TextView tip = activity.findViewById(R.id.activity_history_shit_clear_tip);
        Await.until(() -> "Finish".contentEquals(tip.getText()));

        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void historyCleanWithNothingCheckedChangesNothing() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("pw", "secret"));
        HistoryShitClearActivity activity = Robolectric.buildActivity(HistoryShitClearActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.activity_history_shit_clear_apps);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ((HashMap<String, Object>) list.getAdapter().getItem(i)).put("checked", false);
        }
        activity.findViewById(R.id.activity_history_shit_clear_onekey).performClick();
        Await.until(() -> "Nothing is selected.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cleanerMenuOpensTheFileScreens() {
        PhoneClearMainActivity activity = Robolectric.buildActivity(PhoneClearMainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.activity_phone_clear_main_listview);
        // API 35: memory and cache clean are left out; the history row is the third
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(BigFileClearActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        assertEquals(DownloadFileClearActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
