/*
 * Intercepts incoming SMS broadcasts when blocking is on and the intent has extras. It joins the
 * PDUs into one SmsMessage2 and asks BlockPolicy.isSmsBlocked. A blocked message may post a
 * notification that opens PhoneBlockMainActivity, and is then stored in block.db. The return value
 * tells the caller whether the message was blocked.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.SmsMessage2;
import jp.velberia.kmsplus.core.SmsInterceptor;

public class PhoneBlockSmsReceiver extends SmsInterceptor {
    private static String TAG = "PhoneBlockSmsReceiver";

    /**
     * Runs saveBlockSms on its own thread so intercept returns without waiting for the contact
     * lookup and database insert.
     */
    class BlockedSmsSaveThread extends Thread {
        private Context context;
        private SmsMessage2 sms;

        public BlockedSmsSaveThread(Context ctx, SmsMessage2 msg) {
            context = ctx;
            sms = msg;
        }

        @Override
        public void run() {
            SmsBlockManager.getInstance(context).saveBlockSms(sms);
            super.run();
        }
    }

    @Override
    public boolean intercept(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if (!BlockPreferences.getInstance(context).isBlockOpened()) {
            Log.d(TAG, "onReceive, block closed!");
            return false;
        }

        boolean isBlocked = false;
        // Without extras there are no PDUs to read, so the method returns false and the message is
        // not blocked.
        if (intent.getExtras() != null) {
            SmsMessage[] messages = android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
            SmsMessage2 sms = SmsRecords.fromSmsMessages(messages);
            // SMS block
            if (BlockPolicy.isSmsBlocked(context, sms.address, sms.body)) {
                Log.d(TAG, "blocked " + sms.body);
                isBlocked = true;
                if (BlockPreferences.getInstance(context).isBlockNotificationEnabled()) {
                    NotificationHelper.showNotificationDefault(context,
                        context.getString(R.string.title_phone_block),
                        String.format(context.getString(R.string.phone_block_sms_notification), sms.address),
                        new Intent(context, PhoneBlockMainActivity.class));
                }

                new BlockedSmsSaveThread(context, sms).start();
            }

            Log.d(TAG, sms.address + "," + sms.body);
        }

        return isBlocked;
    }
}
