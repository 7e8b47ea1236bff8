/*
 * Stores the traffic feature's settings and warning state through static accessors over
 * SharedPreferences, most in a file named traffic_defense and the last seen calendar month in a
 * separate file named traffic. Every method fetches the preferences again, and every getter
 * supplies a default for a key never written. shouldWarnTraffic combines the on/off switch, the
 * per-cycle and per-day sent flags and a one-hour backoff, and stamps the warning time whenever it
 * returns true. isNewMonth rewrites the stored month as a side effect, so only the first call
 * after a month change sees true.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/** 配置类，获得和存储流量保存配置值的封装类*/
public class TrafficDefenseConfig {

    public static void setBaseTraffic(Context context, long value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        sp.edit().putLong("base_traffic", value).apply();
    }
    public static long getBaseTraffic(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getLong("base_traffic", 0);
    }

    public static void setBaseTrafficUnit(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putInt("base_traffic_unit", value).apply();
    }
    public static int getBaseTrafficUnit(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getInt("base_traffic_unit", 1);
    }

    public static void setMonthCheckday(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putInt("month_checkday", value).apply();
    }
    public static int getMonthCheckday(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        // Defaults to 1; TrafficDatabase treats 0 as 1 and clamps a day beyond a month's length,
        // so values up to 31 work there.
        return sp.getInt("month_checkday", 1);
    }

    public static void setMonthTraffic(Context context, long value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putLong("month_traffic", value).apply();
    }
    public static long getMonthTraffic(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getLong("month_traffic", 800);
    }

    public static void setMonthTrafficUnit(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putInt("month_traffic_unit", value).apply();
    }
    public static int getMonthTrafficUnit(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getInt("month_traffic_unit", 1);
    }

    public static void setDayLimitTraffic(Context context, long value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putLong("day_limit_traffic", value).apply();
    }
    public static long getDayLimitTraffic(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getLong("day_limit_traffic", 100);
    }

    public static void setDayLimitTrafficUnit(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putInt("day_limit_traffic_unit", value).apply();
    }
    public static int getDayLimitTrafficUnit(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getInt("day_limit_traffic_unit", 1);
    }

    public static boolean isTrafficWarn(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getBoolean("traffic_warn", true);
    }
    public static void setTrafficWarn(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putBoolean("traffic_warn", value).apply();
    }

    public static Boolean isMonthWarnCb(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getBoolean("month_warn_cb", false);
    }
    public static void setMonthWarnCb(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putBoolean("month_warn_cb", value).apply();
    }

    public static void setMonthWarnCbTime(Context context, Long value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        // The boxed value is unboxed for putLong, so it must not be null; shouldWarnTraffic
        // compares this time with the start of the current cycle.
        sp.edit().putLong("month_warn_cb_time", value).apply();
    }

    public static boolean isDayWarnCb(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getBoolean("day_warn_cb", false);
    }
    public static void setDayWarnCb(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putBoolean("day_warn_cb", value).apply();
    }

    public static void setDayWarnCbTime(Context context, long value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        // shouldWarnTraffic compares this time's day of the year with today's to decide whether
        // the day flag still holds.
        sp.edit().putLong("day_warn_cb_time", value).apply();
    }
    public static long getDayWarnCbTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getLong("day_warn_cb_time", 0);
    }

    public static void setTrafficNotification(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        sp.edit().putBoolean("traffic_notification", value).apply();
    }
    public static boolean isTrafficNotification(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getBoolean("traffic_notification", true);
    }

    public static int getStoredMonth(Context context) {
        // Returns the zero-based Calendar.MONTH value last saved, or -1 if none;
        // TrafficDatabase.onUpgrade reads it to date old rows.
        SharedPreferences sharedPreferences = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("month", -1);
    }

    public static void saveCurrentMonth(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Calendar calendar = Calendar.getInstance();
        editor.putInt("month", calendar.get(Calendar.MONTH));
        editor.apply();
    }

    public static boolean isNewMonth(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Calendar calendar = Calendar.getInstance();
        // A first call finds -1, records the current month and returns false; later calls return
        // true once per month change, because the new month is written before returning.
        int storedMonth = sharedPreferences.getInt("month", -1);
        int currentMonth = calendar.get(Calendar.MONTH);
        if (storedMonth != currentMonth) {
            editor.putInt("month", currentMonth);
            editor.apply();
        }
        return storedMonth != -1 && currentMonth != storedMonth;
    }

    /**
     * 获取防护开启状态
     * @param context
     * @return
     */
    public static boolean isDefenseOpened(Context context) {
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        return sp.getBoolean("defense_opened", true);
    }

    public static boolean isCheckDayReached(Context context) {
        Calendar calendar = Calendar.getInstance();
       int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
       int set_day_of_month = getMonthCheckday(context);
       Log.d("TrafficDefenseConfig", String.format("current day is %s, target day is %s", day_of_month, set_day_of_month));
        // True once today's day of the month reaches the check day, e.g. check day 15 gives false
        // on the 10th and true on the 20th; a check day of 31 is never reached in a 30-day month.
        if (set_day_of_month <= day_of_month) {
            Log.d("TrafficDefenseConfig", "check day is coming");
            return true;
        }
        return false;
    }

    /**
     * @param type 1: month warning, 2: day warning
     */
    public static boolean shouldWarnTraffic(Context context, int type) {
        if (!isTrafficWarn(context))
            return false;
        SharedPreferences sp = context.getSharedPreferences("traffic_defense", Context.MODE_PRIVATE);
        // already_send tells whether a warning was already marked sent for this period, and
        // last_time is the last stamp used for the backoff below.
        boolean already_send = false;
        long last_time = 0;
        switch (type) {
            case 1:
                already_send = TrafficDefenseConfig.isMonthWarnCb(context);
                Log.d("TrafficDefenseConfig", "monthDB flag is " + already_send);
                last_time = sp.getLong("last_traffic_warn_time_month", 0);
                // A flag set before the current cycle began on the check day is cleared, so each
                // cycle can warn again. isNewMonth is not used here: the month rollover in
                // TrafficDefenseManager consumes it before this runs.
                Calendar cycleStart = Calendar.getInstance();
                // Before the check day is reached the cycle began in the previous month.
                if (!isCheckDayReached(context)) {
                    cycleStart.add(Calendar.MONTH, -1);
                }
                // Clamps the check day to the month's length and moves to midnight, so check day
                // 31 in a 30-day previous month gives the 30th at 00:00.
                cycleStart.set(Calendar.DAY_OF_MONTH, Math.min(getMonthCheckday(context), cycleStart.getActualMaximum(Calendar.DAY_OF_MONTH)));
                cycleStart.set(Calendar.HOUR_OF_DAY, 0);
                cycleStart.set(Calendar.MINUTE, 0);
                cycleStart.set(Calendar.SECOND, 0);
                cycleStart.set(Calendar.MILLISECOND, 0);
                // The default 0 is always before the cycle start, so a flag never stamped is
                // cleared; after clearing, the method goes on to the backoff check even if the
                // flag had been set.
                if (sp.getLong("month_warn_cb_time", 0) < cycleStart.getTimeInMillis()) {
                    TrafficDefenseConfig.setMonthWarnCb(context, false);
                }
                else if (already_send) {
                    return false;
                }
                break;
            case 2:
                long day_warn_cb_time = TrafficDefenseConfig.getDayWarnCbTime(context);
                already_send = TrafficDefenseConfig.isDayWarnCb(context);
                last_time = sp.getLong("last_traffic_warn_time_day", 0);
                Calendar calendar_now = Calendar.getInstance();
                Calendar calendar_cb = Calendar.getInstance();
                calendar_cb.setTimeInMillis(day_warn_cb_time);
                // A flag stamped on the same day of the year blocks the warning; otherwise it is
                // cleared. This method only clears the sent flags and never sets them.
                if (calendar_now.get(Calendar.DAY_OF_YEAR) == calendar_cb.get(Calendar.DAY_OF_YEAR)) {
                    if (already_send)
                        return false;
                } else
                    TrafficDefenseConfig.setDayWarnCb(context, false);
                break;
            default:
                // Any other type reads the month stamp, but the stamp written below goes to the
                // day key, since only type 1 writes the month key.
                last_time = sp.getLong("last_traffic_warn_time_month", 0);
                break;
        }
        // Allows a warning when none was ever stamped or more than one hour has passed, e.g. 30
        // minutes after the last warning returns false and 61 minutes returns true with a new
        // stamp.
        if (last_time == 0 || System.currentTimeMillis() - last_time > BACKOFF_TIME) {
            SharedPreferences.Editor editor = sp.edit();
            long time = System.currentTimeMillis();
            if (type == 1)
                editor.putLong("last_traffic_warn_time_month", time);
            else
                editor.putLong("last_traffic_warn_time_day", time);
            editor.apply();
        } else
            return false;
        return true;
    }

    /**
     * 60 * 60 * 1000 milliseconds, i.e. one hour.
     */
    private static final long BACKOFF_TIME = 60 * 60 * 1000;
}
