package jp.velberia.kmsplus.procesManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowToast;

import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.clear.Await;
import jp.velberia.kmsplus.clear.MemoryAndCacheClearTest;
import jp.velberia.kmsplus.clear.ShadowAndroidProcesses;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ShadowAndroidProcesses.class, ShadowAndroidProcesses.Memory.class},
        instrumentedPackages = "com.jaredrummler.android.processes")
public class ProcessManageActivityTest {
    private ProcessManageActivity activity;
    private ListView userList;
    private ListView systemList;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ShadowAndroidProcesses.reset();
        MemoryAndCacheClearTest.install("com.example.game", "Game", false);
        MemoryAndCacheClearTest.install("com.example.notes", "Notes", false);
        MemoryAndCacheClearTest.install("com.android.phone", "Phone", true);
        ShadowAndroidProcesses.run("com.example.notes", 4343, 10240);
        ShadowAndroidProcesses.run("com.example.game", 4242, 20480);
        ShadowAndroidProcesses.run("com.android.phone", 100, 30720);
        ShadowAndroidProcesses.run(RuntimeEnvironment.getApplication().getPackageName(), 99, 5000);

        activity = Robolectric.buildActivity(ProcessManageActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.idProcessViewPager);
        userList = pager.findViewWithTag(0);
        systemList = pager.findViewWithTag(1);
        final TextView count = activity.findViewById(R.id.idProcessCount);
        Await.until(() -> "Processes: 3".contentEquals(count.getText()) && !scanning());
    }

    /**
     * Kill clicks are ignored until the scan's last step (CPU usage from top) is in.
     */
    private boolean scanning() {
        try {
            java.lang.reflect.Field field = ProcessManageActivity.class.getDeclaredField("scanning");
            field.setAccessible(true);
            return field.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void processesAreListedByKindAndMemory() {
        assertEquals(2, userList.getAdapter().getCount());
        assertEquals(1, systemList.getAdapter().getCount());
        TextView first = userList.getAdapter().getView(0, null, userList).findViewById(R.id.idItemProcessName);
        TextView memory = userList.getAdapter().getView(0, null, userList).findViewById(R.id.idProcessManageMemoryUsage);
        assertEquals("Game", first.getText().toString());
        assertEquals("Memory: 20.0 MB", memory.getText().toString());
        TextView system = systemList.getAdapter().getView(0, null, systemList).findViewById(R.id.idItemProcessName);
        assertEquals("Phone", system.getText().toString());
    }

    @Test
    public void killEndsTheCheckedProcessAndReportsIt() {
        // tick the first user row ("Game")
        ((CheckBox) userList.getAdapter().getView(0, null, userList).findViewById(R.id.idItemCheckBox)).performClick();
        activity.onKillButtonClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("End the 1 selected processes?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertEquals("1 ended, 0 still running", ShadowToast.getTextOfLatestToast());
        assertEquals(1, userList.getAdapter().getCount());
        assertEquals("Processes: 2", ((TextView) activity.findViewById(R.id.idProcessCount)).getText().toString());
    }

    @Test
    public void killWithNothingCheckedOnlyWarns() {
        activity.onKillButtonClick(null);
        assertEquals("No process is selected.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, userList.getAdapter().getCount());
    }

    @Test
    public void aTapOpensTheAppDetails() {
        userList.getAdapter().getView(1, null, userList).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.notes", intent.getDataString());
    }
}
