/*
 * Stores the phone-block settings as key/value pairs in the private SharedPreferences file
 * "block", behind a single shared instance. Each setting has a setter and a getter. The setter
 * opens an editor, writes one or two keys and calls commit. The getter reads the key with a
 * hard-coded default, so an unset key reads as that default rather than failing. Settings tied to
 * a number slot append phoneNum to the key name, and the night do-not-disturb times are split into
 * separate hour and minute keys. Two helpers turn stored integers into display strings from app
 * resources.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;

public class BlockPreferences {
    private Context context;
    /**
     * Created on the first getInstance call and then shared by every caller, together with the
     * Context it holds.
     */
    private static BlockPreferences instance;

    private BlockPreferences(Context context) {
        this.context = context;
    }

    /**
     * Only the Context from the first call is kept; the arguments of later calls are ignored.
     * There is no locking, so two threads making the first call at the same moment could each
     * build an instance.
     */
    public static BlockPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new BlockPreferences(context);
        }
        return instance;
    }

    /**
     * Indexes the phone_block_mode resource array directly, so mode must be between 0 and the
     * array length minus one; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String getBlockModeName(Context context, int mode) {
        String[] modes = context.getResources().getStringArray(R.array.phone_block_mode);
        return modes[mode];
    }

    /**
     * The key is the prefix plus the number, so phoneNum 2 writes "custom_block_black2". The
     * matching reader, isCustomBlackEnabled, defaults to true when the key is absent. commit
     * writes synchronously, and its success result is not checked.
     */
    public void setCustomBlackEnabled(int phoneNum , boolean isCustomBlack) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("custom_block_black"+phoneNum, isCustomBlack);
        editor.commit();
    }

    /**
     * Hour and minute go under two keys in one commit, so they are saved together.
     * getNightDndEndTime reads them back with the defaults 7 and 0.
     */
    public void setNightDndEndTime(TimeOfDay t) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putInt("night_dnd_et_h", t.hour);
        editor.putInt("night_dnd_et_m", t.minute);
        editor.commit();
    }

    public void setDuration30SecEnabled(boolean duration30Sec) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("duration_30_sec", duration30Sec);
        editor.commit();
    }

    public boolean isDuration30SecEnabled() {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("duration_30_sec", false);
    }

    /**
     * Defaults to true, so a slot that was never set counts as enabled.
     */
    public boolean isCustomBlackEnabled(int phoneNum) {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("custom_block_black"+phoneNum, true);
    }

    public void setCustomContactCallEnabled(int phoneNum,boolean isCustomContactCall) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("custom_block_contact_call"+phoneNum, isCustomContactCall);
        editor.commit();
    }

    public void setNightDndStartTime(TimeOfDay t) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putInt("night_dnd_st_h", t.hour);
        editor.putInt("night_dnd_st_m", t.minute);
        editor.commit();
    }

    public void setDuration3SecEnabled(boolean duration3Sec) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("duration_3_sec", duration3Sec);
        editor.commit();
    }

    public boolean isDuration3SecEnabled() {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("duration_3_sec", false);
    }

    /**
     * Unlike the black, white and unknown-call flags, the contact call and contact SMS flags
     * default to false.
     */
    public boolean isCustomContactCallEnabled(int phoneNum){
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("custom_block_contact_call"+phoneNum, false);
    }

    public void setCustomContactSmsEnabled(int phoneNum,boolean enable) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("custom_block_contact_sms"+phoneNum, enable);
        editor.commit();
    }

    public void setBlockOpened(boolean opened) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("block_opened", opened);
        editor.commit();
    }

    /**
     * Defaults to true, so blocking counts as on until setBlockOpened(false) is written.
     * scanCallLog in PhoneBlockCallManager returns early when this is false.
     */
    public boolean isBlockOpened() {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("block_opened", true);
    }

    public boolean isCustomContactSmsEnabled(int phoneNum) {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("custom_block_contact_sms"+phoneNum, false);
    }
    
    public void setCustomUnknownCallEnabled(int phoneNum,boolean isCustomUnKnownCall) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("custom_block_unknown_call"+phoneNum, isCustomUnKnownCall);
        editor.commit();
    }
    public void setKeywordBlockEnabled(boolean enabled) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("keyword_block", enabled);
        editor.commit();
    }

    public boolean isKeywordBlockEnabled() {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("keyword_block", false);
    }

    public boolean isCustomUnknownCallEnabled(int phoneNum) {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("custom_block_unknown_call"+phoneNum, true);
    }

    public void setCustomUnknownSmsEnabled(int phoneNum,boolean isCustomUnKnownSms) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("custom_block_unknown_sms"+phoneNum, isCustomUnKnownSms);
        editor.commit();
    }

    public void setNightDndEnabled(boolean isNightDnd) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("nightdnd", isNightDnd);
        editor.commit();
    }
    public boolean isNightDndEnabled() {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("nightdnd", false);
    }

    public boolean isCustomUnknownSmsEnabled(int phoneNum) {
    	// The default is not fixed: when the key is absent this returns
    	// AppConfig.isNonStandardEdition(), so the unset value can differ between editions.
    	return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("custom_block_unknown_sms"+phoneNum, AppConfig.isNonStandardEdition());
    }

    public void setCustomWhiteEnabled(int phoneNum,boolean isCustomWhite) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("custom_block_white"+phoneNum, isCustomWhite);
        editor.commit();
    }

    public void setBlockNotificationEnabled(boolean enabled) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putBoolean("block_notification", enabled);
        editor.commit();
    }

    /**
     * Defaults to true. Both scanCallLog and notifyBlocked check it before posting a notification.
     */
    public boolean isBlockNotificationEnabled() {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("block_notification", true);
    }

    public boolean isCustomWhiteEnabled(int phoneNum) {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getBoolean("custom_block_white"+phoneNum, true);
    }

    /**
     * Returns 1 when nothing has been stored. getHistorySaveTimeName maps the values 0, 1 and 2 to
     * resource entries.
     */
    public int getHistorySaveTime() {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getInt("history_save_time", 1);
    }

    /**
     * Uses the per-number key "blockmode"+phoneNum with a default of 0. getBlockModeLabel gives
     * the display text for the values 0 to 4.
     */
    public int getBlockMode(int phoneNum) {
        return this.context.getSharedPreferences("block", Context.MODE_PRIVATE).getInt("blockmode"+phoneNum, 0);
    }

    /**
     * Only the stored values 0, 1 and 2 pick an entry of phone_block_history_save_time; any other
     * value leaves the empty string. With nothing stored, the default 1 gives the second entry.
     */
    public String getHistorySaveTimeName() {
        String []historySaveTimes = this.context.getResources().getStringArray(R.array.phone_block_history_save_time);
        String historyLevel = "";
        switch(getHistorySaveTime()) {
            case 0:
                historyLevel = historySaveTimes[0];
                break;
            case 1:
                historyLevel = historySaveTimes[1];
                break;
            case 2:
                historyLevel = historySaveTimes[2];
                break;
        }
        return historyLevel;
    }

    public void setHistorySaveTime(int type) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putInt("history_save_time", type);
        editor.commit();
    }

    public void setBlockMode(int phoneNum,int mode) {
        Editor editor = this.context.getSharedPreferences("block", Context.MODE_PRIVATE).edit();
        editor.putInt("blockmode"+phoneNum, mode);
        editor.commit();
    }

    /**
     * Maps 0 to 4 to the black, white, do-not-disturb, reject and custom mode strings. Any other
     * mode returns the empty string instead of throwing, which differs from getBlockModeName.
     */
    public String getBlockModeLabel(int mode) {
        String label = "";
        switch(mode) {
            case 0:
                label = this.context.getString(R.string.phone_block_black_mode);
                break;
            case 1:
                label = this.context.getString(R.string.phone_block_white_mode);
                break;
            case 2:
                label = this.context.getString(R.string.phone_block_dnd_mode);
                break;
            case 3:
                label = this.context.getString(R.string.phone_block_reject_mode);
                break;
            case 4:
                label = this.context.getString(R.string.phone_block_custom_mode);
                break;
        }
        return label;
    }

    /**
     * Builds a new TimeOfDay on each call. With no saved end time the result is 7:00.
     */
    public TimeOfDay getNightDndEndTime() {
        final SharedPreferences prefs = this.context.getSharedPreferences("block", Context.MODE_PRIVATE);
        TimeOfDay t = new TimeOfDay();
        t.hour = prefs.getInt("night_dnd_et_h", 7);
        t.minute = prefs.getInt("night_dnd_et_m", 0);
        return t;
    }

    /**
     * With no saved start time the result is 23:00, so the default pair is a 23:00 start and a
     * 7:00 end.
     */
    public TimeOfDay getNightDndStartTime() {
        final SharedPreferences prefs = this.context.getSharedPreferences("block", Context.MODE_PRIVATE);
        TimeOfDay t = new TimeOfDay();
        t.hour = prefs.getInt("night_dnd_st_h", 23);
        t.minute = prefs.getInt("night_dnd_st_m", 0);
        return t;
    }
}
