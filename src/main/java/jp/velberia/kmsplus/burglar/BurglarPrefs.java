/*
 * Static getters and setters for the burglar settings. Each value is stored in the private
 * "burglar_setting" SharedPreferences file under a fixed key. Every setter writes through
 * putStringPref or putBooleanPref, which commit synchronously, so the value is persisted when the
 * setter returns. Missing strings read as "", except the SIM inbox count and latest date, which
 * read as "-1". Missing booleans read as false, except SIM change SMS notification, which reads as
 * true.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class BurglarPrefs {
	/**
	 * Returns def when the key has never been stored.
	 */
	private static String getStringPref(Context context, String flag, String def) {
		SharedPreferences pref = context
				.getSharedPreferences("burglar_setting",
						Context.MODE_PRIVATE);
		return pref.getString(flag, def);
	}
	
	public static void setPhoneNumber(Context context, String string) {
		putStringPref(context, "current_phonenum", string);
	}
	
	public static void setOpened(Context context, boolean open) {
		putBooleanPref(context,"opened", open);
	}
	
	/**
	 * The SMS handler checks this before acting on any command; it is false until something
	 * enables it.
	 */
	public static boolean isOpened(Context context) {
		return getBooleanPref(context,"opened", false);
	}
	
	private static boolean getBooleanPref(Context context, String name, boolean def) {
		SharedPreferences pref = context
				.getSharedPreferences(
						"burglar_setting", Context.MODE_PRIVATE);
		return pref.getBoolean(name, def);
	}

	public static void setImsi(Context context, String string) {
		putStringPref(context, "imsi", string);
	}
	
	private static void putStringPref(Context context, String flag, String value) {
		SharedPreferences pref = context
				.getSharedPreferences("burglar_setting",
						Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(flag, value);
		// commit blocks until the write completes; its success result is discarded.
		editor.commit();
	}
	
	private static void putBooleanPref(Context context, String flag, boolean value) {
		SharedPreferences pref = context
				.getSharedPreferences("burglar_setting",
						Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(flag, value);
		editor.commit();
	}

	public static void setBurglarLockScreen(Context context, boolean isLock) {
		putBooleanPref(context, "burglar_lock_screen", isLock);
	}

	public static boolean isBurglarLockScreen(Context context) {
		return getBooleanPref(context, "burglar_lock_screen", false);
	}

	public static void setBurglarPassword(Context context,
			String password) {
		putStringPref(context, "burglar_password", password);
	}
	
	public static void setSimChangeLockScreen(Context context, boolean simLockScreen) {
		putBooleanPref(context, "sim_change_lock_screen", simLockScreen);
	}

	public static boolean isSimChangeLockScreen(Context context) {
		return getBooleanPref(context, "sim_change_lock_screen", false);
	}

	public static void setSafePhoneNumber(Context context, String number) {
		putStringPref(context, "safe_phonenum", number);
	}
	
	public static void setSimChangeSmsNotification(Context context, boolean notifySms) {
		putBooleanPref(context, "sim_change_sms_notification", notifySms);
	}

	public static boolean isSimChangeSmsNotification(Context context) {
		// Defaults to true, so notification is on unless it has been explicitly turned off.
		return getBooleanPref(context, "sim_change_sms_notification", true);
	}

	public static String getBurglarPassword(Context context) {
		// An empty result means no password is set; PasswordDialog then accepts any input.
		return getStringPref(context, "burglar_password", "");
	}

	public static void setSimInboxCount(Context context, String count) {
		putStringPref(context, "sim_inbox_count", count);
	}

	public static String getPhoneNumber(Context context) {
		return getStringPref(context, "current_phonenum", "");
	}

	public static void setSimInboxLatelyDate(Context context, String date) {
		putStringPref(context, "sim_inbox_lately_date", date);
	}

	public static String getImsi(Context context) {
		return getStringPref(context, "imsi", "");
	}

	public static void setUnlockPassword(Context context, String password) {
		putStringPref(context, "unlock_password", password);
	}
	
	public static String getSafePhoneNumber(Context context) {
		// The SMS handler compares this number with a sender only after both pass through the same
		// formatter.
		return getStringPref(context, "safe_phonenum", "");
	}

	public static String getSimInboxCount(Context context) {
		// "-1" marks that no count has been stored yet; the value is kept as text, so callers must
		// parse it themselves.
		return getStringPref(context, "sim_inbox_count", "-1");
	}

	public static String getSimInboxLatelyDate(Context context) {
		return getStringPref(context, "sim_inbox_lately_date", "-1");
	}

	public static String getUnlockPassword(Context context) {
		// Used by the SMS handler to check the Cancellation command, and as the text of the
		// password reminder SMS.
		return getStringPref(context, "unlock_password", "");
	}
}
