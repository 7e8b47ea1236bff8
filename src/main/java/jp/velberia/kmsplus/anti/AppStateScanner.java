/*
 * Gives a file a verdict by its MD5 digest. The dangerous-hash set and the per-file digest cache
 * are loaded once. The file's digest is then computed or looked up and checked first against the
 * dangerous set, then against the shared VerdictCache of earlier cloud answers. One lazily created
 * instance is shared by all callers.
 */
package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.HexUtils;

public class AppStateScanner {
    private static AppStateScanner instance;
    private Context context;
    private boolean initialized = false;
    private DangerHashLoader dbCache = new DangerHashLoader();
    private Md5Cache fileCache = new Md5Cache();
    private VerdictCache verdictCache = VerdictCache.getInstance();

    private AppStateScanner(Context context) {
        this.context = context;
    }

    public static AppStateScanner getInstance(Context context) {
        if (instance == null) {
            instance = new AppStateScanner(context);
        }
        return instance;
    }

    /**
     * Fills buffer with the 16-byte MD5 of the file. A digest-cache hit for the same name and size
     * returns without reading the file. Otherwise the file is hashed in 4096-byte reads and the
     * digest is cached under name and size, taking the size from available().
     */
    private boolean checkFile(String fileName, ByteBuffer buffer) throws IOException, NoSuchAlgorithmException {
        File file = new File(fileName);
        FileInputStream stream = new FileInputStream(file);
        int fileSize = stream.available();

        if (fileCache.lookupMd5(fileName, fileSize, buffer)) {
            stream.close();
            return true;
        }

        MessageDigest digest = MessageDigest.getInstance("MD5");

        int bufferSize = 8192;
        byte[] readBuffer = new byte[bufferSize];
        int readBytes =  -1;
        try {
            while ((readBytes = stream.read(readBuffer, 0, bufferSize / 2)) > 0) {
                digest.update(readBuffer, 0, readBytes);
            }
        }
        finally {
            stream.close();
        }

        buffer.put(digest.digest());
        fileCache.cacheMd5(fileName, fileSize, buffer);
        Log.d("CalcMd5", "Succeed: " + fileName + " " + HexUtils.toHex(buffer.array()));

        return true;
    }

    /**
     * State codes held in ScanResult.state and sent back by the cloud; a safe cloud answer is
     * later read back from VerdictCache as NON_INSTALLED.
     */
    public static final int SAFE = 1;
    public static final int NON_INSTALLED = 2;
    public static final int DANGERIUS = 3;

    /**
     * The first call loads both caches under the instance lock, so concurrent first calls load
     * them once. A hash in the dangerous set wins over any cached cloud verdict. If hashing
     * throws, the state stays SAFE.
     */
    public ScanResult scanFile(String filePath) {
        synchronized (this) {
            if (!this.initialized) {
                dbCache.load(context);
                fileCache.loadDbCache(context);
                this.initialized = true;
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(16);
        int result = SAFE;
        try {
            if (!checkFile(filePath, buffer)) {
                result = SAFE;
            }
            else if (dbCache.isDangerous(buffer)) {
                result = DANGERIUS;
            }
            else {
                result = verdictCache.get(buffer.array());
                if (result != SAFE) {
                    Log.e("AppStateScan", String.format("hit cloud cache, %d, %s", result, filePath));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ScanResult scanResult = new ScanResult();
        scanResult.state = result;
        scanResult.md5 = buffer.array();
        return scanResult;
    }

    public void release() {

    }
}
