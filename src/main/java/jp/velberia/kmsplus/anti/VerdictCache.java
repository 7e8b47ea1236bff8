/*
 * Keeps cloud verdicts per MD5 digest in memory for 24 hours. CloudScanClient fills it and
 * AppStateScanner reads it, both through one lazily created instance.
 */
package jp.velberia.kmsplus.anti;

import java.util.HashMap;

import jp.velberia.kmsplus.ByteArrayKey;

public class VerdictCache {
    private static VerdictCache instance;
    private HashMap<ByteArrayKey, CacheEntry> entries = new HashMap<>();
    private static long expiryMillis = 1000 * 60 * 60 * 24;

    private VerdictCache() {
    }

    public static VerdictCache getInstance() {
        if (instance == null) {
            instance = new VerdictCache();
        }
        return instance;
    }

    /**
     * A miss or an expired entry reads as SAFE, and the expired entry is removed. An entry stored
     * at 10:00 is returned until just before 10:00 the next day. A timestamp later than now, as
     * after a clock change, also counts as expired.
     */
    public int get(byte[] key) {
        synchronized (this) {
            ByteArrayKey mapKey = new ByteArrayKey(key);
            CacheEntry result = entries.get(mapKey);
            if (result == null) {
                return AppStateScanner.SAFE;
            }
            else {
                final long now = System.currentTimeMillis();
                if (now < result.timestamp || (now - result.timestamp) >= expiryMillis) {
                    entries.remove(mapKey);
                    return AppStateScanner.SAFE;
                }
            }
            return result.state;
        }
    }

    public void put(byte[] key, int state) {
        synchronized (this) {
            CacheEntry entry = new CacheEntry();
            entry.state = state;
            entry.timestamp = System.currentTimeMillis();
            entries.put(new ByteArrayKey(key), entry);
        }
    }

    class CacheEntry {
        public int state;
        public long timestamp;
    }
}
