/*
 * Keeps bookmarks, each a name plus a unique URL, in a local SQLite table and returns them as
 * BookmarkEntry lists. Each method opens its own connection through openDatabase and closes it
 * before returning, so no connection is held between calls. openDatabase builds a new
 * BookmarkDbHelper at version 1, which creates the table on first open. Writes report a boolean
 * derived from affected row counts, and reads return fresh lists owned by the caller. Rows can be
 * deleted by id, by a list of ids, by exact URL, or all at once.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class BookmarkDao {

    public static String bookmarkPage = "bookmark_page";
    /**
     * delete all in bookmark
     *
     * @param context context
     * @return entryCount
     */
    public static int clearAll(Context context) {
        // Opened writable for the delete, and closed before the count is returned.
        SQLiteDatabase db = BookmarkDao.openDatabase(context, "webBookmarklist.db", true);
        int entryCount = db.delete("browser_web_bookmark", null, null);
        db.close();
        return entryCount;
    }

    public static SQLiteDatabase openDatabase(Context context, String Name, boolean canWrite) {
        SQLiteDatabase db;

        // A fresh helper is created per call. Version 1 is the helper's only schema, so no upgrade
        // runs from here.
        SQLiteOpenHelper helper = new BookmarkDbHelper(context, Name, null, 1);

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

        // Only one trailing slash is removed, so "b.jp//" becomes "b.jp/".
        if (newUrl.endsWith("/")) {
            newUrl = newUrl.substring(0, newUrl.length() - 1);
        }

        return newUrl;
    }

    /**
     * delete item by url
     */
    public static boolean deleteByUrl(Context context, String url) {
        int updateCount = 0;
        boolean isSuccess = true;

        SQLiteDatabase db = BookmarkDao.openDatabase(context, "webBookmarklist.db", true);

        // The URL must equal the stored value exactly, including case, so false means no bookmark
        // had that URL.
        String whereClause = "bookmark_url=?";

        String[] values = {url};

        updateCount = db.delete("browser_web_bookmark", whereClause, values);

        db.close();

        if (0 == updateCount) {
            isSuccess = false;
        }

        return isSuccess;
    }

    public static boolean deleteByIds(Context context, ArrayList<String> ids) {
        int updateCount = 0;
        String[] selectionArgs = new String[ids.size()];
        boolean isSuccess = true;

        SQLiteDatabase db = BookmarkDao.openDatabase(context, "webBookmarklist.db", true);

        // Builds one placeholder per id joined with "or". Two ids give "_id=? or _id=?", which
        // lines up with the two-slot array filled by toArray.
        String whereClause = "_id=?";
        for (int i = 1; i < ids.size(); i++) {
            whereClause += " or _id=?";
        }

        updateCount = db.delete("browser_web_bookmark", whereClause, ids.toArray(selectionArgs));
        db.close();

        // True as soon as any listed row was deleted, even if other ids were absent.
        if (0 == updateCount) {
            isSuccess = false;
        }

        return isSuccess;
    }

    public static boolean deleteEntry(Context context, BookmarkEntry item) {
        int updateCount = 0;
        boolean isSuccess = true;

        SQLiteDatabase db = BookmarkDao.openDatabase(context, "webBookmarklist.db", true);

        String whereClause = "_id=?";

        // Matched by row id alone. An entry still at the default id 0 matches no AUTOINCREMENT row
        // and returns false.
        String[] values = {String.valueOf(item.getEntryId())};

        updateCount = db.delete("browser_web_bookmark", whereClause, values);

        db.close();

        if (0 == updateCount) {
            isSuccess = false;
        }

        return isSuccess;
    }

    public static boolean addEntry(Context context, BookmarkEntry entry, boolean doOverwriteIfExists) {
        boolean isSuccess = true;

        Log.d("WebBookmarklistCommon", "addToList");

        SQLiteDatabase db = BookmarkDao.openDatabase(context, "webBookmarklist.db", true);

        ContentValues cv = new ContentValues();
        cv.put("bookmark_name", entry.getName());
        cv.put("bookmark_url", entry.getUrl());

        // Returns -1 when the row is rejected, for example a duplicate or null URL under the
        // UNIQUE NOT NULL bookmark_url column.
        long rowId = db.insert("browser_web_bookmark", null, cv);

        // On a rejected insert with overwrite requested, the existing row with the same URL gets
        // this entry's name. Only a zero-row update here turns the result false.
        if ((-1 == rowId) && doOverwriteIfExists) {

            cv.clear();
            cv.put("bookmark_name", entry.getName());
            cv.put("bookmark_url", entry.getUrl());

            int updateCount = db.update("browser_web_bookmark", cv, "bookmark_url=?",
                    new String[]{String.valueOf(entry.getUrl())});
            if (0 == updateCount) {
                isSuccess = false;
            }
        }

        db.close();

        return isSuccess;
    }

    public static ArrayList<BookmarkEntry> readAll(Context context) {
        ArrayList<BookmarkEntry> entryList = new ArrayList<BookmarkEntry>();
        String url = "";
        String name = "";
        int entryId = 0;

        Log.d("WebBookmarklistCommon", "readList");
        // Opened read-only since only a query runs.
        SQLiteDatabase db = openDatabase(context, "webBookmarklist.db", false);

        Cursor cursor = db.rawQuery("SELECT * FROM browser_web_bookmark", null);

        // Column indexes are resolved by name before the loop rather than assumed from SELECT *
        // order.
        int nameColumn = cursor.getColumnIndex("bookmark_name");
        int urlColumn = cursor.getColumnIndex("bookmark_url");
        int entryIdColumn = cursor.getColumnIndex("_id");

        // An empty table leaves the cursor already past the end, so an empty list comes back.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            url = cursor.getString(urlColumn);
            name = cursor.getString(nameColumn);
            // A null or empty name becomes "" in the returned entry.
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
            entryId = cursor.getInt(entryIdColumn);

            entryList.add(new BookmarkEntry(name, url, entryId));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return entryList;
    }

    public static ArrayList<BookmarkEntry> searchByUrl(Context context, BookmarkEntry entry) {
        ArrayList<BookmarkEntry> entryList = new ArrayList<BookmarkEntry>();
        String url = "";
        String name = "";
        int entryId = 0;

        Log.d("WebBookmarklistCommon", "searchWithUrlList");
        SQLiteDatabase db = openDatabase(context, "webBookmarklist.db", false);

        // Matches the stored URL exactly and case-sensitively. The UNIQUE constraint limits the
        // result to zero or one bookmark.
        Cursor cursor = db.rawQuery("SELECT * FROM browser_web_bookmark WHERE bookmark_url=?",
                new String[]{String.valueOf(entry.getUrl())});

        int nameColumn = cursor.getColumnIndex("bookmark_name");
        int urlColumn = cursor.getColumnIndex("bookmark_url");
        int entryIdColumn = cursor.getColumnIndex("_id");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            url = cursor.getString(urlColumn);
            name = cursor.getString(nameColumn);
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
            entryId = cursor.getInt(entryIdColumn);

            entryList.add(new BookmarkEntry(name, url, entryId));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return entryList;
    }

    public static boolean updateEntry(Context context, BookmarkEntry entry) {
        int updateCount = 0;
        boolean isSuccess = true;

        SQLiteDatabase db = BookmarkDao.openDatabase(context, "webBookmarklist.db", true);

        ContentValues cv = new ContentValues();
        // Name and URL are both overwritten on the row chosen by entryId, so a changed URL is
        // saved too.
        cv.put("bookmark_name", entry.getName());
        cv.put("bookmark_url", entry.getUrl());

        String whereClause = "_id=?";

        String[] values = {String.valueOf(entry.getEntryId())};

        updateCount = db.update("browser_web_bookmark", cv, whereClause, values);

        db.close();

        // False when no row carries this entry's id.
        if (0 == updateCount) {
            isSuccess = false;
        }

        return isSuccess;
    }

}
