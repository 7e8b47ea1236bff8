package jp.velberia.kmsplus.clear;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads a package's sizes below API 26 through the hidden PackageManager.getPackageSizeInfo,
 * waiting up to 3,000 ms for its callback. Without an answer the sizes are all 0.
 */
public class StatsReader {
    private PackageStats stats;

    public synchronized PackageStats getPackageStats(String packageName, PackageManager pm) {
        stats = null;
        try {
            // hidden API, reached via reflection
            Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats result, boolean succeeded) {
                    synchronized (StatsReader.this) {
                        stats = result;
                        StatsReader.this.notifyAll();
                    }
                }
            });
            if (stats == null) {
                wait(3000);
            }
        } catch (Exception e) {
            Log.d("StatsReader", "getPackageSizeInfo: " + e);
        }
        return stats != null ? stats : new PackageStats(packageName);
    }
}
