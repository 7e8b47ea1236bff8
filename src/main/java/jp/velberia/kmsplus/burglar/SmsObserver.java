package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import jp.velberia.kmsplus.anti.AntiLog;
import jp.velberia.kmsplus.core.ContentChangeCallback;

/**
 * 检查收件箱中的未读短信，处理防盗命令短信并将其删除
 */
@SuppressWarnings("deprecation")
public class SmsObserver extends ContentChangeCallback {

    /**
     * Deletes by row _id within its conversation.
     */
    private void deleteSms(Context context, long thread_id, long id) {
        int count = context.getContentResolver().delete(
                Uri.parse("content://sms/conversations/" + thread_id),
                "_id = " + id, null);
        Log.i("tqtest", "BurglarSmsObserver -- deleteSms:" + count);
    }

    @Override
    public void onContentChanged(Context context) {
        BurglarSmsHandler handler = new BurglarSmsHandler(context);
        Cursor cursor = null;

        try {
            Uri uri = Uri.parse("content://sms/inbox");
            // Only unread inbox rows, newest first, so the first row is the latest unread message.
            cursor = context.getContentResolver().query(uri, null, "read=0", null,
                    "date desc");
            if (cursor == null) {
                return;
            }

            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                // Holds the date column, not a number. Together with the unread count it detects
                // repeated callbacks.
                String phonenumber = cursor.getString(cursor
                        .getColumnIndex("date"));
                Log.i("tqtest", "BurglarSmsObserver -- onChange,date:"
                        + phonenumber);
                Log.i(
                        "tqtest",
                        "BurglarSmsObserver -- onChange,thread_id:"
                                + cursor.getLong(cursor
                                .getColumnIndex("thread_id")));
                Log.i("tqtest", "BurglarSmsObserver -- onChange,_id:"
                        + cursor.getLong(cursor.getColumnIndex("_id")));

                // Same count and same newest date as last time means this change was already
                // handled.
                if (String.valueOf(count).equals(
                        BurglarPrefs.getSimInboxCount(context))
                        && phonenumber.equals(BurglarPrefs
                        .getSimInboxLatelyDate(context))) {
                    Log.i("tqtest", "BurglarSmsObserver -- onChange --same");
                    return;
                } else {
                    Log.i("tqtest", "BurglarSmsObserver --onChange -- no same");
                    BurglarPrefs.setSimInboxCount(context,
                            String.valueOf(count));
                    BurglarPrefs.setSimInboxLatelyDate(context, phonenumber);
                }

                // Steps back before the first row so the moveToNext below lands on it again. With
                // zero rows, moveToNext fails and nothing is handled.
                cursor.moveToPrevious();
            }

            if (cursor.moveToNext()) {
                String body = cursor.getString(cursor.getColumnIndex("body"))
                        .trim();
                String address = cursor.getString(
                        cursor.getColumnIndex("address")).trim();
                long thread_id = cursor.getLong(cursor
                        .getColumnIndex("thread_id"));
                long id = cursor.getLong(cursor.getColumnIndex("_id"));

                // Only messages the handler reports as commands are deleted.
                if (handler.onSmsReceived(body, address)) {
                    Log.d("BurglarSmsObserver", body);
                    deleteSms(context, thread_id, id);
                }
            }
        } catch (Exception e) {
            AntiLog.logError("监控短信接收出错", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
