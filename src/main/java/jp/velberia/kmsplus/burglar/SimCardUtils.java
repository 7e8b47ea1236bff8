package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;

import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BurglarApi;

/**
 * SIM checks for the anti-theft protection. The SIM is known by its IMSI and its phone number,
 * as far as the system lets the app read them; both are stored when protection is switched on.
 */
public class SimCardUtils {

	private static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static boolean hasSimCard(Context context) {
		int state = getTelephony(context).getSimState();
		return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
	}

	public static boolean isSimReady(Context context) {
		return getTelephony(context).getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	private static String readImsi(Context context) {
		try {
			String imsi = getTelephony(context).getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			return "";
		}
	}

	private static String readPhoneNumber(Context context) {
		try {
			String number = getTelephony(context).getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * Stores the SIM now in the phone as the one the protection expects.
	 */
	public static void updateSimInfo(Context context) {
		BurglarPrefs.setImsi(context, readImsi(context));
		BurglarPrefs.setPhoneNumber(context, readPhoneNumber(context));
	}

	/**
	 * Run after boot: when protection is on and another SIM is in the phone, tells the safe phone
	 * by SMS (the portal in group A) and locks the screen, as the settings say.
	 */
	public static void handleSimChange(Context context) {
		if (!BurglarPrefs.isOpened(context) || !hasSimCard(context)) {
			return;
		}
		String imsi = readImsi(context);
		String number = readPhoneNumber(context);
		if (imsi.equals(BurglarPrefs.getImsi(context)) && number.equals(BurglarPrefs.getPhoneNumber(context))) {
			return;
		}
		Log.d("SimCardUtils", "sim changed");

		if (AppConfig.isEditionGroupA()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("device_id", jp.velberia.kmsplus.BurglarPrefs.getDeviceId(context));
			params.put("user_id", jp.velberia.kmsplus.BurglarPrefs.getUserId(context));
			params.put("imsi", imsi);
			params.put("phone_number", number);
			BurglarApi.saveSimInfo(context, params);
		} else if (BurglarPrefs.isSimChangeSmsNotification(context)
				&& !TextUtils.isEmpty(BurglarPrefs.getSafePhoneNumber(context))) {
			jp.velberia.kmsplus.anti.AppUtils.sendSms(context, BurglarPrefs.getSafePhoneNumber(context),
					context.getString(R.string.burglar_sim_changed_sms, number), "");
		}

		if (BurglarPrefs.isSimChangeLockScreen(context)) {
			// The new SIM is stored once the lock is lifted.
			Intent intent = new Intent(context, BurglarLockScreenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("update_sim", true);
			context.startActivity(intent);
		} else {
			updateSimInfo(context);
		}
	}
}
