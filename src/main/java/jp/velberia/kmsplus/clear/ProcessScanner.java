/*
 * Collects per-app information: installed apps with their cache size, and running non-system apps
 * with their memory use. Each app is packed into an AppEntry and handed to protected hooks. The
 * scan methods pass each entry to onAppScanned or reportMemory and call shouldContinue after each
 * counted item. They call onScanDone when the loop ends, unless an exception escapes first. Here
 * the hooks are empty or only log, so a caller receives results only through a subclass that
 * overrides them. scanCache hands cache removal to CacheCleaner, choosing the method by API level.
 */
package jp.velberia.kmsplus.clear;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.procesManager.InstalledAppIndex;

public class ProcessScanner {

    /**
     * No-op hook that runs once after either scan loop ends, including when shouldContinue stops
     * it early.
     */
    protected void onScanDone() {

    }

    public void scanCache(Context context) {
        if (Build.VERSION.SDK_INT > 23) {
            new CacheCleaner().clearExternalCaches(context);
        } else {
            new CacheCleaner().clearAllCache(context);
        }
    }

    protected void onAppScanned(AppEntry appEntry) {

    }

    /**
     * Receives each running-process entry together with the running PSS total in kilobytes and the
     * number of entries reported so far; the base version only logs.
     */
    protected void reportMemory(AppEntry entry, int totalMemory, int backgroundCount) {
        Log.d("ProcessManager", String.format("ProcessManager totalMemory %d, background %d", totalMemory, backgroundCount));
    }

    /**
     * Called with the list size and the number of items passed so far. Returning false ends the
     * scan early, and onScanDone still runs. The base version never stops.
     */
    protected boolean shouldContinue(int totalCount, int scanCount) {
        return true;
    }

    public void scanInstalledApps(Context context) {
        Log.d("ProcessManager", "start scan cache info");
        PackageManager pm = context.getPackageManager();
        StatsReader statsReader = new StatsReader();
        List<ApplicationInfo> packList = pm.getInstalledApplications(0);
        int count = packList.size();
        int iterateNum = 0;
        final String myPackageName = context.getPackageName();

        for (ApplicationInfo appInfo : packList) {
            AppEntry entry = new AppEntry();
            long cacheSize;
            // On API 26 and up, cache bytes come from StorageStatsManager. Older releases use
            // StatsReader and add the internal and external cache sizes together.
            if (Build.VERSION.SDK_INT >= 26) {
                Log.d("ProcessManager", "sdk is above 26");
                cacheSize = getPackageCacheBytes(context, appInfo.packageName);
            } else {
                Log.d("ProcessManager", "sdk is below 26");
                final PackageStats statsObject = statsReader.getPackageStats(appInfo.packageName, pm);
                cacheSize = statsObject.cacheSize;
                cacheSize += statsObject.externalCacheSize;
            }

            entry.processName = appInfo.packageName;
            Log.d("ProcessManager", "package name:" + entry.processName);
            CharSequence label = pm.getApplicationLabel(appInfo);
            entry.label = label.toString();
            entry.cacheSize = cacheSize;

            try {
                entry.icon = pm.getApplicationIcon(appInfo.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the launcher icon, because Context.getDrawable(int) exists only
                // from API 21.
                if (Build.VERSION.SDK_INT >= 21) {
                    entry.icon = context.getDrawable(R.drawable.ic_launcher);
                } else {
                    entry.icon = context.getResources().getDrawable(R.drawable.ic_launcher);
                }
            }
            // This app is not reported, but it still counts toward iterateNum, so the progress
            // passed to shouldContinue covers the whole package list.
            if (!appInfo.packageName.equals(myPackageName)) {
                onAppScanned(entry);
            }
            if (!shouldContinue(count, ++iterateNum)) {
                break;
            }

        }
        onScanDone();
    }

    @TargetApi(26)
    public static long getPackageCacheBytes(Context context, String packageName) {
        // Stays 0 when the package is not found or the query throws, so such packages show an
        // empty cache.
        long cacheSize = 0;
        final StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        final UserHandle myUser= Process.myUserHandle();
        StorageStats stats = null;
        try {
            // Queries only the default storage volume, and only for the calling user.
            stats = storageStatsManager.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName , myUser);
            cacheSize = stats.getCacheBytes();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cacheSize;
    }

    /**
     * Inner class, so each instance is tied to a ProcessScanner. cacheSize is in bytes and
     * memorySize holds total PSS in kilobytes.
     */
    public class AppEntry {
        Drawable icon;
        String label;
        String processName;
        long cacheSize;
        long memorySize;
    }

    /**
     * API 21 and up list processes through AndroidProcesses; older releases use ActivityManager
     * and its importance values.
     */
    public void scanRunningProcesses(Context context) {
        int totalMemory = 0;
        int backgroundedProcessCount = 0;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        // Only the loop below API 21 uses this index; the API 21+ loop uses index2.
        InstalledAppIndex index = new InstalledAppIndex(context);
        PackageManager pm = context.getPackageManager();
        // Replaced on API 21+ by the AndroidProcesses list size, so count always matches the list
        // being iterated.
        int count = procs.size();
        int iterateCount = 0;
        List<AndroidAppProcess> appLists = new ArrayList<>();
        InstalledAppIndex index2 = null;

        if (Build.VERSION.SDK_INT >= 21) {
            appLists = AndroidProcesses.getRunningAppProcesses();
            count = appLists.size();
            index2 = new InstalledAppIndex(context);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            Log.d("ProcessManager", "app size is " + String.valueOf(appLists.size()));
            for (AndroidAppProcess proc : appLists) {
                AppEntry entry = new AppEntry();
                // Maps the process name to an installed app. Unresolved apps, this app and system
                // apps are skipped before iterateCount grows, so they add no progress for
                // shouldContinue.
                ApplicationInfo info = index2.findApplication(proc.name);
                if (info == null) {
                    Log.d("ProcessManager", "app info is null");
                    continue;
                } else if (info.packageName.equals(context.getPackageName())) {
                    Log.d("ProcessManager", "info package name" + info.packageName);
                    continue;
                } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    Log.d("ProcessManager", "system app");
                    continue;
                }

                if (info.loadLabel(pm) == null) {
                    Log.d("ProcessManager", "info label is null");
                    continue;
                }

                String processName = info.loadLabel(pm).toString();
                if (processName != null) {
                    entry.processName = info.packageName;
                    entry.label = processName;
                    try {
                        entry.icon = pm.getApplicationIcon(entry.processName);
                    } catch (PackageManager.NameNotFoundException e) {
                        entry.icon = context.getDrawable(R.drawable.ic_launcher);
                    }
                    // Queries memory for this single pid, so mi[0] holds its result.
                    Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[]{proc.pid});
                    // Stores the process PSS in the entry and adds it to the running total. With
                    // PSS values of 12000 and 8000 kB, totalMemory is 12000 after the first entry
                    // and 20000 after the second, and the count reaches 2.
                    totalMemory += entry.memorySize = mi[0].getTotalPss();
                    backgroundedProcessCount += 1;
                    Log.d("ProcessManager", String.format("ProcessManager totalMemory %d, background %d", totalMemory, backgroundedProcessCount) );

                } else {
                    Log.d("ProcessManager", "process name is null");
                    continue;
                }

                reportMemory(entry, totalMemory, backgroundedProcessCount);

                if (!shouldContinue(count, ++iterateCount)) {
                    break;
                }
            }

        } else {
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                Log.d("ProcessManager", "processName: " + proc.processName);
                // Processes with importance 300 or 100 are skipped but still raise iterateCount,
                // unlike the skips in the API 21+ loop.
                if (proc.importance == 300 || proc.importance == 100) {
                    iterateCount += 1;
                    continue;
                }
                AppEntry entry = new AppEntry();

                entry.processName = proc.processName;
                try {
                    entry.icon = pm.getApplicationIcon(entry.processName);
                } catch (PackageManager.NameNotFoundException e) {
                    entry.icon = context.getResources().getDrawable(R.drawable.ic_launcher);
                }
                // When no installed app matches, the raw process name becomes the label.
                ApplicationInfo info = index.findApplication(proc.processName);
                String name = null;
                if (info != null) {
                    CharSequence label = pm.getApplicationLabel(info);
                    name = label.toString();
                } else {
                    name = proc.processName;
                }
                entry.label = name;
                Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[]{proc.pid});
                totalMemory += entry.memorySize = mi[0].getTotalPss();
                backgroundedProcessCount += 1;

                reportMemory(entry, totalMemory, backgroundedProcessCount);

                if(!shouldContinue(count, ++iterateCount))
                    break;
            }
        }
        onScanDone();
    }
}
