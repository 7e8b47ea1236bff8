/*
 * Manages the keyword list kept in the phone_block_keyword table of the "phone_block" database.
 * Each method opens the database through a new PhoneBlockDbHelper and closes it before returning.
 * getKeywords caches the whole table in a set on first use. removeKeyword refreshes that cache
 * itself, while addKeyword notifies the phone_block URI, and PhoneBlockDbObserver's onChange
 * reloads the keywords. containsKeyword queries the database on every call instead of using the
 * cache.
 */
package jp.velberia.kmsplus.block;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class PhoneBlockKeywordManager {

    private Context context;
    private Set<String> keywords;
    /**
     * One shared instance, which keeps the Context from the first getInstance call.
     */
    private static PhoneBlockKeywordManager instance;

    private PhoneBlockKeywordManager(Context context) {
        this.context = context;
    }

    public static PhoneBlockKeywordManager getInstance(Context context) {
        if(instance == null) {
            instance = new PhoneBlockKeywordManager(context);
        }
        return instance;
    }

    private Set<String> loadKeywords() {
        Set<String> keywords = new HashSet<String>();

        SQLiteOpenHelper dbHelper = new PhoneBlockDbHelper(context, "phone_block");
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("phone_block_keyword", null, null, null, null, null, null);
        int columnIndex = cursor.getColumnIndex("keyword");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            keywords.add(cursor.getString(columnIndex));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        
        return keywords;
    }

    /**
     * The cache is null until the first call. After that the same set object is returned until
     * reloadKeywords replaces it.
     */
    public Set<String> getKeywords() {
        if(keywords == null) {
            keywords = loadKeywords();
        }
        return keywords;
    }

    /**
     * Null or empty keywords are rejected. Because the keyword column is UNIQUE, inserting an
     * existing keyword makes insert return -1, so the result is false for duplicates as well as
     * for other failures.
     */
    public boolean addKeyword(String keyword) {
        if(TextUtils.isEmpty(keyword)) {
            return false;
        }
        SQLiteOpenHelper dbHelper = new PhoneBlockDbHelper(context, "phone_block");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        
        long id = db.insert("phone_block_keyword", null, values);

        db.close();
        
        context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);

        return id != -1;
    }

    public boolean removeKeyword(String keyword) {
        if(TextUtils.isEmpty(keyword)) {
            return false;
        }
        SQLiteOpenHelper dbHelper = new PhoneBlockDbHelper(context, "phone_block");
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Matches the keyword column exactly. Since the column is UNIQUE, at most one row can
        // match, so true means that single row was removed.
        int count = db.delete("phone_block_keyword", "keyword=?", new String[]{keyword});

        db.close();
        if(count > 0) {
            reloadKeywords();
        }
        return count == 1;
    }

    public void reloadKeywords() {
        this.keywords = loadKeywords();
    }

    public boolean containsKeyword(String keyword) {
    	boolean isContain=false;
        SQLiteOpenHelper dbHelper = new PhoneBlockDbHelper(context, "phone_block");
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Matches with SQL "=", which under SQLite's default binary collation is exact and
        // case-sensitive, so "Spam" does not match "spam".
        Cursor result = db.query("phone_block_keyword", null, "keyword=?", new String[] { keyword }, null, null, null);
        int  count =result.getCount();
        result.close();
        db.close();
        if (count!=0) {
        	isContain =true;
			}else {
                isContain=false;
            }     

        return isContain;
    }
}
