/*
 * Stores a single device ID in its own private preferences file and returns an empty string before
 * one is saved.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceInfoStore {
    public static String getDeviceId(Context context) {
        SharedPreferences shared = context.getSharedPreferences(
                "deviceInfo", Context.MODE_PRIVATE);

        return shared.getString("deviceId", "");
    }

    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences shared = context.getSharedPreferences(
                "deviceInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("deviceId", deviceId);
        // apply writes in the background, unlike BurglarPrefs' commit, but later reads see the new
        // value at once.
        editor.apply();
    }
}
