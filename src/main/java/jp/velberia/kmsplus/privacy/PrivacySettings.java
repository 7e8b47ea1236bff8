package jp.velberia.kmsplus.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;

/**
 * Wraps the "privacy_settings" SharedPreferences file for the privacy feature. Constructing it
 * seeds first-run defaults, and each put method writes one key and commits it synchronously.
 */
public class PrivacySettings {
    private SharedPreferences preferences = null;
    private Context context = null;

    public PrivacySettings(Context context) {
        this.context = context;
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        this.preferences = context.getSharedPreferences("privacy_settings", 0);
        setInitialValues();
    }

    /**
     * The "not_first" flag makes seeding happen once per preferences file. A later construction
     * sees true and keeps any values the user has changed. Each put commits on its own, so the
     * flag is written before the defaults that follow it.
     */
    private void setInitialValues() {
        boolean isFirst = getBoolean("not_first", false);
        if (!isFirst) {
            this.putBoolean("not_first", true);
            // The call-handling default is 3 (no action, per PrivacyCallHandler.applyCallMode) on
            // edition 107 and 0 (silence the ringer) on every other edition.
            if (AppConfig.isEdition107()) {
                this.putInt("calls_handle_method", 3);

            } else {
                this.putInt("calls_handle_method", 0);

            }
            // Seeded as 0; SmsReceiver treats 0 as neither ringing nor vibrating, because only 1
            // and 2 alert.
            this.putInt("sms_handle_method", 0);
            this.putBoolean("notification_bar_switch", true);
            // Default notification texts come from string resources, so they follow the device
            // locale at the time of first construction.
            this.putString("privacy_call_notify", context.getString(R.string.strPrivacySettingsPrivacyCallDefault));
            this.putString("privacy_sms_notify", context.getString(R.string.strPrivacySettingsPrivacySmsDefault));
            this.putBoolean("fake_space_switch", false);
            this.putString("fake_space_password", "");

        }
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * The result is a boxed Boolean autoboxed from the primitive read, so callers can unbox it
     * directly.
     */
    public Boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * commit() writes synchronously on the calling thread and returns a success flag, which is
     * ignored here.
     */
    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
