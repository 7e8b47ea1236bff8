/*
 * Opens the SQLite database named by the caller at schema version 1. On first creation it makes
 * the phone_block_keyword table with an autoincrement _id and a NOT NULL UNIQUE keyword column, so
 * inserting a duplicate keyword fails.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PhoneBlockDbHelper extends SQLiteOpenHelper {

    public PhoneBlockDbHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table IF NOT EXISTS phone_block_keyword("+
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "keyword varchar(128) NOT NULL UNIQUE)";
        db.execSQL(sql);
        Log.d("db", sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
}
