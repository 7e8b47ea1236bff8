/*
 * Hook for MySmsReceiver; returning true claims the SMS and aborts its broadcast.
 */
package jp.velberia.kmsplus.core;

import android.content.Context;
import android.content.Intent;

public abstract class SmsInterceptor {

	public abstract boolean intercept(Context context, Intent intent);

}
