package jp.velberia.kmsplus.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Test helpers of the phone part: system providers (SMS, call log, contacts) kept in an in-memory
 * SQLite database, incoming SMS broadcasts as the radio sends them, and a bounded wait for
 * background threads.
 */
public class PhoneTestKit {

    /** A provider whose tables are named by the URI path ("data/phones" is table data_phones). */
    public static class FakeProvider extends ContentProvider {
        public SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            return true;
        }

        private static String table(Uri uri) {
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
            return path.isEmpty() ? uri.getAuthority() : path.replace('/', '_');
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(table(uri), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        public int count(String table, String where, String... args) {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), args);
            c.moveToFirst();
            int n = c.getInt(0);
            c.close();
            return n;
        }
    }

    public static FakeProvider smsProvider() {
        FakeProvider p = Robolectric.buildContentProvider(FakeProvider.class).create("sms").get();
        p.db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, protocol INTEGER, read INTEGER, status INTEGER, type INTEGER,"
                + " reply_path_present INTEGER, body TEXT, locked INTEGER, error_code INTEGER, seen INTEGER,"
                + " service_center TEXT)");
        return p;
    }

    public static FakeProvider callLogProvider() {
        FakeProvider p = Robolectric.buildContentProvider(FakeProvider.class).create("call_log").get();
        p.db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
                + " type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, is_read INTEGER)");
        return p;
    }

    public static FakeProvider contactsProvider() {
        FakeProvider p = Robolectric.buildContentProvider(FakeProvider.class).create("com.android.contacts").get();
        p.db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
        p.db.execSQL("CREATE TABLE data_phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data15 BLOB)");
        return p;
    }

    public static void addContact(FakeProvider contacts, String name, String number) {
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        c.put("has_phone_number", 1);
        long id = contacts.db.insert("contacts", null, c);
        ContentValues p = new ContentValues();
        p.put("contact_id", id);
        p.put("data1", number);
        contacts.db.insert("data_phones", null, p);
    }

    public static long addCall(FakeProvider calls, String number, long date, long duration, int type) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("date", date);
        v.put("duration", duration);
        v.put("type", type);
        v.put("new", 1);
        return calls.db.insert("calls", null, v);
    }

    public static long addSms(FakeProvider sms, long threadId, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("thread_id", threadId);
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("type", 1);
        v.put("read", 1);
        return sms.db.insert("sms", null, v);
    }

    /** The SMS_RECEIVED broadcast for one GSM SMS-DELIVER PDU (UCS-2 text) from the given number. */
    public static Intent smsReceivedIntent(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write((Character.digit(padded.charAt(i + 1), 16) << 4) | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        byte[] timestamp = {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /**
     * Registers a phone SMS service, which SmsManager asks for the subscription before it splits
     * and sends a text; ShadowSmsManager then records the sent message.
     */
    public static void enableSmsService() {
        com.android.internal.telephony.ISms service = (com.android.internal.telephony.ISms)
                java.lang.reflect.Proxy.newProxyInstance(PhoneTestKit.class.getClassLoader(),
                        new Class<?>[]{com.android.internal.telephony.ISms.class}, (proxy, method, args) -> {
                            // TelephonyManager keeps the service only when it hands out a binder
                            Class<?> type = method.getReturnType();
                            return type == android.os.IBinder.class ? new android.os.Binder()
                                    : type == int.class ? (Object) 1 : type == long.class ? (Object) 0L
                                    : type == boolean.class ? (Object) false : null;
                        });
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms",
                com.android.internal.telephony.ISms.class, service);
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability("isms", true);
    }

    /** Clears PrivacyCommon's per-database "pass running" flags, which outlive a test. */
    public static void resetPrivacyPasses() throws Exception {
        for (String name : new String[]{"smsBackupRunning", "callBackupRunning"}) {
            java.lang.reflect.Field f = jp.velberia.kmsplus.privacy.PrivacyCommon.class.getDeclaredField(name);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        }
    }

    /** Polls the condition every 20 ms for at most 5 s; true when it came to hold. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
