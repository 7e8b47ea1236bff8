/*
 * Schedules a monthly broadcast to AppLogShowReceiver and keeps two counters in AppPreferences: a
 * log-show count and a running total of cleaned bytes. registerLogShowAlarm cancels any pending
 * alarm, works out the next time from the saved day of month and the hour and minute of the saved
 * time, then sets an RTC wakeup alarm for that time. Each counter is updated by reading it,
 * adding, and writing it back through the preference getters and setters, and the reset methods
 * set them to zero.
 */
package jp.velberia.kmsplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.velberia.kmsplus.anti.AppUtils;

public class LogShowScheduler {

    private static final String APP_ALARM_ACTION = "jp.velberia.kmsplus.app_log_show";

    public static void incrementLogShowCount(Context context) {
        // Reads through getLogShowCount and writes back through setDangerAppDetectCount, which is
        // the same stored value that getLogShowCount reads.
        int count = getLogShowCount(context);
        count++;
        AppPreferences.getInstance(context).setDangerAppDetectCount(count);
    }
    /**
     * Synchronized on the class, so two concurrent calls to this method cannot both read the same
     * old total and lose one of the additions.
     */
    public static synchronized void addCleanedSpace(Context context, long appSize) {
        Log.d("AppLogShowReceiver", "setCleanedSpace:" + Formatter.formatFileSize(context,appSize));
        long size = getCleanedSpace(context);
        size += appSize;
        AppPreferences.getInstance(context).setCleanedSpace(size);
    }

    /**
     * 注册广播
     */
    public static void registerAlarm(Context context, String action, long time, Intent intent) {
        // Request code 0 and the action together identify the PendingIntent, so cancelAlarm with
        // the same action and target matches it. Cancelling first keeps only one alarm pending.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent.setAction(action), 0);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.set(AlarmManager.RTC_WAKEUP, time, pi);

        Log.d("Alarm", "register alarm:" + DateFormat.getInstance().format(new Date(time)));
    }

    public static void cancelLogShowAlarm(Context context)
    {
        cancelAlarm(context,
                LogShowScheduler.APP_ALARM_ACTION,
                new Intent(context, AppLogShowReceiver.class));
    }

    public static void cancelAlarm(Context context, String action, Intent intent) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent.setAction(action), 0);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        Log.d("Alarm", "cancel");
    }
    public static void resetCleanedSpace(Context context)
    {
        AppPreferences.getInstance(context).setCleanedSpace(0L);
    }
    public static void resetLogShowCount(Context context){
        AppPreferences.getInstance(context).setDangerAppDetectCount(0);
    }

    public static long getCleanedSpace(Context mContext)
    {
        return AppPreferences.getInstance(mContext).getCleanedSpace();
    }

    public static int getLogShowCount(Context mContext)
    {
        return (int)AppPreferences.getInstance(mContext).getDangerAppDetectCount();
    }

    public static long computeNextAlarmTime(Context mcontext)
    {
        // Example: a saved day of 31 in a 30-day month gives alarmDay 30. On the 15th the alarm
        // goes to the 30th at the saved hour and minute. On the 30th, once that time has passed,
        // it moves to next month, on day min(31, that month's maximum).
        int scanday = (int)AppPreferences.getInstance(mcontext).getAppLogShowDay();

        long lastalarm = AppPreferences.getInstance(mcontext).getAppLogShowTime();
        Date alarmDate= new Date(lastalarm);
        Calendar calInstance = Calendar.getInstance();
        calInstance.setTime(alarmDate);
        int hour = calInstance.get(Calendar.HOUR_OF_DAY);
        int minute = calInstance.get(Calendar.MINUTE);

        Calendar calNow = Calendar.getInstance();
        calNow.set(Calendar.HOUR_OF_DAY, hour);
        calNow.set(Calendar.MINUTE, minute);
        calNow.set(Calendar.SECOND, 0);
        int maxday = calNow.getActualMaximum(Calendar.DAY_OF_MONTH);
        int nowDay = calNow.get(Calendar.DAY_OF_MONTH);
        // 本月的目标日期不超过本月最大天数
        int alarmDay = scanday > maxday ? maxday : scanday;

        // Today only counts if the saved clock time is still ahead; calNow already holds today's
        // date with that time.
        if (nowDay < alarmDay || (nowDay == alarmDay && calNow.getTimeInMillis() > System.currentTimeMillis()))
        {
            calNow.set(Calendar.DAY_OF_MONTH, alarmDay);
        }
        else
        {
            // The month is advanced first so that getActualMaximum reflects the target month
            // before the day is clamped.
            calNow.add(Calendar.MONTH, 1);
            maxday = calNow.getActualMaximum(Calendar.DAY_OF_MONTH);
            calNow.set(Calendar.DAY_OF_MONTH, scanday > maxday?maxday:scanday);
        }

        return calNow.getTimeInMillis();
    }

    public static void registerLogShowAlarm(Context context)
    {
        Log.d("AppLogShowReceiver", "注册日志广播");
        Intent intent = new Intent(context, AppLogShowReceiver.class);
        AppUtils.cancelAlarm(context,
                LogShowScheduler.APP_ALARM_ACTION,
                intent);
        LogShowScheduler.registerAlarm(context,
                LogShowScheduler.APP_ALARM_ACTION,
                LogShowScheduler.computeNextAlarmTime(context),
                intent);
    }
}
