/*
 * Frees app cache space in two separate ways. clearAllCache uses reflection to call
 * PackageManager's hidden freeStorageAndNotify, asking to free nearly the whole data partition. It
 * then blocks the calling thread on this object's monitor until the observer reports back or 3
 * seconds pass. clearExternalCaches walks every installed package and deletes the cache folder
 * under that package's Android/data directory on primary external storage.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CacheCleaner {
    /**
     * Gives the total size of the data partition (block count times block size), not its free
     * space; from API 18 the long getters avoid int overflow on large partitions.
     */
    private static long getDataPartitionSize() {
        long result = 0;
        File path = Environment.getDataDirectory();
        android.os.StatFs stat = new StatFs(path.getPath());
        if (Build.VERSION.SDK_INT >= 18) {
            long blockSize = stat.getBlockSizeLong();
            long availableBlockCount = stat.getBlockCountLong();
            result= availableBlockCount * blockSize;
        } else {
            long blockSize = stat.getBlockSize();
            long availableBlockCount = stat.getBlockCount();
            result = availableBlockCount * blockSize;
        }
        return result;

    }

    /**
     * Depth-first: a directory's children are deleted before the directory itself. The first
     * failure returns false and leaves the remaining entries in place; a directory that cannot be
     * listed returns false before anything is deleted.
     */
    private boolean deleteRecursive(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            if (children == null) {
                return false;
            }
            Log .d("ClearAppCache", "start recursive processing" + children.length);
            for (int i = 0; i < children.length; i++) {
                if (!deleteRecursive(
                    new File(file, children[i]))) {
                    return false;
                }
            }
        }

        Log.d("ClearAppCache", "delete cache file " + file.getPath() + ", " + file.getName());
        return file.delete();
    }

    /**
     * Always returns true whatever the deletion did; empty or null paths are skipped.
     */
    private boolean deleteCacheDir(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteRecursive(new File(path));
        }

        return true;
    }

    /**
     * Exists only to be notified: asBinder returns null and the completion callback just logs and
     * wakes the thread waiting in clearAllCache.
     */
    class ClearObserver implements IPackageDataObserver {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onRemoveCompleted(String packageName, boolean succeed) {
            Log.d("ClearAppCache", packageName + " succeed:" + (succeed? "succceed" : "failed"));
            notifyWaiter();
        }
    }

    private synchronized void notifyWaiter() {
        this.notifyAll();
    }

    /**
     * Returns when notifyWaiter runs or after 3000 ms, whichever comes first; an interrupt is
     * logged and also ends the wait.
     */
    private synchronized void waitForCallback() {
        try {
            wait(3000);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void clearAllCache(Context context) {
        PackageManager pm = context.getPackageManager();
        Log.d("ClearAppCache", "clearing");

        try {
            // hidden API, reached via reflection
            Method freeStorageAndNotify = pm.getClass().getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
            // Asks to free one byte less than the whole partition, e.g. 64 GiB minus one byte for
            // a 64 GiB partition, which is more than can be free while any data is stored.
            Long partitionSize = getDataPartitionSize() - 1;
            Log.d("ClearAppCache", "localLong:" + partitionSize);
            freeStorageAndNotify.invoke(pm, partitionSize, new ClearObserver());
            Log.d("ClearAppCache", "finish clear");
            // Blocks the calling thread for up to 3 seconds.
            waitForCallback();
        } catch (IllegalAccessException e) {
            Log.d("ClearAppCache", "IllegalAccessException:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d("ClearAppCache", "IllegalArgumentException:" + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.d("ClearAppCache", "InvocationTargetException:" + e.getCause());
        } catch (NoSuchMethodException e) {
            Log.d("ClearAppCache", "NoSuchMethodException:" + e.getMessage());
        }
    }

    public void clearExternalCaches(Context context) {
        PackageManager pm = context.getPackageManager();
        Log.d("ClearAppCache", "start clear");
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            // Builds the path from the primary external storage root, e.g.
            // <root>/Android/data/<package>/cache for each installed package.
            String cacheDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageInfo.packageName + "/cache";
            Log.d("ClearAppCache", cacheDir);
            deleteCacheDir(cacheDir);
        }
    }
}
