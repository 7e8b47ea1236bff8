/*
 * Shows a toast with the outcome of an SMS send, read from the broadcast's result code. The
 * delivery action produces no toast.
 */
package jp.velberia.kmsplus.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

public class SmsSendMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		 if (intent.getAction().equals("jp.velberia.kmsplus.send_sms")) {
			 // Only RESULT_OK and RESULT_ERROR_GENERIC_FAILURE show a toast; other SmsManager
			 // error codes pass silently.
			 switch (getResultCode())
			   {
			   	case Activity.RESULT_OK:
			       Toast.makeText(context,
			       R.string.sms_send_succeed,
			       Toast.LENGTH_SHORT).show();
			   break;
			   case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			     Toast.makeText(context,
				 R.string.sms_send_failed,
				 Toast.LENGTH_SHORT).show();
				 break;
			 }
		 }else if (intent.getAction().equals("jp.velberia.kmsplus.delivered_sms")) {
			 getResultCode();
		 }
	}

}
