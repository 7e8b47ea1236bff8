package jp.velberia.kmsplus.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiScanSettingActivityTest {
    private Application app;
    private AntiScanSettingActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        activity = Robolectric.buildActivity(AntiScanSettingActivity.class).setup().get();
    }

    private void click(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks row index in the open choice dialog and confirms it. */
    private void choose(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) dialog.findViewById(R.id.weekday_listview);
        choices.performItemClick(null, index, index);
        dialog.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesTurnInstallDefenseAndDeepScanOnAndOff() {
        AppPreferences prefs = AppPreferences.getInstance(app);
        assertTrue(prefs.isAppInstallDefense());
        click(R.id.listview1, 0);
        assertFalse(prefs.isAppInstallDefense());
        click(R.id.listview1, 1);
        assertTrue(prefs.isDeepScan());
    }

    @Test
    public void scheduleChoicesArmAndCancelTheScanAlarm() {
        AppPreferences prefs = AppPreferences.getInstance(app);
        assertNull(alarms.getNextScheduledAlarm());

        // mode row: daily
        click(R.id.listview2, 0);
        choose(1);
        assertEquals(1, prefs.getScheduleScanMode());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("jp.velberia.kmsplus.schedule_scan", fired.getAction());
        assertEquals(ScheduleScanReceiver.class.getName(), fired.getComponent().getClassName());

        // weekly on Wednesday
        click(R.id.listview2, 0);
        choose(0);
        click(R.id.listview2, 1);
        choose(Calendar.WEDNESDAY - 1);
        assertEquals(Calendar.WEDNESDAY, prefs.getScheduleScanDate());
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Calendar.WEDNESDAY, when.get(Calendar.DAY_OF_WEEK));
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis());

        // off
        click(R.id.listview2, 0);
        choose(2);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
