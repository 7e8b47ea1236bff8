/*
 * Keeps blacklist entries, each a name plus a unique URL, in a local SQLite table and reads them
 * back as BlacklistEntry lists. Every method opens its own connection through openDatabase and
 * closes it before returning, so no connection stays open between calls. openDatabase builds a
 * fresh BlacklistDbHelper at version 1, which creates the table on first use. Write methods report
 * success as a boolean derived from affected row counts, and read methods return new lists owned
 * by the caller. normalizeUrl only transforms strings and never touches the database.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class BlacklistDao {

    public static String url404Override = "http://portal.example/404_override?lang=";
    public static String warnUrl = "http://portal.example/warn?url=";
    public static String warnBlacklistUrl = "http://portal.example/warn_blacklist?lang=";
    /**
     * Built once when the class loads, with the device's API level appended after the fixed
     * parameter as a bare query item.
     */
    public static String homeUrl = "http://portal.example?v=4000349&" + Build.VERSION.SDK_INT;
    public static String yahooUrl = "https://www.yahoo.co.jp";
    public static String googleUrl = "https://www.google.co.jp";

    /**
     * delete all in blacklist
     *
     * @param context context
     * @return entryCount
     */
    public static int clearAll(Context context) {
        // Opened writable because rows are removed, and closed before the count is returned.
        SQLiteDatabase db = BlacklistDao.openDatabase(context, "webBlacklist.db", true);
        int entryCount = db.delete("browser_web_blacklist", null, null);
        db.close();
        return entryCount;
    }

    public static SQLiteDatabase openDatabase(Context context, String Name, boolean canWrite) {
        SQLiteDatabase db;

        // A new helper is created on each call. Version 1 matches the helper's only schema, so no
        // upgrade is triggered from here.
        SQLiteOpenHelper helper = new BlacklistDbHelper(context, Name, null, 1);

        if (canWrite) {
            db = helper.getWritableDatabase();
        } else {
            db = helper.getReadableDatabase();
        }

        return db;
    }

    public static String normalizeUrl(String url) {
        String newUrl = url;
        if (newUrl.toLowerCase().startsWith("http://")
                || newUrl.toLowerCase().startsWith("https://")
        ) {

            newUrl = newUrl.substring(
                    newUrl.indexOf("://") + 3
                    , newUrl.length()
            );

        }

        // At most one trailing slash is removed, so "a.com//" becomes "a.com/". A string without
        // an http or https scheme is only trimmed here.
        if (newUrl.endsWith("/")) {
            newUrl = newUrl.substring(0, newUrl.length() - 1);
        }

        return newUrl;
    }

    public static boolean deleteByIds(Context context, ArrayList<String> ids) {
        int updateCount = 0;
        String[] selectionArgs = new String[ids.size()];
        boolean isSuccess = true;

        SQLiteDatabase db = BlacklistDao.openDatabase(context, "webBlacklist.db", true);

        // One "_id=?" placeholder is added per id, joined by "or". Three ids give "_id=? or _id=?
        // or _id=?", which matches the three slots that toArray fills.
        String whereClause = "_id=?";
        for (int i = 1; i < ids.size(); i++) {
            whereClause += " or _id=?";
        }

        updateCount = db.delete("browser_web_blacklist", whereClause, ids.toArray(selectionArgs));

        db.close();

        // False means no listed id matched a row. True means at least one row was deleted, not
        // that every id was found.
        if (0 == updateCount) {
            isSuccess = false;
        }

        return isSuccess;
    }

    public static boolean deleteEntry(Context context, BlacklistEntry item) {
        int updateCount = 0;
        boolean isSuccess = true;

        SQLiteDatabase db = BlacklistDao.openDatabase(context, "webBlacklist.db", true);

        String whereClause = "_id=?";

        // Rows are matched by id only. An entry that never received an id keeps 0, which no
        // AUTOINCREMENT row has, so the call deletes nothing and returns false.
        String[] values = {String.valueOf(item.getEntryId())};

        updateCount = db.delete("browser_web_blacklist", whereClause, values);

        db.close();

        if (0 == updateCount) {
            isSuccess = false;
        }

        return isSuccess;
    }

    public static boolean addEntry(Context context, BlacklistEntry entry, boolean doOverwriteIfExists) {
        boolean isSuccess = true;

        Log.d("WebBlacklistCommon", "addToList");

        SQLiteDatabase db = BlacklistDao.openDatabase(context, "webBlacklist.db", true);

        ContentValues cv = new ContentValues();
        cv.put("blacklist_name", entry.getName());
        cv.put("blacklist_url", entry.getUrl());

        // insert returns -1 when the row cannot be added, for example when the URL already exists,
        // because the schema makes blacklist_url UNIQUE and NOT NULL.
        long rowId = db.insert("browser_web_blacklist", null, cv);

        // The fallback rewrites the row holding the same URL, which in effect replaces its name.
        // isSuccess changes only in this branch, when that update matches no row.
        if ((-1 == rowId) && doOverwriteIfExists) {

            cv.clear();
            cv.put("blacklist_name", entry.getName());
            cv.put("blacklist_url", entry.getUrl());

            int updateCount = db.update("browser_web_blacklist", cv, "blacklist_url=?",
                    new String[]{String.valueOf(entry.getUrl())});
            if (0 == updateCount) {
                isSuccess = false;
            }
        }

        db.close();

        return isSuccess;
    }

    public static ArrayList<BlacklistEntry> readAll(Context context) {
        ArrayList<BlacklistEntry> entryList = new ArrayList<BlacklistEntry>();
        String url = "";
        String name = "";
        int entryId = 0;

        Log.d("WebBlacklistCommon", "readList");
        // A read-only open is enough because this method only queries.
        SQLiteDatabase db = openDatabase(context, "webBlacklist.db", false);

        Cursor cursor = db.rawQuery("SELECT * FROM browser_web_blacklist", null);

        // Column positions are looked up by name once, before the loop, since SELECT * returns
        // columns in table order rather than an order fixed here.
        int nameColumn = cursor.getColumnIndex("blacklist_name");
        int urlColumn = cursor.getColumnIndex("blacklist_url");
        int entryIdColumn = cursor.getColumnIndex("_id");

        // On an empty table moveToFirst leaves the cursor past the end, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            url = cursor.getString(urlColumn);
            name = cursor.getString(nameColumn);
            // A null or empty name becomes "", so the returned entries never carry a null name.
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
            entryId = cursor.getInt(entryIdColumn);

            entryList.add(new BlacklistEntry(name, url, entryId));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return entryList;
    }

    public static ArrayList<BlacklistEntry> searchByUrl(Context context, BlacklistEntry entry) {
        ArrayList<BlacklistEntry> entryList = new ArrayList<BlacklistEntry>();
        String url = "";
        String name = "";
        int entryId = 0;

        Log.d("WebBlacklistCommon", "searchWithUrlList");
        SQLiteDatabase db = openDatabase(context, "webBlacklist.db", false);

        // The comparison with the stored URL is exact and case-sensitive. Because blacklist_url is
        // UNIQUE, the result holds zero or one entry.
        Cursor cursor = db.rawQuery("SELECT * FROM browser_web_blacklist WHERE blacklist_url=?",
                new String[]{String.valueOf(entry.getUrl())});

        int nameColumn = cursor.getColumnIndex("blacklist_name");
        int urlColumn = cursor.getColumnIndex("blacklist_url");
        int entryIdColumn = cursor.getColumnIndex("_id");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            url = cursor.getString(urlColumn);
            name = cursor.getString(nameColumn);
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
            entryId = cursor.getInt(entryIdColumn);

            entryList.add(new BlacklistEntry(name, url, entryId));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return entryList;
    }

    public static boolean updateEntry(Context context, BlacklistEntry entry) {
        int updateCount = 0;
        boolean isSuccess = true;

        SQLiteDatabase db = BlacklistDao.openDatabase(context, "webBlacklist.db", true);

        ContentValues cv = new ContentValues();
        // Both columns are written from the entry, so this can change the stored URL as well as
        // the name. The row is chosen by entryId.
        cv.put("blacklist_name", entry.getName());
        cv.put("blacklist_url", entry.getUrl());

        String whereClause = "_id=?";

        String[] values = {String.valueOf(entry.getEntryId())};

        updateCount = db.update("browser_web_blacklist", cv, whereClause, values);

        db.close();

        // False when no row has this entry's id.
        if (0 == updateCount) {
            isSuccess = false;
        }

        return isSuccess;
    }

}
