package jp.velberia.kmsplus.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private Application app;

    /** The app's handler, with the process kept alive so the test can read what it did. */
    static class KeptAliveCrashHandler extends CrashHandler {
        boolean killed;

        KeptAliveCrashHandler(Context context) {
            super(context);
        }

        @Override
        protected void killProcess() {
            killed = true;
        }
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private void setDebuggable(boolean debuggable) {
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE
                : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void debuggableBuildShowsTheReportInBugActivity() {
        setDebuggable(true);
        KeptAliveCrashHandler handler = new KeptAliveCrashHandler(app);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("scan cache broke"));

        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(BugActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(handler.killed);
        BugActivity bug = Robolectric.buildActivity(BugActivity.class, report).setup().get();
        String shown = ((TextView) bug.findViewById(R.id.debug_tv_message)).getText().toString();
        assertTrue(shown, shown.startsWith("java.lang.IllegalStateException: scan cache broke"));
        assertTrue(shown, shown.contains("at jp.velberia.kmsplus.debug.CrashHandlerTest"));
    }

    @Test
    public void releaseBuildSchedulesARestartOfTheMainScreen() {
        setDebuggable(false);
        KeptAliveCrashHandler handler = new KeptAliveCrashHandler(app);

        handler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(handler.killed);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, restart.type);
        assertTrue(restart.triggerAtTime - System.currentTimeMillis() <= 1000);
        assertEquals(NewMainActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }
}
