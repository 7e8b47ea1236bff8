/*
 * Broadcast receiver that adds no behaviour of its own; construction and onReceive defer entirely
 * to AntiBroadcastReceiver.
 */
package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.content.Intent;

public class DefaultAntiReceiver extends AntiBroadcastReceiver {
    public DefaultAntiReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

}
