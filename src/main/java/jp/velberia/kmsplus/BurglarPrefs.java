/*
 * Reads and writes account and messaging values in one private preferences file: a device ID, a
 * Firebase token, a user email and a user ID. Every getter returns an empty string when its key is
 * absent, and every setter commits synchronously, so the value is on disk when it returns. The
 * device ID key depends on the current edition, so the edition must be set before these calls, and
 * a value saved under one key is not seen under the other.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.content.SharedPreferences;

public class BurglarPrefs {
    public static String getDeviceId(Context context) {
        SharedPreferences shared = context.getSharedPreferences(
                "burglar_deviceInfo", Context.MODE_PRIVATE);

        // Edition 102 uses its own key, so its device ID is kept apart from the one used by every
        // other edition.
        return shared.getString(AppConfig.isEdition102() ?
                "burglar_deviceId_oem5kms" : "burglar_deviceId", "");
    }

    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences shared = context.getSharedPreferences(
                "burglar_deviceInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(AppConfig.isEdition102() ? "burglar_deviceId_oem5kms" : "burglar_deviceId", deviceId);
        editor.commit();
    }

    public static String getFirebaseToken(Context context) {
        SharedPreferences shared = context.getSharedPreferences(
                "burglar_deviceInfo", Context.MODE_PRIVATE);

        // The token key is the same for every edition.
        return shared.getString("firebase_token", "");
    }

    public static void setFirebaseToken(Context context, String deviceId) {
        SharedPreferences shared = context.getSharedPreferences(
                "burglar_deviceInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("firebase_token", deviceId);
        editor.commit();
    }

    public static String getUserEmail(Context context) {
        SharedPreferences shared = context.getSharedPreferences(
                "burglar_deviceInfo", Context.MODE_PRIVATE);

        return shared.getString("burglar_user_email", "");
    }

    public static void setUserEmail(Context context, String userEmail) {
        SharedPreferences shared = context.getSharedPreferences(
                "burglar_deviceInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("burglar_user_email", userEmail);
        editor.commit();
    }

    public static String getUserId(Context context) {
        SharedPreferences shared = context.getSharedPreferences(
                "burglar_deviceInfo", Context.MODE_PRIVATE);

        return shared.getString("burglar_userId", "");
    }

    public static void setUserId(Context context, String userId) {
        SharedPreferences shared = context.getSharedPreferences(
                "burglar_deviceInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("burglar_userId", userId);
        editor.commit();
    }

}
