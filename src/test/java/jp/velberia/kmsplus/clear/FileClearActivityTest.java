package jp.velberia.kmsplus.clear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileClearActivityTest {
    private static final long TEN_MIB = 10L * 1024 * 1024;
    private File root;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private File file(String path, long length) throws Exception {
        return file(root, path, length);
    }

    private static File download(String path, long length) throws Exception {
        return file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path, length);
    }

    private static File file(File dir, String path, long length) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(length);
        raf.close();
        return file;
    }

    private <T extends AbsFileClearActivity> T scan(Class<T> type) {
        final T activity = Robolectric.buildActivity(type).setup().get();
        Await.until(() -> "Delete".contentEquals(((Button) activity.findViewById(R.id.big_file_clear_btn)).getText()));
        return activity;
    }

    private static List<String> names(AbsFileClearActivity activity) {
        List<String> names = new ArrayList<String>();
        for (FileInfo info : activity.treeAdapter.getAllItems()) {
            names.add(info.fileName);
        }
        return names;
    }

    @Test
    public void bigFilesAreFoundAndTheCheckedOnesDeleted() throws Exception {
        File big = file("Movies/big.zip", TEN_MIB + 1);
        File bigApk = file("Download/old.apk", TEN_MIB + 4096);
        file("exact.bin", TEN_MIB);
        file("small.txt", 100);
        file(".hidden/secret.zip", TEN_MIB + 1);
        file("Android/data/com.example/cache.bin", TEN_MIB + 1);

        BigFileClearActivity activity = scan(BigFileClearActivity.class);

        assertEquals(2, activity.treeAdapter.getTotalCount());
        assertTrue(names(activity).contains("big.zip"));
        assertTrue(names(activity).contains("old.apk"));
        // groups in enum order: APK before other files
        assertEquals(FileInfo.FileType.Apk, activity.treeAdapter.getGroup(0));
        assertEquals(FileInfo.FileType.Unknow, activity.treeAdapter.getGroup(1));
        assertEquals("2", ((TextView) activity.findViewById(R.id.file_tv_conversation_count)).getText().toString());

        // nothing checked: the delete button only warns
        activity.findViewById(R.id.big_file_clear_btn).performClick();
        Await.until(() -> true);
        assertTrue(big.exists());

        // check the zip only, as a tap on its row's box does
        for (FileInfo info : activity.treeAdapter.getAllItems()) {
            if (info.fileName.equals("big.zip")) {
                info.checked = true;
            }
        }
        activity.onCheckChanged(true);
        activity.findViewById(R.id.big_file_clear_btn).performClick();
        Await.until(() -> !big.exists() && activity.treeAdapter.getTotalCount() == 1);

        assertTrue(bigApk.exists());
        assertEquals(new ArrayList<String>(java.util.Collections.singletonList("old.apk")), names(activity));
        assertEquals("1", ((TextView) activity.findViewById(R.id.file_tv_conversation_count)).getText().toString());
    }

    @Test
    public void selectAllDeletesEveryFoundFile() throws Exception {
        File a = file("a.bin", TEN_MIB + 1);
        File b = file("DCIM/b.jpg", TEN_MIB + 2);
        BigFileClearActivity activity = scan(BigFileClearActivity.class);
        assertEquals(2, activity.treeAdapter.getTotalCount());

        ((CheckBox) activity.findViewById(R.id.big_file_clear_checkbox)).setChecked(true);
        activity.findViewById(R.id.big_file_clear_btn).performClick();
        Await.until(() -> !a.exists() && !b.exists());
        Await.until(() -> activity.treeAdapter.getGroupCount() == 0);
    }

    @Test
    public void downloadsListsEveryNonEmptyFileThere() throws Exception {
        download("manual.pdf", 5);
        download("song.mp3", 3000);
        download("sub/photo.png", 10);
        download("empty.txt", 0);
        file("Music/elsewhere.mp3", 3000);

        DownloadFileClearActivity activity = scan(DownloadFileClearActivity.class);

        List<String> names = names(activity);
        assertEquals(3, names.size());
        assertTrue(names.contains("manual.pdf"));
        assertTrue(names.contains("song.mp3"));
        assertTrue(names.contains("photo.png"));
        assertEquals(3, activity.treeAdapter.getGroupCount());
        // Audio, Pic, Text in enum order
        assertEquals(FileInfo.FileType.Audio, activity.treeAdapter.getGroup(0));
        assertEquals(FileInfo.FileType.Pic, activity.treeAdapter.getGroup(1));
        assertEquals(FileInfo.FileType.Text, activity.treeAdapter.getGroup(2));
    }

    @Test
    public void openingAFileSendsItThroughTheFileProvider() throws Exception {
        File pdf = file("Documents/manual.pdf", TEN_MIB + 1);
        BigFileClearActivity activity = scan(BigFileClearActivity.class);

        // a PDF viewer is installed
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.View";
        Intent probe = new Intent(Intent.ACTION_VIEW);
        probe.setDataAndType(FileProvider.getUriForFile(activity, "com.ikingsoftjp.onlytablet.provider", pdf),
                "application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(probe, viewer);

        activity.onChildClick(activity.listView, null, 0, 0, 0);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.file_dialog_btn_open).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content", started.getData().getScheme());
        assertEquals("com.ikingsoftjp.onlytablet.provider", started.getData().getAuthority());
        assertEquals("application/pdf", started.getType());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFileNoAppClaimsIsOfferedToAnyAppThroughTheFileProvider() throws Exception {
        file("Documents/backup.bin", TEN_MIB + 1);
        BigFileClearActivity activity = scan(BigFileClearActivity.class);

        activity.onChildClick(activity.listView, null, 0, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.file_dialog_btn_open).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("*/*", started.getType());
        assertEquals("content", started.getData().getScheme());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
