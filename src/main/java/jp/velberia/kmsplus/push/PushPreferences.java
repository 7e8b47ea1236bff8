package jp.velberia.kmsplus.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {

	private static SharedPreferences getPreferences(final Context context) {
		return context.getSharedPreferences("pre_gcm_push", Context.MODE_PRIVATE);
	}

	/**
	 * False until FCM hands over a token (FcmService.onNewToken); until then the daily poll
	 * fetches the notices.
	 */
	public static boolean isGcmPushAvailable(final Context context) {

		return getPreferences(context).getBoolean("gcm_push_available", false);
	}

	public static void setGcmPushAvailable(final Context context, final boolean available) {
		getPreferences(context).edit().putBoolean("gcm_push_available", available).apply();
	}
}
