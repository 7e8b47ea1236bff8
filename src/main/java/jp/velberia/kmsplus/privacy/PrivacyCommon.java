/*
 * Keeps the SMS and call-log entries of chosen phone numbers in a private SQLite database and
 * removes them from the system stores. Contacts are recorded in the privacy_contact table. For
 * each one, SmsBackup and CallLogBackup copy matching rows from the system SMS and call-log
 * providers into the sms and calls tables, tagged with the contact's row id, and the system copies
 * are deleted only after that copy. The restore methods copy rows back the other way. The two
 * background runners repeat the move for every stored contact on a worker thread, allowing one run
 * per database name at a time. Numbers are matched by suffix, with LIKE and a leading '%' before
 * the formatted number.
 */
package jp.velberia.kmsplus.privacy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.anti.AppUtils;

public class PrivacyCommon {

    /**
     * Maps each database name to whether a background SMS move is running for it. The map is read
     * and written only inside synchronized blocks on the map itself, which lets startSmsBackup
     * check and set it as one step.
     */
    private static volatile HashMap<String, Boolean> smsBackupRunning = new HashMap<String, Boolean>();
    /**
     * The same guard as smsBackupRunning, used for watchPrivateCalls runs.
     */
    private static volatile HashMap<String, Boolean> callBackupRunning = new HashMap<String, Boolean>();

    /**
     * Removes every stored call row of one privacy contact and returns how many rows went. It
     * always works on privacy.db, whatever database name the other methods were given, and leaves
     * the system call log untouched.
     */
    public static int deleteCallRecords(Context context, long contactId) {
        SQLiteDatabase db = openDatabase(context, "privacy.db", true);
        int nret = db.delete("calls", "privacy_contact_id=?", new String[]{String.valueOf(contactId)});
        db.close();
        return nret;
    }

    /**
     * Counterpart of deleteCallRecords for the sms table, and also fixed to privacy.db.
     */
    public static int deleteSmsRecords(Context context, long contactId) {
        SQLiteDatabase db = openDatabase(context, "privacy.db", true);
        int nret = db.delete("sms", "privacy_contact_id=?", new String[]{String.valueOf(contactId)});
        db.close();
        return nret;
    }

    /**
     * Defines the schema of every private database. It is version 1 and onUpgrade is empty, so the
     * tables are created only when a file is first opened.
     */
    private static class PrivacyDbHelper extends SQLiteOpenHelper {

        public PrivacyDbHelper(Context context, String databaseName, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
            super(context, databaseName, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column names follow the system SMS provider so rows can be copied between the two.
            // _id is not among the copied columns, so SQLite assigns a fresh one.
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY,privacy_contact_id INTEGER,thread_id INTEGER,address TEXT,person INTEGER,date INTEGER,date_sent INTEGER DEFAULT 0,protocol INTEGER,read INTEGER DEFAULT 0,status INTEGER DEFAULT -1,type INTEGER,reply_path_present INTEGER,subject TEXT,body TEXT,service_center TEXT,locked INTEGER DEFAULT 0,error_code INTEGER DEFAULT 0,seen INTEGER DEFAULT 0,timed INTEGER DEFAULT 0,deleted INTEGER DEFAULT 0,sync_state INTEGER DEFAULT 0,marker INTEGER DEFAULT 0,source TEXT,bind_id INTEGER DEFAULT 0, mx_status INTEGER DEFAULT 0, mx_id INTEGER,out_time INTEGER DEFAULT 0, account TEXT)");
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,privacy_contact_id INTEGER,number TEXT,date INTEGER,duration INTEGER,type INTEGER,new INTEGER,name TEXT,numbertype INTEGER,numberlabel TEXT,firewalltype INTEGER NOT NULL DEFAULT 0,forwarded_call INTEGER NOT NULL DEFAULT 0,contact_id INTEGER NOT NULL DEFAULT -1,number_type INTEGER NOT NULL DEFAULT 0,source_id TEXT,my_number TEXT,mark_deleted INTEGER NOT NULL DEFAULT 0,sync_1 TEXT,sync_2 TEXT,sync_3 INTEGER,countryiso TEXT,voicemail_uri TEXT,is_read INTEGER,geocoded_location TEXT,lookup_uri TEXT,matched_number TEXT,normalized_number TEXT,photo_id INTEGER NOT NULL DEFAULT 0,formatted_number TEXT,_data TEXT,has_content INTEGER,mime_type TEXT,source_data TEXT,source_package TEXT,state INTEGER)");
            // phone_num is UNIQUE, so inserting a number that is already present fails;
            // importContacts relies on that failure to detect duplicates.
            db.execSQL("CREATE TABLE privacy_contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_name TEXT DEFAULT ''" +
                    " , state INTEGER DEFAULT 0,block_mode INTEGER DEFAULT 0,phone_num TEXT NOT NULL UNIQUE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Builds a new helper on each call and returns its database, which the caller owns and must
     * close. The first call for a given name creates the three tables.
     */
    public static SQLiteDatabase openDatabase(Context context, String name, boolean writable) {
        SQLiteOpenHelper db = new PrivacyDbHelper(context, name, null, 1);
        if (writable) {
            return db.getWritableDatabase();
        } else {
            return db.getReadableDatabase();
        }
    }


    /**
     * A list of ContactEntry maps, the input that importContacts reads names and numbers from.
     */
    public static class ContactList extends ArrayList<ContactList.ContactEntry> {
        private static final long serialVersionUID = 1;

        /**
         * One contact held as a map with the keys name, phone_num and _id, plus block_mode when
         * given. The phone number is stored already formatted, and importContacts writes it to
         * phone_num in that form.
         */
        public static class ContactEntry extends HashMap<String, Object> {
            private static final long serialVersionUID = 1;

            public ContactEntry() {
            }

            public ContactEntry(String phoneNum, String name, int id) {
                put("name", name);
                put("phone_num", AppUtils.formatPhoneNumber(phoneNum));
                put("_id", id);
            }

            public ContactEntry(String phoneNum, String name, int id, int block_mode) {
                put("name", name);
                put("phone_num", AppUtils.formatPhoneNumber(phoneNum));
                put("_id", id);
                put("block_mode", block_mode);
            }

            public String getName() {
                return (String) get("name");
            }

            public String getPhoneNum() {
                return (String) get("phone_num");
            }

        }

        public void addEntry(String phoneNum, String name, int id) {
            this.add(new ContactEntry(phoneNum, name, id));
        }

        public void addEntryWithMode(String phoneNum, String name, int id, int block_mode) {
            this.add(new ContactEntry(phoneNum, name, id, block_mode));
        }

        public ContactList() {
        }

        /**
         * Each map must hold a non-null Integer under _id, because the cast unboxes it. Any
         * block_mode entry is dropped.
         */
        public ContactList(ArrayList<HashMap<String, Object>> list) {
            for (HashMap<String, Object> e : list)
                this.add(new ContactEntry((String) e.get("phone_num"), (String) e.get("name"), (Integer) e.get("_id")));
        }
    }

    public static class SmsBackup {

        /**
         * Columns copied between the system SMS store and the sms table. Index i here pairs with
         * index i in smsColumnTypes, so both arrays must keep the same length and order.
         */
        private final String smsColumnNames[] = {
                "address", "person", "date",
                "protocol", "read", "status", "type", "reply_path_present",
                "body", "locked",
                "error_code", "seen",
        };
        // 0 = integer column, 1 = text column
        private final int smsColumnTypes[] = {
                1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0
        };
        private Context context = null;

        public SmsBackup(Context context) {
            this.context = context;
        }


        /**
         * Returns the thread of the first system SMS whose address, with spaces removed, ends with
         * the formatted number. It returns -1 if nothing matches or the query fails. For example,
         * if formatting yields 5551234, an address of +1 555 1234 is stripped to +15551234 and
         * matches.
         */
        private long findSmsThreadId(String number) {
            String num = AppUtils.formatPhoneNumber(number);
            long threadId = -1;
            try {
                final Uri SMS_CONVERSATIONS_URI = Uri.parse("content://sms/");
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(SMS_CONVERSATIONS_URI, new String[]{"thread_id"}, "REPLACE(address,' ','') LIKE ?", new String[]{"%" + num}, null);
                // Only the first match counts; if several threads end with the same suffix, the
                // rest are ignored.
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
                cursor.close();
            } catch (Exception e) {
            }

            return threadId;
        }

        /**
         * Deletes the whole system thread found for the number, not only the rows that were moved.
         * It returns quietly when no thread matches.
         */
        public void deleteSmsThread(String num) {
            long threadId = findSmsThreadId(num);
            if (-1 == threadId)
                return;
            Uri SMS_CONVERSATIONS_URI = Uri.parse("content://sms/");
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(SMS_CONVERSATIONS_URI, "thread_id=?", new String[]{String.valueOf(threadId)});
        }

        /**
         * Copies one contact's stored messages back into the system store. The private rows remain
         * until deleteSmsRecords removes them.
         */
        public void restoreSmsFromPrivacy(String dbName, long privacy_contactId) {
            SQLiteDatabase db = openDatabase(context, dbName, true);
            Cursor cursor = db.rawQuery("SELECT * FROM sms WHERE privacy_contact_id=?", new String[]{String.valueOf(privacy_contactId)});
            // Column positions are looked up once per cursor, not once per row.
            int colIndex[] = new int[smsColumnNames.length];
            for (int i = 0; i < smsColumnNames.length; i++)
                colIndex[i] = cursor.getColumnIndex(smsColumnNames[i]);
            final Uri SMS_CONVERSATIONS_URI = Uri.parse("content://sms/");
            ContentResolver contentResolver = context.getContentResolver();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < smsColumnNames.length; i++) {
                    if (smsColumnTypes[i] == 0) {
                        long value_int = cursor.getLong(colIndex[i]);
                        // -1 is what moveSmsToPrivacy writes for a column the provider lacked, so
                        // such a value is skipped and the provider's default applies. A genuine
                        // -1, such as the status default, is skipped as well.
                        if (-1 != value_int)
                            cv.put(smsColumnNames[i], value_int);
                    } else if (smsColumnTypes[i] == 1) {
                        String value_string = cursor.getString(colIndex[i]);
                        if (null != value_string)
                            cv.put(smsColumnNames[i], value_string);
                    }
                }
                // Each row is inserted on its own, outside any transaction, so a failure midway
                // leaves the earlier rows restored.
                contentResolver.insert(SMS_CONVERSATIONS_URI, cv);
            }
            cursor.close();
            db.close();
        }

        /**
         * Copies every message of the number's thread into the sms table under privacy_contactId,
         * leaving the system thread for deleteSmsThread. When no thread matches, it returns before
         * opening the database.
         */
        public void moveSmsToPrivacy(String dbName, long privacy_contactId, String number) {
            Uri sms = Uri.parse("content://sms/");
            ContentResolver cr = context.getContentResolver();
            long threadId = findSmsThreadId(number);
            if (-1 == threadId)
                return;
            Cursor cursor = cr.query(sms, null, "thread_id=?", new String[]{String.valueOf(threadId)}, null);
            int colIndex[] = new int[smsColumnNames.length];
            for (int i = 0; i < smsColumnNames.length; i++)
                colIndex[i] = cursor.getColumnIndex(smsColumnNames[i]);

            SQLiteDatabase db = openDatabase(context, dbName, true);
            // All inserts share one transaction that is committed once at the end, so the loop
            // costs one write rather than one per message.
            db.beginTransaction();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("privacy_contact_id", privacy_contactId);
                for (int i = 0; i < smsColumnNames.length; i++) {
                    if (smsColumnTypes[i] == 0) {
                        // A column the provider does not return gets -1 for integers and null for
                        // text, and restoreSmsFromPrivacy treats those values as absent.
                        cv.put(smsColumnNames[i], colIndex[i] == -1 ? -1 : cursor.getLong(colIndex[i]));
                    } else if (smsColumnTypes[i] == 1) {
                        cv.put(smsColumnNames[i], colIndex[i] == -1 ? null : cursor.getString(colIndex[i]));
                    }
                }
                db.insert("sms", null, cv);
            }
            cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    public static class CallLogBackup {
        /**
         * Columns copied between the system call log and the calls table, paired by index with
         * callColumnTypes. For example, number sits at index 17 and is text because its type entry
         * is 1; both arrays hold 25 entries.
         */
        private final String callColumnNames[] = {
                "firewalltype", "contact_id", "numberlabel", "matched_number", "type", "date",
                "lookup_uri", "forwarded_call", "my_number", "name", "number_type", "mark_deleted",
                "normalized_number", "photo_id", "formatted_number", "sync_1", "source_id", "number",
                "geocoded_location", "countryiso", "numbertype", "new", "duration", "voicemail_uri",
                "is_read",

        };

        // 0 = integer column, 1 = text column
        private final int callColumnTypes[] = {
                0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 0,

        };
        private Context context = null;

        /**
         * Deletes system call-log rows whose number, with spaces removed, ends with the given
         * number after its spaces and dashes are stripped. Unlike the other lookups, it does not
         * call formatPhoneNumber. Only a SecurityException is caught and logged, and a null number
         * throws.
         */
        public void deleteCallLogByNumber(String number) {
            try {
                String num = number.replace(" ", "").replace("-", "");
                final Uri CALLS_URI = CallLog.Calls.CONTENT_URI;
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.delete(CALLS_URI, "REPLACE(number,' ','') LIKE ?", new String[]{"%" + num});
            } catch (SecurityException e) {
                e.printStackTrace();
                Log.d("PrivacyCommon", "SecurityException: " + e.getMessage());
            }
        }


        public CallLogBackup(Context context) {
            this.context = context;
        }

        /**
         * Copies one contact's stored calls back into the system log, the reverse of
         * moveCallsToPrivacy. It is synchronized on this instance, so restores through the same
         * object run one at a time. A SecurityException ends the copy early, and the finally block
         * still closes the cursor and the database.
         */
        public synchronized void restoreCallsFromPrivacy(String dbName, long privacy_contactId) {
            SQLiteDatabase db = openDatabase(context, dbName, true);
            Cursor cursor = db.rawQuery("SELECT * FROM calls WHERE privacy_contact_id=?", new String[]{String.valueOf(privacy_contactId)});
            try {
                int colIndex[] = new int[callColumnNames.length];
                for (int i = 0; i < callColumnNames.length; i++) {
                    colIndex[i] = cursor.getColumnIndex(callColumnNames[i]);
                }
                final Uri CALLS_URI = CallLog.Calls.CONTENT_URI;
                ContentResolver contentResolver = context.getContentResolver();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    for (int i = 0; i < callColumnNames.length; i++) {
                        if (callColumnTypes[i] == 0) {
                            long value_int = cursor.getLong(colIndex[i]);
                            // Applies the same -1 and null rule as the SMS restore, matching what
                            // moveCallsToPrivacy writes for missing columns.
                            if (-1 != value_int)
                                cv.put(callColumnNames[i], value_int);
                        } else if (callColumnTypes[i] == 1) {
                            String value_string = cursor.getString(colIndex[i]);
                            if (null != value_string)
                                cv.put(callColumnNames[i], value_string);
                        }
                    }
                    // Rows go to the system log one by one, so a failure midway leaves the earlier
                    // rows restored and the private rows unchanged.
                    contentResolver.insert(CALLS_URI, cv);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                Log.d("PrivacyCommon", "SecurityException: " + e.getMessage());
            } finally {
                cursor.close();
                db.close();
            }
        }

        /**
         * Copies every call whose number ends with the formatted number, then commits once. The
         * system log is left as is; deleteCallLogByNumber removes the entries afterwards, and only
         * after a true return, since false means the log could not be read.
         */
        public boolean moveCallsToPrivacy(String dbName, long privacy_contactId, String number) {
            try {
                String num = AppUtils.formatPhoneNumber(number);
                Uri calls = CallLog.Calls.CONTENT_URI;
                ContentResolver cr = context.getContentResolver();
                // Uses the same suffix match as deleteCallLogByNumber, except that the pattern
                // here comes from formatPhoneNumber.
                Cursor cursor = cr.query(calls, null, "REPLACE(number,' ','') LIKE ?", new String[]{"%" + num}, null);
                int colIndex[] = new int[callColumnNames.length];
                for (int i = 0; i < callColumnNames.length; i++) {
                    colIndex[i] = cursor.getColumnIndex(callColumnNames[i]);
                }
                SQLiteDatabase db = openDatabase(context, dbName, true);
                db.beginTransaction();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("privacy_contact_id", privacy_contactId);
                    for (int i = 0; i < callColumnNames.length; i++) {
                        if (callColumnTypes[i] == 0) {
                            // Missing integer columns become -1 and missing text columns become
                            // null; these are the markers that restoreCallsFromPrivacy skips.
                            cv.put(callColumnNames[i], colIndex[i] == -1 ? -1 : cursor.getLong(colIndex[i]));
                        } else if (callColumnTypes[i] == 1) {
                            cv.put(callColumnNames[i], colIndex[i] == -1 ? null : cursor.getString(colIndex[i]));
                        }
                    }
                    // insert returns -1 for a row that fails, which is only logged, and the
                    // transaction still commits the other rows.
                    long ret = db.insert("calls", null, cv);
                    Log.d("PrivacyCommon", "backupCalls, insert, nret=" + ret);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                cursor.close();
                db.close();

            } catch (SecurityException e) {

                Log.d("PrivacyCommon", "SecurityException: " + e.getMessage());
                // A SecurityException, which the provider may raise without call-log permission,
                // makes the method report false so the caller keeps the system entries.
                return false;
            }
            return true;
        }
    }

    /**
     * Returns true when the system call log holds at least one call of type 3
     * (CallLog.Calls.MISSED_TYPE) whose number ends with the formatted number. It returns false
     * when none does or the query is refused.
     */
    private static boolean hasMissedCall(Context context, String dbName, String phoneNum) {
        boolean nret = false;
        try {
            String num = AppUtils.formatPhoneNumber(phoneNum);
            Uri calls = CallLog.Calls.CONTENT_URI;
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(calls, null, "REPLACE(number,' ','') LIKE ? AND type=3", new String[]{"%" + num}, null);
            nret = cur.moveToFirst();
            cur.close();
        } catch (SecurityException e) {
            e.printStackTrace();
            Log.d("PrivacyCommon", "SecurityException: " + e.getMessage());
        }
        return nret;
    }

    /**
     * Starts one background SMS move for all contacts in the database named key. A second call
     * with the same key while a run is active returns at once.
     */
    public static void startSmsBackup(final String key, final Context context) {

        // The check and the set happen under one lock, so two callers cannot both see false and
        // start two runs.
        synchronized (smsBackupRunning) {
            Boolean curState = smsBackupRunning.get(key);
            if (null != curState && true == curState)
                return;
            smsBackupRunning.put(key, true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // key serves as both the guard's map key and the database file name.
                SQLiteDatabase db = openDatabase(context, key, true);
                Cursor cursor = db.rawQuery("SELECT _id,phone_num FROM privacy_contact", null);
                int colIndex_privacyId = cursor.getColumnIndex("_id");
                int colIndex_phoneNum = cursor.getColumnIndex("phone_num");
                SmsBackup smsBackup = new SmsBackup(context);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    long privacy_id = cursor.getLong(colIndex_privacyId);
                    String phoneNum = cursor.getString(colIndex_phoneNum);
                    // Copying must come before deleting, because moveSmsToPrivacy needs the thread
                    // to still exist in order to find it.
                    smsBackup.moveSmsToPrivacy(key, privacy_id, phoneNum);
                    smsBackup.deleteSmsThread(phoneNum);
                }
                cursor.close();
                db.close();
                // Clearing the flag lets the next call for this key start a new run.
                synchronized (smsBackupRunning) {
                    smsBackupRunning.put(key, false);
                }
            }
        }).start();
    }

    /**
     * Runs the call-log move for every contact in the database named key on a worker thread,
     * guarded per key like startSmsBackup. It posts a notification when a contact has a missed
     * call.
     */
    public static void watchPrivateCalls(final String key, final Context context) {

        synchronized (callBackupRunning) {
            Boolean curState = callBackupRunning.get(key);
            if (null != curState && true == curState)
                return;
            callBackupRunning.put(key, true);
        }
        // The Handler is created on the calling thread, so that thread must have a Looper;
        // handleMessage then runs on that thread rather than on the worker.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Log.d("PrivacyCommon", "received phone call registered in private folder and notify message");
                    PrivacySettings privacySettings = new PrivacySettings(context);
                    // The number shown comes from the stored setting, not from msg.obj.
                    String phoneNumber = privacySettings.getString("privacy_call_notify", "");
                    if (privacySettings.getBoolean("notification_bar_switch", false)) {
                        // Nothing is shown unless notification_bar_switch is on; when it is,
                        // delete_phone_notify is also set.
                        privacySettings.putBoolean("delete_phone_notify", true);
                        NotificationHelper.showNotificationWithIcon(context, "", phoneNumber, android.R.drawable.sym_call_missed, new Intent(context, CheckPwdActivity.class));
                    }
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = openDatabase(context, key, true);
                Cursor cursor = db.rawQuery("SELECT _id,phone_num FROM privacy_contact", null);
                int colIndex_privacyId = cursor.getColumnIndex("_id");
                int colIndex_phoneNum = cursor.getColumnIndex("phone_num");
                CallLogBackup callLogBackup = new CallLogBackup(context);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    long privacy_id = cursor.getLong(colIndex_privacyId);
                    String phoneNum = cursor.getString(colIndex_phoneNum);
                    // The missed-call check must come before the move, because
                    // deleteCallLogByNumber removes the entries it looks for.
                    if (hasMissedCall(context, key, phoneNum)) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = phoneNum;
                        handler.sendMessage(msg);
                    }
                    if (callLogBackup.moveCallsToPrivacy(key, privacy_id, phoneNum)) {
                        callLogBackup.deleteCallLogByNumber(phoneNum);
                    }
                }
                cursor.close();
                db.close();
                synchronized (callBackupRunning) {
                    callBackupRunning.put(key, false);
                }
            }
        }).start();
    }


    /**
     * Adds each entry to privacy_contact with the given state and, when moveCallLogs is set, moves
     * its SMS and calls into the private tables. A number already present makes the insert return
     * -1. With defaultOnConflict, the existing row takes the new name and state and its id is
     * used; otherwise the entry is skipped.
     */
    public static void importContacts(Context context, String dbName, ContactList contactList, int state, boolean moveCallLogs, boolean defaultOnConflict) {
        SQLiteDatabase db = openDatabase(context, dbName, true);
        SmsBackup smsBackup = new SmsBackup(context);
        CallLogBackup callLogBackup = new CallLogBackup(context);
        for (ContactList.ContactEntry contact : contactList) {
            ContentValues CValues = new ContentValues();
            CValues.put("contact_name", contact.getName());
            CValues.put("phone_num", contact.getPhoneNum());
            CValues.put("state", state);
            long privacy_id = db.insert("privacy_contact", null, CValues);
            boolean needSyncCallSms = false;

            // For example, importing the same number twice with defaultOnConflict: the second
            // insert returns -1, the update renames the existing row, and the select below
            // supplies its id for the move.
            if (-1 == privacy_id && defaultOnConflict) {
                CValues.clear();
                CValues.put("contact_name", contact.getName());
                CValues.put("state", state);
                // the existing row's id is looked up after the update
                if (0 != db.update("privacy_contact", CValues, "phone_num=?", new String[]{contact.getPhoneNum()})) {
                    Cursor idCursor = db.rawQuery("SELECT _id FROM privacy_contact WHERE phone_num=?", new String[]{contact.getPhoneNum()});
                    if (idCursor.moveToFirst()) {
                        privacy_id = idCursor.getLong(0);
                        needSyncCallSms = true;
                    }
                    idCursor.close();
                }
            } else if (-1 != privacy_id)
                needSyncCallSms = true;
            // SMS are deleted after copying regardless of the call result, while call-log rows are
            // deleted only when moveCallsToPrivacy returned true.
            if (needSyncCallSms && moveCallLogs) {
                smsBackup.moveSmsToPrivacy(dbName, privacy_id, contact.getPhoneNum());
                boolean callsCopied = callLogBackup.moveCallsToPrivacy(dbName, privacy_id, contact.getPhoneNum());
                smsBackup.deleteSmsThread(contact.getPhoneNum());
                if (callsCopied) {
                    callLogBackup.deleteCallLogByNumber(contact.getPhoneNum());
                }
            }
        }
        db.close();
    }

    /**
     * Returns the id of the first contact whose stored number, without spaces and dashes, ends
     * with the formatted phoneNum, or -1 if none does. An empty number returns -1 without opening
     * the database, and null throws.
     */
    public static long findPrivacyContactIdIn(Context context, String dbName, String phoneNum) {
        if (phoneNum.equals(""))
            return -1;
        SQLiteDatabase db = openDatabase(context, dbName, false);
        final String sql = new String("SELECT _id FROM privacy_contact WHERE REPLACE(REPLACE(phone_num, ' ', ''), '-', '') LIKE ?");
        Cursor cursor = db.rawQuery(sql, new String[]{"%" + AppUtils.formatPhoneNumber(phoneNum)});
        long _id;
        _id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        db.close();
        return _id;
    }

    /**
     * Performs the same lookup as findPrivacyContactIdIn, always against privacy.db.
     */
    public static long findContactIdByNumber(Context context, String number) {
        if (number.equals(""))
            return -1;

        SQLiteDatabase db = openDatabase(context, "privacy.db", false);
        final String sql = new String("SELECT _id FROM privacy_contact WHERE REPLACE(REPLACE(phone_num, ' ', ''), '-', '') LIKE ?");

        Cursor cursor = db.rawQuery(sql, new String[]{"%" + AppUtils.formatPhoneNumber(number)});
        long _id;
        _id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        db.close();
        return _id;
    }

    /**
     * Uses a suffix match like the other lookups, but compares the stored phone_num as is, without
     * removing spaces or dashes, and returns the id as an int; -1 means nothing matched.
     */
    public static int findPrivacyContactIdNormalized(Context context, String dbName, String phoneNumber) {
        String num = AppUtils.formatPhoneNumber(phoneNumber);
        SQLiteDatabase db = PrivacyCommon.openDatabase(context, dbName, true);
        Cursor cursor = db.rawQuery("SELECT _id FROM privacy_contact where phone_num LIKE ?", new String[]{"%" + num});
        int _id = -1;
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            int colIndex_id = cursor.getColumnIndex("_id");
            _id = cursor.getInt(colIndex_id);
        }
        cursor.close();
        db.close();
        return _id;
    }

    /**
     * Returns the display name of the first contact with a phone whose formatted form equals
     * number exactly, or an empty string when none does or any exception occurs. number itself is
     * not formatted, so callers must pass it already in the formatted form. Each contact that has
     * a phone costs one extra query.
     */
    public static String findContactNameByNumber(Context context, String number) {
        String name = "";
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            int idindex = cur.getColumnIndex(ContactsContract.Contacts._ID);
            int nameindex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int phoneindex = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            boolean finished = false;
            while (cur.moveToNext()) {
                if (cur.getInt(phoneindex) > 0) {
                    String id = cur.getString(idindex);
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
                    while (pCur.moveToNext()) {
                        int phonenumberindex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String phonenumber = pCur.getString(phonenumberindex);
                        String num = AppUtils.formatPhoneNumber(phonenumber);
                        if (num.equals(number)) {
                            Log.i("tqtest", "here");
                            name = cur.getString(nameindex);
                            finished = true;
                            // break leaves only the phone loop, so pCur is still closed below, and
                            // finished then ends the outer loop.
                            break;
                        }
                    }

                    pCur.close();
                }

                if (finished) {
                    break;
                }

            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }
}
