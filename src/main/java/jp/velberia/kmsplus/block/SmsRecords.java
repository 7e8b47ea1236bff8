/*
 * Converts blocked SMS data between SmsMessage2, database rows and the platform SmsMessage parts.
 * toContentValues and fromCursor use the same column names, so a message saved to block.db reads
 * back with those fields. The row id and privacy_contact_id are read by fromCursor but not written
 * by toContentValues.
 */
package jp.velberia.kmsplus.block;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import jp.velberia.kmsplus.SmsMessage2;

public class SmsRecords {
    public static ContentValues toContentValues(SmsMessage2 message) {
        ContentValues cv = new ContentValues();
        cv.put("address", message.address);
        cv.put("date", message.date);
        cv.put("protocol", message.protocol);
        cv.put("read", message.read);
        cv.put("status", message.status);
        cv.put("type", message.type);
        cv.put("reply_path_present", message.replyPathPresent);
        cv.put("body", message.body);
        cv.put("locked", message.locked);
        cv.put("error_code", message.errorCode);
        cv.put("seen", message.seen);
        cv.put("service_center", message.serviceCenter);

        return cv;
    }

    /**
     * Joins sender and recipient with a space only when recipient is non-empty and different: from
     * 100 and recipient 200 gives 100 200, while an empty recipient or 100 again gives 100.
     */
    public static String formatAddress(String recipient, String from) {
        String address = from;
        if (!TextUtils.isEmpty(recipient) && !from.equals(recipient)) {
            address = from + " " + recipient;
        }

        return address;
    }

    /**
     * Every listed column, including _id and privacy_contact_id, must be in the cursor's result.
     */
    public static SmsMessage2 fromCursor(Cursor c) {
        SmsMessage2 sms = new SmsMessage2();
        sms.privacyContactId = c.getLong(c.getColumnIndex("privacy_contact_id"));
        sms.id = c.getLong(c.getColumnIndex("_id"));
        sms.address = c.getString(c.getColumnIndex("address"));
        sms.date = c.getLong(c.getColumnIndex("date"));
        sms.protocol = c.getInt(c.getColumnIndex("protocol"));
        sms.read = c.getInt(c.getColumnIndex("read"));
        sms.status = c.getInt(c.getColumnIndex("status"));
        sms.type = c.getInt(c.getColumnIndex("type"));
        sms.replyPathPresent = c.getInt(c.getColumnIndex("reply_path_present"));
        sms.body = c.getString(c.getColumnIndex("body"));
        sms.locked = c.getInt(c.getColumnIndex("locked"));
        sms.errorCode = c.getInt(c.getColumnIndex("error_code"));
        sms.seen = c.getInt(c.getColumnIndex("seen"));
        sms.serviceCenter = c.getString(c.getColumnIndex("service_center"));

        return sms;
    }

    /**
     * Expects at least one part. Sender, protocol, status and service center come from the first
     * part, and the body is every part's display text joined in order. Date is the time of this
     * call, type is 1, and read, seen, locked and error code start at 0.
     */
    public static SmsMessage2 fromSmsMessages(SmsMessage[] messages) {
        SmsMessage2 sms = new SmsMessage2();
        sms.address = messages[0].getOriginatingAddress();
        sms.date = System.currentTimeMillis();
        sms.protocol = messages[0].getProtocolIdentifier();
        sms.read = 0;
        sms.status = messages[0].getStatus();
        sms.type = 1;
        sms.replyPathPresent = 0;
        sms.serviceCenter = messages[0].getServiceCenterAddress();
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : messages) {
            String str = part.getDisplayMessageBody();
            body.append(str);
        }
        sms.body = body.toString();
        sms.locked = 0;
        sms.errorCode = 0;
        sms.seen = 0;

        return sms;
    }
}
