package jp.velberia.kmsplus.bluelightcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BlueLightCutScheduleTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, ShadowAlarmManager.ScheduledAlarm> alarmsByAction() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(BlueLightCutScheduleReceiver.class.getName(), intent.getComponent().getClassName());
            alarms.put(intent.getAction(), alarm);
        }
        return alarms;
    }

    private static int hourOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void scheduleSwitchArmsBothDailyAlarmsAndModeChoiceIsKept() {
        BlueLightCutSettingActivity settings = Robolectric.buildActivity(BlueLightCutSettingActivity.class).setup().get();
        click(settings.findViewById(R.id.activity_bluelight_setting_listview), 0);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(BlueLightCutScheduleActivity.class.getName(), open.getComponent().getClassName());

        BlueLightCutScheduleActivity activity = Robolectric.buildActivity(BlueLightCutScheduleActivity.class, open).setup().get();
        ListView list = activity.findViewById(R.id.activity_bluelight_schedule_listview);

        click(list, 0);

        assertTrue(BlueLightCutPrefs.isScheduleEnabled(app));
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = alarmsByAction();
        assertEquals(2, alarms.size());
        ShadowAlarmManager.ScheduledAlarm on = alarms.get("jp.velberia.kmsplus.bluelightcut.schedule");
        ShadowAlarmManager.ScheduledAlarm off = alarms.get("jp.velberia.kmsplus.bluelightcut");
        assertEquals(1, hourOf(on.triggerAtTime));
        assertEquals(13, hourOf(off.triggerAtTime));
        assertEquals(AlarmManager.INTERVAL_DAY, on.interval);
        assertEquals(AlarmManager.INTERVAL_DAY, off.interval);

        // the mode row opens the mode dialog; the choice is stored as the schedule mode
        BlueLightCutPrefs.setMode(app, "NightTimeMode");
        BlueLightCutPrefs.setScheduleMode(app, "TwilightMode");
        click(list, 1);
        BlueLightModeDialog dialog = (BlueLightModeDialog) ShadowDialog.getLatestDialog();
        ListView modes = dialog.findViewById(R.id.weekday_listview);
        assertEquals(6, modes.getAdapter().getCount());
        dialog.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TwilightMode", BlueLightCutPrefs.getScheduleMode(app));

        click(list, 1);
        dialog = (BlueLightModeDialog) ShadowDialog.getLatestDialog();
        modes = dialog.findViewById(R.id.weekday_listview);
        modes.performItemClick(null, 3, 3);
        dialog.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TungstenMode", BlueLightCutPrefs.getScheduleMode(app));
        TextView modeRow = list.getAdapter().getView(1, null, list).findViewById(R.id.layout_ltext_rtext_rimage_ltext);
        assertEquals(app.getString(R.string.bluelightcut_mode_tungsten), modeRow.getText().toString());

        click(list, 0);

        assertFalse(BlueLightCutPrefs.isScheduleEnabled(app));
        assertNull(alarmsByAction().get("jp.velberia.kmsplus.bluelightcut.schedule"));
    }

    @Test
    public void timesAlreadyPastTodayFirstFireTomorrow() {
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MINUTE, -2);
        BlueLightCutPrefs.saveStartTime(app, earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE));
        earlier.add(Calendar.MINUTE, 1);
        BlueLightCutPrefs.saveFinishTime(app, earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE));

        BlueLightCutManager.scheduleAlarms(app);

        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmsByAction().values()) {
            assertTrue(alarm.triggerAtTime > now);
            assertTrue(alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        }
    }

    /** What the alarm does each day: it sends its pending intent. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedAlarmsSwitchTheFilterOnlyWhileTheScheduleIsOn() throws Exception {
        BlueLightCutManager.scheduleAlarms(app);
        ShadowAlarmManager.ScheduledAlarm on = alarmsByAction().get("jp.velberia.kmsplus.bluelightcut.schedule");
        ShadowAlarmManager.ScheduledAlarm off = alarmsByAction().get("jp.velberia.kmsplus.bluelightcut");

        fire(on);
        assertEquals("", BlueLightCutPrefs.getMode(app));
        assertNull(shadowOf(app).getNextStartedService());

        BlueLightCutPrefs.setScheduleEnabled(app, true);
        BlueLightCutPrefs.setScheduleMode(app, "FluorescentMode");
        fire(on);

        assertEquals("FluorescentMode", BlueLightCutPrefs.getMode(app));
        assertEquals(0.25f, BlueLightCutPrefs.getAlpha(app), 0f);
        assertEquals(BlueLightCutService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        fire(off);

        assertEquals("", BlueLightCutPrefs.getMode(app));
        assertEquals("FluorescentMode", BlueLightCutPrefs.getScheduleMode(app));
        assertNotNull(shadowOf(app).getNextStoppedService());

        // the next evening's on alarm uses the chosen schedule mode again
        fire(on);
        assertEquals("FluorescentMode", BlueLightCutPrefs.getMode(app));
    }
}
