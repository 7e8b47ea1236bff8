/*
 * Keeps items found dangerous, keyed by file path or package name, in a synchronized map mirrored
 * row by row in the scanlog table of an SQLite database. It also keeps a scanned-file counter in
 * shared preferences. The single instance loads both on creation, and each add or remove writes
 * through to the table, so results survive a restart. The counter is written back only by
 * saveFileCount.
 */
package jp.velberia.kmsplus.anti;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanResultCache {
    private static ScanResultCache instance;
    private Context context;
    private Map<String, ScanItem> entries;
    private int fileCount;

    private ScanResultCache(Context context) {
        this.context = context;
        loadFromDb();
    }

    private int getIntPref(String key, int defaultValue) {
        return context.getSharedPreferences("anti_scan", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static ScanResultCache getInstance(Context context) {
        if (instance == null) {
            instance = new ScanResultCache(context);
        }
        return instance;
    }

    /**
     * Codes 0, 1 and 2 give UnInstall, UnInstalled and Delete; any other code, such as 7, gives
     * Deleted.
     */
    private PsOperatorStatus operatorFromCode(int code) {
        switch (code) {
            case 0:
                return PsOperatorStatus.ePSOperator_UnInstall;
            case 1:
                return PsOperatorStatus.ePSOperator_UnInstalled;
            case 2:
                return PsOperatorStatus.ePSOperator_Delete;
            default:
                return PsOperatorStatus.ePSOperator_Deleted;
        }
    }

    /**
     * Stores the operator as its enum ordinal, so item.result and its operator must be non-null.
     * Each write opens and closes its own database connection.
     */
    private void insertLog(ScanItem item) {
        AntiScanDbHelper dbHelper = new AntiScanDbHelper(context , "anti_scan_db", null, 2);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("filepath", item.path);
        values.put("packagename", item .packageName);
        values.put("operator", item.result.operator.ordinal());
        values.put("installed", item.installed);
        db.insert("scanlog", null, values);
        db.close();
    }

    private void deleteLog(String filePath) {
        AntiScanDbHelper dbHelper = new AntiScanDbHelper(context, "anti_scan_db", null, 2);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "filepath=?";
        String[] whereArgs = new String[1];
        whereArgs[0] = filePath;
        db.delete("scanlog", whereClause , whereArgs);
        db.close();
    }

    private void putIntPref(String key, int value) {
        SharedPreferences.Editor pref = context.getSharedPreferences("anti_scan", Context.MODE_PRIVATE).edit();
        pref.putInt(key, value);
        pref.commit();
    }

    private void clearLog() {
        AntiScanDbHelper dbHelper = new AntiScanDbHelper(context, "anti_scan_db", null, 2);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("scanlog", null, null);
        db.close();
    }

    /**
     * Reads columns by position: 0 is the file path, 1 the package name, 2 the operator code and 3
     * the installed flag, stored as 1 when true. Restored items carry no app name, icon, digest or
     * state.
     */
    private synchronized void loadFromDb() {
        fileCount = getIntPref("anti_scan_file_count", 0);
        entries = Collections.synchronizedMap(new HashMap<String, ScanItem>());
        AntiScanDbHelper dbHelper = new AntiScanDbHelper(context, "anti_scan_db", null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("scanlog", null, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String packageName = cursor.getString(1);
            String filePath = cursor.getString(0);
            int operator = cursor.getInt(2);
            int installed = cursor.getInt(3);
            ScanItem scanItem = new ScanItem();
            scanItem.packageName = packageName;
            scanItem.path = filePath;
            scanItem.installed = (installed == 1);
            ScanResult result = new ScanResult();
            result.operator = operatorFromCode(operator);
            scanItem.result = result;
            entries.put(filePath, scanItem);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    }

    public void incrementFileCount() {
        fileCount++;
    }

    public void remove(String key) {
        synchronized (entries) {
            entries.remove(key);
            deleteLog(key);
        }
    }

    /**
     * A key already present is ignored, so scanning the same file twice writes one row. The map
     * lock is held across the table write, so map and table change together.
     */
    public void add(String key, ScanItem value) {
        synchronized (entries) {
            if (!entries.containsKey(key)) {
                entries.put(key, value);
                insertLog(value);
            }
        }
    }

    public void removeAll(List<String> keyList) {
        for (String key : keyList) {
            remove(key);
        }
    }

    /**
     * Sets the counter to 0 in memory only; the stored value changes at the next saveFileCount.
     */
    public void clearAll() {
        fileCount = 0;
        entries.clear();
        clearLog();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Returns the live synchronized map; code iterating over it must lock the map, as with any
     * Collections.synchronizedMap.
     */
    public Map<String, ScanItem> getResults() {
        return entries;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void saveFileCount() {
        putIntPref("anti_scan_file_count", fileCount);
    }
}
