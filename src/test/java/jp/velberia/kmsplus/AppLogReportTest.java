package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppLogReportTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm reportAlarm() {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null
                    && AppLogShowReceiver.class.getName().equals(target.getComponent().getClassName())) {
                found = alarm;
            }
        }
        return found;
    }

    @Test
    public void settingsTurnTheReportOnAndArmItForTheChosenDay() {
        AppLogSetActivity activity = Robolectric.buildActivity(AppLogSetActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.app_log_set_listview1);

        list.performItemClick(null, 0, 0);
        assertFalse(AppPreferences.getInstance(app).isAppLogOpen());
        assertEquals(null, reportAlarm());
        list.performItemClick(null, 2, 2);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        list.performItemClick(null, 0, 0);
        assertTrue(AppPreferences.getInstance(app).isAppLogOpen());
        assertTrue(reportAlarm() != null);

        list.performItemClick(null, 2, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.month_checkday_edit)).setText("45");
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals(31, AppPreferences.getInstance(app).getAppLogShowDay());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(reportAlarm().triggerAtTime);
        assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void monthlyAlarmStartsTheReportAndArmsTheNextMonth() {
        new AppLogShowReceiver().onReceive(app, new Intent("jp.velberia.kmsplus.app_log_show"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PhoneSafeService.class.getName(), service.getComponent().getClassName());
        assertEquals("action_app_log", service.getStringExtra("action"));
        assertEquals(LogShowScheduler.computeNextAlarmTime(app), reportAlarm().triggerAtTime, 1000);
    }
}
