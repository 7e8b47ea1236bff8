/*
 * Stores app lock data in a SQLite database: a table of locked package names and a table of
 * security question and answer pairs. Each read or write method opens the database, runs one
 * query, insert or delete, and closes it again. Every write then sends a change notification on
 * the same app lock content URI so observers can reload. Schema version 2 added the security
 * question table, which onCreate builds for new installs and onUpgrade adds for older ones.
 */
package jp.velberia.kmsplus.appLock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class AppLockDbHelper extends SQLiteOpenHelper {
    private static String TAG = "AppLockDBHelper";
    private Context context;

    public AppLockDbHelper(Context context) {
        // Version 2 here pairs with the oldVersion < 2 branch in onUpgrade; raising it without a
        // new branch there leaves version 2 databases unchanged.
        super(context, "applock.db", null, 2);
        this.context = context;
    }

    public ArrayList<String> getLockedPackages() {
        ArrayList<String> results = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("applock", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // Column 0 is pkg, the only column of the applock table.
            results.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return results;
    }

    public boolean addLockedPackage(String pkg) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pkg", pkg);
        // insert returns -1 on failure, which becomes false below. The pkg column has no unique
        // constraint, so adding the same package twice stores two rows.
        long row = db.insert("applock", null, values);
        db.close();
        context.getContentResolver().notifyChange(
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.applock/app_lock"),
                null);
        return row != -1;
    }

    public boolean addSecurityAnswer(PackagePair item){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("question",item.getFirst());
        values.put("answer",item.getSecond());
        long row = db.insert("applock_securityQuestion", null, values);
        db.close();
        context.getContentResolver().notifyChange(
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.applock/app_lock"),
                null);
        return row != -1;
    }

    public ArrayList<PackagePair> getSecurityAnswers() {
        ArrayList<PackagePair> results = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("applock_securityQuestion", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // The columns are _id, question and answer, so indexes 1 and 2 skip the id; rows come
            // back in whatever order the query gives, since no ORDER BY is set.
            results.add(new PackagePair(cursor.getString(1),cursor.getString(2)));
        }
        cursor.close();
        db.close();
        return results;
    }

    public boolean removeLockedPackage(String packageName) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row with this name, so duplicate rows go together; the result is true if
        // at least one row matched.
        int row = db.delete("applock", "pkg=?", new String[]{packageName});
        db.close();
        context.getContentResolver().notifyChange(
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.applock/app_lock"), null);
        return row > 0;
    }

    public boolean clearSecurityAnswers(){
        SQLiteDatabase db = getWritableDatabase();
        // Returns false when the table was already empty, even though nothing failed.
        int row = db.delete("applock_securityQuestion", null, null);
        db.close();
        context.getContentResolver().notifyChange(
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.applock/app_lock"), null);
        return row > 0;
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE  IF NOT EXISTS applock" + " (pkg TEXT  NOT NULL)");
        db.execSQL("CREATE TABLE applock_securityQuestion (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " question TEXT DEFAULT ''," + "answer" + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG,"onUpgrade");
        // A version 1 database has only the applock table, so this adds the question table with
        // the same schema onCreate uses.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE applock_securityQuestion (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " question TEXT DEFAULT ''," + "answer" + " TEXT NOT NULL)");
        }
    }
}
