package jp.velberia.kmsplus.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {

	private static SharedPreferences getPreferences(final Context context) {
		return context.getSharedPreferences("pre_gcm_push", Context.MODE_PRIVATE);
	}

	public static boolean isGcmPushAvailable(final Context context) {

		return getPreferences(context).getBoolean("gcm_push_available", true);
	}
}
