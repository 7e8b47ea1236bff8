package jp.kms.auth;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the OEM serial SDK, which reads a serial that a device maker pre-installs. No such
 * serial exists on this device, so getSN always answers "NO_SERIAL", the SDK's word for none.
 */
public class OnlineAuth {

    public String getSN(Context context, Intent intent, String hwid) {
        return "NO_SERIAL";
    }
}
