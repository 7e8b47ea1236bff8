/*
 * Stores the blue light cut settings in the private "bluelightcut_info" preferences file: whether
 * the schedule is on, the color mode the schedule applies, the daily start and finish times, the
 * mode and alpha in force right now, and a switcher flag. Every setter writes with commit(), so
 * the value is on disk before the call returns and can be read at once by the alarm receiver or
 * the service. Start and finish are stored as millisecond timestamps. Only their hour and minute
 * are read back, by formatTime here and by the alarm and time picker code.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * All members are static and open the preferences file on each call, so callers pass any Context
 * and hold no state of their own.
 */
public class BlueLightCutPrefs {
    public static void setScheduleEnabled(Context context, boolean on) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        SharedPreferences.Editor edit  = preferences.edit();
        edit.putBoolean("bluelightcut_schedule", on);
        edit.commit();
    }

    /**
     * Defaults to false, so the receiver ignores alarms until the switch on the schedule screen
     * has been turned on once.
     */
    public static boolean isScheduleEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        return preferences.getBoolean("bluelightcut_schedule", false);
    }

    public static void setScheduleMode(Context context, String mode) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        SharedPreferences.Editor edit  = preferences.edit();
        edit.putString("bluelightcut_schedule_mode", mode);
        edit.commit();
    }

    /**
     * An empty string means no mode was picked. The receiver then applies "NightTimeMode", and the
     * schedule screen shows the night label.
     */
    public static String getScheduleMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        return preferences.getString("bluelightcut_schedule_mode", "");
    }

    /**
     * Formats in the default time zone with a 24-hour pattern. For example, a stored time of 22:05
     * prints as "22:05", whatever its date part. A new SimpleDateFormat is built on each call.
     */
    public static String formatTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(new Date(timestamp));
    }

    /**
     * cal.set(0, 0, 0, hour, min) puts in a placeholder date and leaves seconds and milliseconds
     * as they were at the current time. This does no harm, because formatTime prints only HH:mm
     * and BlueLightCutManager clears seconds before scheduling.
     */
    public static void saveStartTime(Context context, int hour, int min) {
        Calendar cal = Calendar.getInstance();
        cal.set(0, 0, 0, hour, min);
        long start = cal.getTime().getTime();
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        SharedPreferences.Editor edit  = preferences.edit();
        edit.putLong("bluelightcut_schedule_start_date", start);
        edit.commit();
    }

    /**
     * When nothing is stored, the default is built the same way as a saved value, which gives a
     * start of 01:00.
     */
    public static long getStartTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(0, 0, 0, 1, 0);
        long start = calendar.getTime().getTime();
        return preferences.getLong("bluelightcut_schedule_start_date", start);
    }

    public static void saveFinishTime(Context context, int hour, int min) {
        Calendar cal = Calendar.getInstance();
        cal.set(0, 0, 0, hour, min);
        long finish = cal.getTime().getTime();
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        SharedPreferences.Editor edit  = preferences.edit();
        edit.putLong("bluelightcut_schedule_finish_date", finish);
        edit.commit();
    }

    /**
     * When nothing is stored, the default is built the same way, which gives a finish of 13:00.
     */
    public static long getFinishTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(0, 0, 0, 13, 0);
        long finish = calendar.getTime().getTime();
        return preferences.getLong("bluelightcut_schedule_finish_date", finish);
    }

    public static void setSwitcher(Context context, boolean on) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        SharedPreferences.Editor edit  = preferences.edit();
        edit.putBoolean("bluelightcut_swithcer", on);
        edit.commit();
    }

    /**
     * The key is read exactly as setSwitcher writes it, and is false until set.
     */
    public static boolean isSwitcherOn(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        return preferences.getBoolean("bluelightcut_swithcer", false);
    }

    public static void setMode(Context context, String mode) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        SharedPreferences.Editor edit  = preferences.edit();
        edit.putString("bluelightcut_mode", mode);
        edit.commit();
    }

    public static String getMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        return preferences.getString("bluelightcut_mode", "");
    }

    public static void setAlpha(Context context, float alpha) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        SharedPreferences.Editor edit  = preferences.edit();
        edit.putFloat("bluelightcut_alpha", alpha);
        edit.commit();
    }

    /**
     * Returns -1f when nothing is stored. This is the same value the receiver writes when the
     * scheduled period ends.
     */
    public static float getAlpha(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bluelightcut_info", 0);
        return preferences.getFloat("bluelightcut_alpha", -1f);
    }
}
