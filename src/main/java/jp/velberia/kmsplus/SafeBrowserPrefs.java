/*
 * Stores browser settings (a homepage address, a flag saying the homepage was changed, and a
 * shortcut flag) in one private SharedPreferences file. Each setter opens the file and commits one
 * key synchronously on the calling thread, and each getter reads with a fallback: false for both
 * flags and AppUtils.homeUrl for an unset homepage.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.content.SharedPreferences;

public class SafeBrowserPrefs {

	static final String PREF_NAME = "safe_browser_info";
	static final String KEY_HOMEPAGE = "safe_browser_homepage";
	static final String KEY_CHANGED_HOMEPAGE = "safe_browser_changed_homepage";
	static final String KEY_SHORTCUT = "safe_browser_shortcut";
	
	/**
	 * Writing the homepage leaves the changed flag untouched; callers set that flag separately
	 * through setHomepageChanged.
	 */
	public static void setHomepage(Context context, String url) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_HOMEPAGE, url);
		// commit blocks until the write is done and returns whether it succeeded; that result is
		// ignored here.
		editor.commit();
	}
	
	public static void setHomepageChanged(Context context, boolean isChanged) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_CHANGED_HOMEPAGE, isChanged);
		editor.commit();
	}
	
	public static boolean isHomepageChanged(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_CHANGED_HOMEPAGE, false);
	}
	
	public static void setShortcutEnabled(Context context, boolean isEnabled) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_SHORTCUT, isEnabled);
		editor.commit();
	}
	
	public static boolean isShortcutEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_SHORTCUT, false);
	}
	
	public static String getHomepage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getString(KEY_HOMEPAGE, AppUtils.homeUrl);
	}


	
}
