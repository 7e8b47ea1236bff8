/*
 * Stores the app's settings, trial clock, licence flags and one-time markers in private
 * SharedPreferences, and formats some of them for display. Callers get the one shared object
 * through getInstance and then use typed getters and setters. These go through private helpers
 * that open the "phone_safe" store and write with commit, so each write finishes before the setter
 * returns. The review flags and the agreement flag live in separate stores ("app_review",
 * "DataSave"). Some getters also write: getTryDays, getInstallDays, tryLocationUpdate and the
 * consume methods each record state the first time they run.
 */
package jp.velberia.kmsplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.anti.AntiLog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds no cached values: every getter reads the store again, so a value written by any setter is
 * seen by the next read.
 */
public class AppPreferences {

    /**
     * Created lazily by getInstance and then kept for the life of the process, together with the
     * Context it was built with.
     */
    private static AppPreferences instance;
    /**
     * Context of the first getInstance caller, used by every later preference read and write.
     */
    private Context context;

    // define app internal data
    private final String APP_PREF_DATA = "phone_safe";

    /**
     * 是否为第一次启动
     */
    public boolean consumeAppFirstRun() {
        // Reads the stored flag, which defaults to true, and sets it to false. The first call on a
        // fresh store returns true and later calls return false; the other consume methods follow
        // the same read-then-flip pattern.
        boolean first = getPrefBoolean("app_first_run", true);
        if (first) {
            putPrefBoolean("app_first_run", false);
        }
        return first;
    }

    /*
        是否为2月bug 第一次启动
            true ： 是
     */
    public boolean consumeFirstRunForTwoMonthBug() {
        boolean first = getPrefBoolean("firstRunForTwoMonthBug", true);
        if (first) {
            putPrefBoolean("firstRunForTwoMonthBug", false);
        }
        return first;
    }

    /*
    判断 OEM 3.1 第一次启动
     */
    public boolean consumeOem31FirstStart() {
        boolean flg = getPrefBoolean("oem12_3.1_first_start", true);
        if (flg) {
            putPrefBoolean("oem12_3.1_first_start", false);
        }
        return flg;
    }

    /*
    判断 OEM 3.3 第一次启动
     */
    public boolean consumeOem33FirstStart() {
        boolean flg = getPrefBoolean("oem12_3.3_first_start", true);
        if (flg) {
            putPrefBoolean("oem12_3.3_first_start", false);
        }
        return flg;
    }

    /**
     * 判断防骗开关是否打开
     */
    public boolean isPhishingSwitchOn() {
        return getPrefBoolean("phishingSwitch", false);
    }

    /**
     * 是否同意
     */
    public boolean isAgreed() {
        // Reads a different store ("DataSave") with a default of true, so an install that never
        // wrote the key counts as agreed. No method in this class writes that key.
        return context.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getBoolean("agree", true);
    }

    /**
     * 上次轮询的时间
     */
    public String getLastPollTime(){
        // An empty string means no poll time was ever saved.
        return getPrefString("last_poll_time", "");
    }

    public boolean isReviewAlready() {
        // Review state sits in its own "app_review" store, read here and written by
        // setReviewAlready and setReviewTimestamp.
        return context.getSharedPreferences("app_review", Context.MODE_PRIVATE).getBoolean("review_already", false);
    }

    public String getReviewTimestamp() {
        return context.getSharedPreferences("app_review", Context.MODE_PRIVATE).getString("review_timestamp", "");
    }

    public long getUpdateTime() {
        // The key has to match the one setUpdateTime writes, spelling included, or the saved time
        // is never found.
        return getPrefLong("save_update_tiem", 0);
    }

    public long getSavedVersionCode() {
        return getPrefLong("save_version_code", 0);
    }

    public int getScheduleScanDate() {
        // Stored as a long by setScheduleScanDate and narrowed here. Reading it with getPrefInt
        // would throw ClassCastException, because the stored type must match the getter. The
        // default of 1 is the first day; getWeekdayName treats it as 1-based.
        return (int) getPrefLong("schedule_scan_date", 1);
    }

    public int getScheduleScanMode() {
        // Stored as a long and narrowed like the scan date; the default of 2 picks the third entry
        // of the mode array in getScanModeName.
        return (int) getPrefLong("schedule_scan_mode", 2);
    }

    public boolean isSerialExpired() {
        return getPrefBoolean("serial_expire", false);
    }

    public long getScheduleScanTime() {
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute matter, since setScheduleScanTime stores values built the same way.
        // The default is 12:00, so with no saved time the text reads as noon.
        calendar.set(0, 0, 0, 12, 00);
        return getPrefLong("schedule_scan_time", calendar.getTime().getTime());
    }

    public boolean isStartupFlag() {
        return getPrefBoolean("startup_flag", false);
    }

    public int getTryDays() {
        // Calling this starts the trial if no start time is stored, so the first call has a
        // lasting side effect.
        long firstDay = getTryFirstDay();
        long currentTime = System.currentTimeMillis();
        if (0L == firstDay) {
            setTryFirstDay(currentTime);
            return 1;
        } else if (currentTime < firstDay) {
            return 1;
        }
        // Whole days elapsed plus one. Example: started 36 hours ago gives 129,600,000 ms /
        // 86,400,000 = 1, plus 1 = day 2.
        return (int) ((currentTime - firstDay) / (1000L * 60L * 60L * 24L)) + 1;
    }

    public long getTryFirstDay() {
        return getPrefLong("try_first_day", 0);
    }

    public int getAppVersionCode() {
        // Looks up this app's own package with flags 0; the version code is read from the returned
        // PackageInfo.
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            // -1 is returned when the package lookup failed, so callers can tell it apart from any
            // real version code.
            return -1;
        }
        return info.versionCode;

    }

    public String getAppVersionName() {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            return "";
        }
        return info.versionName;
    }

    public String getTodayDateString() {
        Calendar calendar = Calendar.getInstance();
        // Medium-length date in the device's default locale, so the text changes with the language
        // setting.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return df.format(calendar.getTime());
    }

    public boolean isLitCity() {
        return getPrefBoolean("litcity", false);
    }

    public boolean isAuthorized() {
        boolean ret = true;
        // Editions numbered 300 or above are always authorised; below that, the result is the
        // stored auth_code_state flag.
        if (AppConfig.edition >= 300) {
            ret = true;
        } else if (!isAuthCodeState()) {
            ret = false;
        }
        return ret;
    }

    public File getCacheFile(final String name) {
        // Builds the path by joining the external cache directory and the name with "/". The file
        // itself is not created.
        File cacheFile = context.getExternalCacheDir();
        return new File(cacheFile.getPath() + "/" + name);
    }

    public String getWeekdayName(Context context){
        long lastDayIdx = getScheduleScanDate();
        Resources res = context.getResources();
        // The stored date is 1-based, so 1 maps to index 0 of the weekday array. The context
        // argument supplies the resources, not the stored one.
        String saveringWeekDay = res.getStringArray(R.array.weekday)[(int) lastDayIdx - 1];
        return saveringWeekDay;
    }

    public String getScanModeName(Context context, int mode){
        Resources res = context.getResources();
        // The mode is used directly as a 0-based index into the schedule_scan_mode array.
        String scanModeName = res.getStringArray(R.array.schedule_scan_mode)[mode];
        return scanModeName;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private AppPreferences(Context context) {
        this.context = context;
    }

    /**
     * Each helper opens the named store on every call instead of keeping a handle, and returns the
     * default when the key is missing.
     */
    private int getPrefInt(String key, int defaultValue) {
        return context.getSharedPreferences(APP_PREF_DATA, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    private long getPrefLong(String key, long defaultValue) {
        return context.getSharedPreferences(APP_PREF_DATA, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    private String getPrefString(String key, String defaultValue) {
        return context.getSharedPreferences(APP_PREF_DATA, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    private boolean getPrefBoolean(String key, boolean defaultValue) {
        return context.getSharedPreferences(APP_PREF_DATA, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static int getConfigVersion() {
        // A fixed constant, not read from the store.
        return 14;
    }

    public static AppPreferences getInstance(Context context) {
        // Later calls return the existing object and ignore the context they pass in.
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    private void putPrefInt(String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(APP_PREF_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        // commit writes synchronously on the calling thread; its boolean result is not checked by
        // any of the put helpers.
        editor.commit();
    }

    private void putPrefLong(String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(APP_PREF_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private void putPrefString(String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(APP_PREF_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void putPrefBoolean(String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(APP_PREF_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setSavedVersionCode(int version) {
        // The int is widened and stored as a long, matching getSavedVersionCode.
        putPrefLong("save_version_code", version);
    }

    public void setAppLogShowTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Stores a time-of-day value in the same way as setScheduleScanTime; getAppLogShowTimeText
        // formats it back as hour and minute.
        calendar.set(0, 0, 0, hour, minute);
        putPrefLong("app_log_show_time", calendar.getTime().getTime());
    }

    public void setUpdateTime(long time) {
        putPrefLong("save_update_tiem", time);
    }

    /**
     * The cloud-protection switch of the settings screen; on until the user turns it off.
     */
    public boolean isEnabled() {
        return getPrefBoolean("add_cloud_safe", true);
    }

    /**
     * The caller's argument is used only when no value has been saved yet.
     */
    public boolean getUpgradeApplock(boolean fromLocal) {
        return getPrefBoolean("upgrade_applock", fromLocal);
    }

    public void setAppLogShowDay(int day) {
        putPrefLong("app_log_show_day", day);
    }

    public void setScheduleScanTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(0, 0, 0, hour, minute);
        putPrefLong("schedule_scan_time", calendar.getTime().getTime());
    }

    public void setCleanedSpace(long space) {
        putPrefLong("cleaned_space", space);
    }

    public void setAuthCode(String authCode) {
        putPrefString("auth_code", authCode);
    }

    public boolean isAppInstallDefense() {
        return getPrefBoolean("app_install_defense", true);
    }

    public boolean getUpgradePrivacy(boolean fromLocal) {
        return getPrefBoolean("upgrade_privacy", fromLocal);
    }

    public void setDangerAppDetectCount(int count) {
        // Stored as a long; getDangerAppDetectCount reads it back with getPrefLong.
        putPrefLong("danger_app_detect_count", count);
    }

    public void setInvaderTime(long time) {
        putPrefLong("invader_time", time);
    }

    public void setInvaderPkg(String pkg) {
        putPrefString("invader_pkg", pkg);
    }

    public void setAppLogOpen(boolean open) {
        putPrefBoolean("app_log_open", open);
    }

    public boolean isAppLogOpen() {
        return getPrefBoolean("app_log_open", true);
    }

    public void setInvaderPwdError(int pwdError) {
        // The only value saved with putPrefInt, so it must be read with getPrefInt, as
        // getInvaderPwdError does.
        putPrefInt("invader_pwd_error", pwdError);
    }

    public void setOnlineAuthTime(long time) {
        putPrefLong("online_auth_time", time);
    }

    public void setLastPollTime(String lastPollTime){
        putPrefString("last_poll_time", lastPollTime);
    }

    public void setAddCloudSafe(boolean add) {
        putPrefBoolean("add_cloud_safe", add);
    }

    public boolean isAutoUpdateApp() {
        return getPrefBoolean("auto_update_app", true);
    }

    public void setInvaderTimes(int times) {
        putPrefLong("invader_times", times);
    }

    public void setTryFirstDay(long time) {
        putPrefLong("try_first_day", time);
    }

    public void setReviewTimestamp(String timestamp) {
        // Writes to the "app_review" store directly, since the put helpers only reach
        // "phone_safe".
        SharedPreferences sp = context.getSharedPreferences("app_review", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("review_timestamp", timestamp);
        editor.commit();
    }

    public void setAppInstallDefense(boolean install) {
        putPrefBoolean("app_install_defense", install);
    }

    public boolean isLegacyMode() {
        // Returns false whatever is stored; no preference is read.
        return false;
    }

    public void setScheduleScanDate(int date) {
        putPrefLong("schedule_scan_date", date);
    }

    public void setAutoUpdateApp(boolean value) {
        putPrefBoolean("auto_update_app", value);
    }

    public boolean isBrowserPhishingCheck() {
        return getPrefBoolean("browser_phishing_check", false);
    }

    public void setScheduleScanMode(int mode) {
        putPrefLong("schedule_scan_mode", mode);
    }

    public boolean isAutoUpdateVirusLib() {
        return getPrefBoolean("auto_update_virus_lib", false);
    }

    public void setAutoUpdateVirusLib(boolean auto) {
        putPrefBoolean("auto_update_virus_lib", auto);
    }

    public boolean isDeepScan() {
        return getPrefBoolean("deep_scan", false);
    }

    public void setBrowserPhishingCheck(boolean inc) {
        putPrefBoolean("browser_phishing_check", inc);
    }

    public boolean consumeDelShortCut() {
        // Reverses the consume pattern: defaults to false and is set to true, so the first call
        // returns false and later calls return true.
        boolean del = getPrefBoolean("del_short_cut", false);
        if (!del) {
            putPrefBoolean("del_short_cut", true);
        }
        return del;
    }

    public void setDeepScan(boolean deep) {
        putPrefBoolean("deep_scan", deep);
    }

    public boolean tryLocationUpdate() {
        // Returns true and records the current time unless the last recorded time is within 30
        // seconds.
        long lastTime = getPrefLong("last_location_time", 0);
        if (0 == lastTime) {
            AntiLog.log("lastTime =0 ,save");
        } else if (Math.abs(lastTime - System.currentTimeMillis()) < 30000) {
            // 时间差如果相隔 30 秒内直接返回
            AntiLog.log("< 30000 ,lastTime" + lastTime + ",currentTimeMillis" + System.currentTimeMillis());
            return false;
        } else {
            AntiLog.log(">30000,置为0");
        }
        // Both the first-ever call and calls after the 30-second window reach here and store the
        // new time.
        putPrefLong("last_location_time", System.currentTimeMillis());
        return true;
    }

    public boolean isInvaderSwitchOn() {
        return getPrefBoolean("invader_switch", true);
    }

    public void setInvaderSwitch(boolean open) {
        putPrefBoolean("invader_switch", open);
    }

    public boolean isOnlineAuthExpired() {
        // A missing time (0) counts as expired, so online authorisation must be recorded once
        // before this can return false.
        long onlineAuthTime = getPrefLong("online_auth_time", 0);
        if (0 == onlineAuthTime) {
            return true;
        }else if (isOlderThanTenDays(onlineAuthTime)){
            return true;
        }
        return false;
    }

    private boolean isOlderThanTenDays(long lastTime) {
        long diff = System.currentTimeMillis() - lastTime;
        // 1000·60·60·24·10 = 864,000,000, which still fits in an int. A future lastTime gives a
        // negative difference and is not treated as expired.
        if (diff >= 1000 * 60 * 60 * 24 * 10) {
            return true;
        }
        return false;
    }

    public void setLitCity(boolean lit) {
        putPrefBoolean("litcity", lit);
    }

    public boolean isAuthCodeState() {
        return getPrefBoolean("auth_code_state", false);
    }

    public void setNosnPremium(boolean premium) {
        putPrefBoolean("nosn_premmium", premium);
    }

    public boolean isNosnPremium() {
        return getPrefBoolean("nosn_premmium", false);
    }

    public boolean isPopupNotification() {
        return getPrefBoolean("popup_notification", true);
    }

    public void setAuthCodeState(boolean auth) {
        putPrefBoolean("auth_code_state", auth);
    }

    public boolean consumeShowUnlockDlg() {
        // Same read-then-flip pattern as consumeAppFirstRun: true on the first call, false after.
        boolean show = getPrefBoolean("showUnlockDlg", true);
        if (show) {
            putPrefBoolean("showUnlockDlg", false);
        }
        return show;
    }

    public void setPhishingSwitch(boolean open) {
        putPrefBoolean("phishingSwitch", open);
    }

    public boolean isWithinFirstTwoWeeks() {
        // Uses the literal 14, not getTrialPeriodDays, so changing one does not change the other.
        // Because getTryDays may write, this check can also start the trial clock.
        int days = getTryDays();
        if (days <= 14) {
            return true;
        }
        return false;
    }

    /**
     * Length of the trial in days, the limit isWithinFirstTwoWeeks checks.
     */
    public static int getTrialPeriodDays() {
        return 14;
    }

    /**
     * The DNS proxy stops when the user has neither a premium flag nor a serial and the trial has
     * ended.
     */
    public boolean shouldStopDnsProxy() {
        // The terms are checked left to right and stop early. The trial-day check, which can
        // record the trial start, runs only for a non-premium user with an empty auth code.
        return !isNosnPremium() && getAuthCode().isEmpty() && !isWithinFirstTwoWeeks();
    }

    public void setPopupNotification(boolean open) {

        putPrefBoolean("popup_notification", open);
    }

    public boolean isUserExpImprove() {
        return getPrefBoolean("user_exp_improve", true);
    }

    @SuppressLint("SimpleDateFormat")
    public String getScheduleScanTimeText() {
        long scheduleScanTime = getScheduleScanTime();

        // "a hh:mm" gives the AM/PM marker first, then a 12-hour clock. Example: a saved 13:05
        // shows as "PM 01:05" in an English locale.
        SimpleDateFormat sdf = new SimpleDateFormat("a");
        sdf.applyPattern("a hh:mm");

        Date date = new Date(scheduleScanTime);
        return sdf.format(date);
    }

    public void setReviewAlready(boolean value) {
        SharedPreferences sp = context.getSharedPreferences("app_review", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("review_already", value);
        editor.commit();
    }

    public String getAppLogShowTimeText() {
        long scheduleScanTime = getAppLogShowTime();

        SimpleDateFormat sdf = new SimpleDateFormat("a");
        sdf.applyPattern("a hh:mm");

        Date date = new Date(scheduleScanTime);
        return sdf.format(date);
    }

    public void setScreen(boolean on) {
        putPrefBoolean("scrren", on);
    }

    public long getAppLogShowDay() {
        // Defaults to 1 when setAppLogShowDay was never called.
        return getPrefLong("app_log_show_day", 1);
    }

    public void setSerialExpire(boolean value) {
        putPrefBoolean("serial_expire", value);
    }

    public long getAppLogShowTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = 12;
        int minute = 00;
        // Default of 12:00, built the same way as in getScheduleScanTime.
        calendar.set(0, 0, 0, hour, minute);
        return getPrefLong("app_log_show_time", calendar.getTime().getTime());
    }

    public void setStartupFlag(boolean value) {
        putPrefBoolean("startup_flag", value);
    }

    public String getAuthCode() {
        return getPrefString("auth_code", "");
    }

    public void setUpgradeApplock(boolean inc) {
        putPrefBoolean("upgrade_applock", inc);
    }

    public long getCleanedSpace() {
        return getPrefLong("cleaned_space", 0);
    }

    public void setUpgradePrivacy(boolean inc) {
        putPrefBoolean("upgrade_privacy", inc);
    }

/**
 * Returns 0 until setDangerAppDetectCount has stored a value.
 */
public long getDangerAppDetectCount() {
    return getPrefLong("danger_app_detect_count", 0);
}

    public void setUserExpImprove(boolean inc) {
        putPrefBoolean("user_exp_improve", inc);
    }

    public int getInstallDays() {
        // Works the same way as getTryDays but keeps its own start key, which is recorded on the
        // first call.
        long firstDay = getPrefLong("install_day", 0);
        long currentTime = System.currentTimeMillis();
        if (0L == firstDay) {
            putPrefLong("install_day", System.currentTimeMillis());
            return 1;
        } else if (currentTime < firstDay) {
            return 1;
        }
        return (int) ((currentTime - firstDay) / (1000L * 60L * 60L * 24L)) + 1;
    }

    public String getInvaderPkg() {
        return getPrefString("invader_pkg", "");
    }

    public int getInvaderPwdError() {
        // With no saved value the count is 3.
        return getPrefInt("invader_pwd_error", 3);
    }

    public long getInvaderTime() {
        // Unlike the other getters, the fallback is the current time, so with no saved value each
        // call returns a new timestamp.
        return getPrefLong("invader_time", System.currentTimeMillis());
    }

    public long getInvaderTimes() {
        // With no saved value the count is 1, not 0.
        return getPrefLong("invader_times", 1);
    }


}
