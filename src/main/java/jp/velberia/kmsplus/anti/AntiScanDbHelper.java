/*
 * Opens the scan database and, when the file is first created, builds three tables: defenselog for
 * recorded actions, filemd5cache for cached hashes, and scanlog keyed by file path. The defenselog
 * and filemd5cache statements are also echoed to the log under the tag "db".
 */
package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper
 *
 */
public class AntiScanDbHelper extends SQLiteOpenHelper {

    public AntiScanDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public void onCreate(SQLiteDatabase db){

        // actiontime needs no value on insert, because SQLite fills it with the device's local
        // time.
        db.execSQL("create table defenselog"+
                "(id INTEGER, packagename VARCHAR(128), appName VARCHAR(128)," +
                " actiontype INTEGER, sate INTEGER, " +
                "actiontime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')))");
        Log.d("db", "create table defenselog"+
                "(id INTEGER, packagename VARCHAR(128), appName VARCHAR(128)," +
                " actiontype INTEGER, sate INTEGER, " +
                "actiontime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')))");
        // Both columns hold hex text, so a 32-character MD5 digest fits in VARCHAR(33).
        db.execSQL("create table filemd5cache" +
                "(filename VARCHAR(33) NOT NULL PRIMARY KEY, md5 VARCHAR(33))");
        Log.d("db", "create table filemd5cache" +
                "(filename VARCHAR(33) NOT NULL PRIMARY KEY, md5 VARCHAR(33))");
        db.execSQL("create table scanlog"+
                "(filepath VARCHAR(128) NOT NULL PRIMARY KEY," +
                "packagename VARCHAR(128),operator INTEGER, installed INTEGER)");
    }

    /**
     * Nothing runs on a version change, so existing tables keep the schema they were created with.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
