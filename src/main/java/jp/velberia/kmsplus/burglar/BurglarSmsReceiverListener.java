package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import jp.velberia.kmsplus.SmsMessage2;
import jp.velberia.kmsplus.block.SmsRecords;
import jp.velberia.kmsplus.core.SmsInterceptor;

/**
 * Hands each received SMS to BurglarSmsHandler; a burglar command or response is consumed.
 */
public class BurglarSmsReceiverListener extends SmsInterceptor {

	@Override
	public boolean intercept(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0) {
			return false;
		}
		SmsMessage2 sms = SmsRecords.fromSmsMessages(messages);
		return new BurglarSmsHandler(context).onSmsReceived(sms.body, sms.address);
	}
}
