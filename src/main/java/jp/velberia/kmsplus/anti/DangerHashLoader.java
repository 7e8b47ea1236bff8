/*
 * Loads a set of 16-byte hashes from the numbered assets dangerapp_0, dangerapp_1 and so on, and
 * answers whether a given hash is in that set. load does its work only once per instance, so
 * isDangerous sees only the hashes loaded by then.
 */
package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.velberia.kmsplus.ByteArrayKey;

class DangerHashLoader {
    private boolean loaded = false;
    
    private Set<ByteArrayKey> dangerHashes = Collections.synchronizedSet(new HashSet<ByteArrayKey>());
    
    /**
     * Each read of up to 4096 bytes, up to 256 entries, is split into 16-byte keys. Reading stops
     * at end of stream or at a read whose length is not a multiple of 16, and that read's bytes
     * are not added.
     */
    private int readHashes(InputStream stream) throws IOException {
        int count = 0;
        byte[] buffer = new byte[4096];
        for (;;) {
            int bytesRead = stream.read(buffer);
            if (bytesRead <= 0 || (bytesRead % 16) != 0) {
                break;
            }
            int start;
            int endBound = bytesRead;
            for (start = 0; start < endBound; start += 16) {
                dangerHashes.add(new ByteArrayKey(buffer, start, start + 16));
                count++;
            }
        }
        return count;
    }
    
    public Boolean isDangerous(ByteBuffer hash) {
        // The key is built from the buffer's whole backing array, so position and limit play no
        // part.
        return dangerHashes.contains(new ByteArrayKey(hash.array()));
    }
    
    public void load(Context context) {
        if (loaded) {
            return;
        }
        // Set before loading, so later calls return at once even if an asset failed to load.
        loaded = true;
        
        String filename;
        int i = 0;
        // reads dangerapp_0, dangerapp_1, ... until an asset can no longer be read
        for (;;) {
            InputStream stream = null;
            filename = "dangerapp_" + String.valueOf(i);
            try {
                try {
                    stream = context.getResources().getAssets().open(filename);
                    int count = readHashes(stream);
                    Log.d("Load", "Succeed " + filename + " count: " + String.valueOf(count));
                }
                finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            } catch (IOException e) {
                // The first asset that can't be opened or read ends the loop, and the log line
                // below names it.
                break;
            }
            ++i;
        }        
        Log.d("Load", "Failed " + filename);
    }

};
