package jp.velberia.kmsplus.anti;

import static jp.velberia.kmsplus.anti.ScanTestSupport.EICAR;
import static jp.velberia.kmsplus.anti.ScanTestSupport.installApp;
import static jp.velberia.kmsplus.anti.ScanTestSupport.noNetwork;
import static jp.velberia.kmsplus.anti.ScanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefenseLogActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private long logRows() {
        SQLiteDatabase db = new AntiScanDbHelper(app, "anti_scan_db", null, 2).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, "defenselog");
        db.close();
        return n;
    }

    @Test
    public void aConfirmedDeleteRemovesTheLogRow() throws Exception {
        noNetwork(app);
        installApp(app, folder, "com.example.eicar", EICAR);
        new InstallDefenseDetector(app).scanPackage("package:com.example.eicar");
        assertEquals(1, logRows());

        DefenseLogActivity activity = Robolectric.buildActivity(DefenseLogActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.anti_scan_defense_log_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("com.example.eicar", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals(activity.getString(R.string.app_danger), ((TextView) row.findViewById(R.id.text3)).getText().toString());

        list.performItemClick(row, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, logRows());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void deletingARowRemovesAllRowsOfTheSameTimeFromTheList() throws Exception {
        SQLiteDatabase db = new AntiScanDbHelper(app, "anti_scan_db", null, 2).getWritableDatabase();
        for (String pkg : new String[]{"com.example.one", "com.example.two"}) {
            ContentValues cv = new ContentValues();
            cv.put("packagename", pkg);
            cv.put("actiontype", 1);
            cv.put("appName", pkg);
            cv.put("sate", 2);
            cv.put("actiontime", "2024-01-01 10:00:00");
            db.insert("defenselog", null, cv);
        }
        db.close();

        DefenseLogActivity activity = Robolectric.buildActivity(DefenseLogActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.anti_scan_defense_log_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, logRows());
        assertEquals(0, list.getAdapter().getCount());
    }
}
