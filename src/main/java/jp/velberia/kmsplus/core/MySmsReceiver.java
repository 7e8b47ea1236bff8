/*
 * Receives SMS_RECEIVED broadcasts and offers each message to the registered interceptors in the
 * order they were added. The first one returning true aborts the ordered broadcast, so receivers
 * with lower priority never see the message. Other actions are ignored.
 */
package jp.velberia.kmsplus.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class MySmsReceiver extends BroadcastReceiver {
	
	private List<SmsInterceptor> handlers = new ArrayList<SmsInterceptor>();
	
	public void addHandler(SmsInterceptor handler) {
		handlers.add(handler);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			return;
		}
		// The first handler that consumes the message stops the broadcast
		for(SmsInterceptor handler : handlers) {
			if(handler.intercept(context, intent)) {
				abortBroadcast();
				return;
			}
		}
	}

}
