/*
 * Intercepts incoming SMS from privacy contacts. onReceive keeps only SMS_RECEIVED broadcasts with
 * extras, merges the message parts into one SmsMessage2 and looks up the sender's privacy contact
 * id. On a match it stops the broadcast and calls storeAndAlert. storeAndAlert rings and/or
 * vibrates according to "sms_handle_method", inserts the message into the "sms" table of
 * privacy.db tagged with the contact id, and optionally posts a notification that opens the
 * password screen.
 */
package jp.velberia.kmsplus.privacy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.SmsMessage2;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.block.SmsRecords;

public class SmsReceiver extends BroadcastReceiver {

    private void storeAndAlert(Context context, SmsMessage2 recvMsg) {
        Vibrator alarmVibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        PrivacySettings settings = new PrivacySettings(context);

        // handling message according settings
        int handleMethod = settings.getInt("sms_handle_method", 2);
        switch (handleMethod) {
            case 2:

                AppUtils.playRingtone(context,
                        android.media.RingtoneManager.TYPE_NOTIFICATION);
                // ring mode also vibrates
            case 1:

                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    // The waveform timings alternate off and on, starting with off: 100 ms wait,
                    // 10 ms buzz, 100 ms pause, 1000 ms buzz. Repeat index -1 plays it once. The
                    // pre-API-26 call below uses the same pattern.
                    alarmVibrator.vibrate(VibrationEffect.createWaveform(new long[]{100, 10, 100, 1000}, -1));
                } else {
                    alarmVibrator.vibrate(new long[]{100, 10, 100, 1000}, -1);
                }
                break;
            default:
                break;
        }

        // store message to privacy database
        ContentValues values = SmsRecords.toContentValues(recvMsg);
        values.put("privacy_contact_id", Long.valueOf(recvMsg.privacyContactId));
        // The database is opened per message and closed right after the insert, so no connection
        // stays open between broadcasts.
        SQLiteDatabase db = PrivacyCommon.openDatabase(context,
                "privacy.db", true);
        db.insert("sms", null, values);
        db.close();

        // notifications
        boolean hasNotificationSwitch = settings.getBoolean(
                "notification_bar_switch", false);
        if (hasNotificationSwitch) {
            String notify = settings.getString("privacy_sms_notify", "");

            // The notification uses an empty title and the user's configured text; tapping it
            // opens CheckPwdActivity rather than the message itself.
            NotificationHelper.showNotificationWithIcon(context,
                    "",
                    notify,
                    android.R.drawable.sym_action_email,
                    new Intent(context, CheckPwdActivity.class)
            );
        }
    }

    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            return;
        }

        if (null == intent.getExtras()) {
            return;
        }

        // getMessagesFromIntent returns the PDUs of a possibly multi-part SMS, and fromSmsMessages
        // combines them into one record whose address is used for the lookup.
        SmsMessage2 recvMsg = SmsRecords.fromSmsMessages(android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent));

        long contactId = PrivacyCommon.findContactIdByNumber(context, recvMsg.address);

        if (-1L == contactId) {
            // not privacy contact
            return;
        }
        recvMsg.privacyContactId = contactId;

        // Called only for privacy contacts, so that lower-priority receivers of the ordered SMS
        // broadcast do not get the message.
        abortBroadcast();

        storeAndAlert(context, recvMsg);

    }
}
