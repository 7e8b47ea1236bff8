package jp.velberia.kmsplus.bluelightcut;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import jp.velberia.kmsplus.anti.AppUtils;

/**
 * Keeps two daily alarms for BlueLightCutScheduleReceiver. The ".schedule" action turns the filter
 * on and the plain action turns it off. Both intents go to the receiver and differ only by action
 * string, and the receiver branches on these same strings.
 */
public class BlueLightCutManager {

    public static void cancelAlarms(Context context) {
        Intent intent = new Intent(context, BlueLightCutScheduleReceiver.class);

        AppUtils.cancelAlarm(context, "jp.velberia.kmsplus.bluelightcut.schedule", intent);
        AppUtils.cancelAlarm(context, "jp.velberia.kmsplus.bluelightcut", intent);
    }

    public static void scheduleAlarms(Context context) {
        Intent intent = new Intent(context, BlueLightCutScheduleReceiver.class);

        // Both alarms are cancelled before being set again, so this can be called after every
        // settings change.
        AppUtils.cancelAlarm(context, "jp.velberia.kmsplus.bluelightcut.schedule", intent);
        AppUtils.cancelAlarm(context, "jp.velberia.kmsplus.bluelightcut", intent);

        long start = BlueLightCutPrefs.getStartTime(context);
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        // The first trigger is the next occurrence of the stored hour and minute, with seconds
        // cleared. For example, a start of 22:30 gives 22:30:00.000 today, or tomorrow if that
        // is already past, repeating every 24 h.
        Calendar startTrigger = Calendar.getInstance();
        startTrigger.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
        startTrigger.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
        startTrigger.set(Calendar.SECOND, 0);
        startTrigger.set(Calendar.MILLISECOND, 0);
        if (startTrigger.getTimeInMillis() <= System.currentTimeMillis()) startTrigger.add(Calendar.DAY_OF_MONTH, 1);

        AppUtils.scheduleRepeatingAlarm(context, "jp.velberia.kmsplus.bluelightcut.schedule", startTrigger.getTimeInMillis(), AlarmManager.INTERVAL_DAY, intent);


        long finish = BlueLightCutPrefs.getFinishTime(context);
        Calendar finishCal = Calendar.getInstance();
        finishCal.setTimeInMillis(finish);
        // Built the same way as the start time. A finish earlier than the start is allowed, and
        // each alarm still fires once a day.
        Calendar finishTrigger = Calendar.getInstance();
        finishTrigger.set(Calendar.HOUR_OF_DAY, finishCal.get(Calendar.HOUR_OF_DAY));
        finishTrigger.set(Calendar.MINUTE, finishCal.get(Calendar.MINUTE));
        finishTrigger.set(Calendar.SECOND, 0);
        finishTrigger.set(Calendar.MILLISECOND, 0);
        if (finishTrigger.getTimeInMillis() <= System.currentTimeMillis()) finishTrigger.add(Calendar.DAY_OF_MONTH, 1);

        Log.d("BlueLightCutManager", String.format("start hour_of_day %s, start minute %s; finish hour_of_day %s, finish minute %s",
                startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE),
                finishCal.get(Calendar.HOUR_OF_DAY), finishCal.get(Calendar.MINUTE)));

        // A second intent object: scheduleRepeatingAlarm sets the action on the intent it is given,
        // which must not change the one the first alarm holds.
        AppUtils.scheduleRepeatingAlarm(context, "jp.velberia.kmsplus.bluelightcut", finishTrigger.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                new Intent(context, BlueLightCutScheduleReceiver.class));
    }
}
