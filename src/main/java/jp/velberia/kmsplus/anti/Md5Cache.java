/*
 * Caches file MD5s under a key built from a file's name and modification time, so a file changed
 * since it was hashed misses the cache. Entries come from two places: loadDbCache reads the
 * filemd5cache table into dbCache once, and cacheMd5 adds entries to memoryCache only. lookupMd5
 * tries dbCache first and then memoryCache. Both maps are synchronized, so lookups may come from
 * several threads.
 */
package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.ByteArrayKey;
import jp.velberia.kmsplus.HexUtils;

class Md5Cache {
	private boolean loaded = false;
    
    // map<key: md5(filename + time), value: filemd5>
    private Map<ByteArrayKey, byte[]> memoryCache = Collections.synchronizedMap(new HashMap<ByteArrayKey, byte[]>());
    private Map<ByteArrayKey, byte[]> dbCache = Collections.synchronizedMap(new HashMap<ByteArrayKey, byte[]>());
	
	/**
	 * Writes the MD5 of the file name followed by the decimal time into key. For example, "a.apk"
	 * with time 1700 hashes the string "a.apk1700". key needs 16 bytes free. The method returns
	 * false only when no MD5 digest is available.
	 */
	private boolean computeKey(String fileName, int fileModTime, ByteBuffer key) {
        String s = fileName + String.valueOf(fileModTime);
        MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
        // getBytes uses the platform default charset.
        digest.update(s.getBytes());
        key.put(digest.digest());
		return true;
	}
    /**
     * Each row's hex filename becomes a key and its hex md5 the value. The loaded flag turns
     * repeat calls into no-ops, and the finally block closes the cursor, database and helper even
     * if the query throws.
     */
    public void loadDbCache(Context context) {
        if (loaded) {
            return;
        }
        loaded = true;
        SQLiteOpenHelper helper = new AntiScanDbHelper(context, "anti_scan_db", null, 2);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("filemd5cache", null, null, null, null, null, null);
            int filenameColumnIndex = cursor.getColumnIndex("filename");
            int md5ColumnIndex = cursor.getColumnIndex("md5");
            
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                byte[] keyBytes = HexUtils.hexToBytes(cursor.getString(filenameColumnIndex));
                byte[] valueBytes = HexUtils.hexToBytes(cursor.getString(md5ColumnIndex));
                dbCache.put(new ByteArrayKey(keyBytes), valueBytes);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
            helper.close();
        }
    }
    /**
     * Stores md5's backing array itself, not a copy, so later writes to that buffer change the
     * cached entry.
     */
    public void cacheMd5(String fileName, int fileLastModifiedTime, ByteBuffer md5) {
        ByteBuffer key = ByteBuffer.allocate(16);
        if (!computeKey(fileName, fileLastModifiedTime, key)) {
        	return;
        }
            
        Log.d("CalcMd5", "cache filemd5, key=" + HexUtils.toHex(key.array()) + " value=" + HexUtils.toHex(md5.array()));
        memoryCache.put(new ByteArrayKey(key.array()), md5.array());
    }
    /**
     * On a hit, copies the stored bytes into md5, which needs enough room or put throws
     * BufferOverflowException. Returns false on a miss or when the key can't be computed.
     */
    public boolean lookupMd5(String fileName, int fileLastModifiedTime, ByteBuffer md5) {
        ByteBuffer key = ByteBuffer.allocate(16);
        if (!computeKey(fileName, fileLastModifiedTime, key)) {
        	return false;
        }
        byte[] value = dbCache.get(new ByteArrayKey(key.array()));
        if (value == null) {
        	value = memoryCache.get(new ByteArrayKey(key.array()));
        }
        if (value != null) {
            md5.put(value);
            
            Log.d("CalcMd5", String.format("%s, hit cache, key=%s, value=%s",
            		fileName, HexUtils.toHex(key.array()), 
            		HexUtils.toHex(md5.array())));
            return true;
        } else {
            return false;
        }
    }
}
