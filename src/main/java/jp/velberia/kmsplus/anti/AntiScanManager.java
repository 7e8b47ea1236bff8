/*
 * Runs a malware scan over installed apps and, when deep scan is enabled, over APK files found by
 * an SdCardScanner walk, and arms the alarm for recurring scans. scanAll builds a ScanItem per
 * package and passes it to scanPackage. scanPackage gets a local verdict from the shared
 * AppStateScanner, records dangerous items in the shared ScanResultCache and can batch safe items
 * for CloudScanClient. DeepScanTask shares the manager's cache, cancel flag and pending batch.
 * onProgress and onScanFinished are empty hooks for subclasses, and cancel may be called from
 * another thread while scanAll runs.
 */
package jp.velberia.kmsplus.anti;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.clear.SdCardScanner;

public class AntiScanManager {
    /**
     * Read after each installed package and each visited file; volatile so a cancel from another
     * thread is seen by the scanning thread.
     */
    private volatile Boolean cancelled = false;
    protected Context context;
    /**
     * False only while scanAll runs, so a second call returns false instead of starting an
     * overlapping scan.
     */
    private Boolean ready = true;
    private ScanResultCache cache;
    private AppStateScanner scanner;
    /**
     * Failed cloud batch queries; at 3, scanPackage stops queueing items. Nothing in this class
     * resets it, so the limit spans every scan made by this instance.
     */
    private int failCount;

    public AntiScanManager(Context context) {
        this.context = context;
        this.scanner = AppStateScanner.getInstance(context);
        this.cache = ScanResultCache.getInstance(context.getApplicationContext());
        return;
    }
    /**
     * Mode 2 cancels the alarm, 0 repeats weekly on the stored day, 1 repeats daily, and any other
     * mode returns without touching the alarm. Only the hour and minute of the stored time are
     * used, applied to today's date.
     */
    public static void scheduleScan(Context context)
    {
        Intent it = new Intent(context, jp.velberia.kmsplus.anti.ScheduleScanReceiver.class);
        AppPreferences settings = AppPreferences.getInstance(context);
        int mode = settings.getScheduleScanMode();
        if (2 == mode)
        {
            AppUtils.cancelAlarm(context, "jp.velberia.kmsplus.schedule_scan", it);
            return;
        }
        settings = AppPreferences.getInstance(context);
        int day = settings.getScheduleScanDate();
        long time = settings.getScheduleScanTime();

        Calendar tempCal = Calendar.getInstance();
        tempCal.setTimeInMillis(time);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, tempCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, tempCal.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long interval = AlarmManager.INTERVAL_DAY;
        switch (mode) {
            case 0: //每周
                // The stored day is used directly as a Calendar.DAY_OF_WEEK value, which moves the
                // date within the current week, so it can land before now.
                cal.set(Calendar.DAY_OF_WEEK, day);
                interval *= 7;
                break;
            case 1: //每天
                interval *= 1;
                break;
            default:
                return;
        }

        // A first trigger already in the past moves one period ahead: daily at 08:00 with now at
        // 09:30 becomes 08:00 tomorrow; weekly moves 7 days.
        final Calendar now = Calendar.getInstance();
        if (cal.getTimeInMillis() < now.getTimeInMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, (int)(interval / AlarmManager.INTERVAL_DAY));
        }

        AppUtils.scheduleRepeatingAlarm(context, "jp.velberia.kmsplus.schedule_scan", cal.getTimeInMillis(), interval, it);
    }

    /**
     * A successful verdict sets the action to 0, while an item without a usable verdict gets -100
     * or the client's error code. Only an action of 0 or more with a dangerous state is cached,
     * keyed by package name rather than by path as in scanPackage.
     */
    private void logCloudResults(List<ScanResult2> cloudList) {
        if (cloudList == null) {
            return;
        }
        for (ScanResult2 queryItem : cloudList) {
            int state = queryItem.getAppInfo().result.state;
            int action = queryItem.getAction();
            if (action >= 0 && state == AppStateScanner.DANGERIUS) {
                Log.e("AntiScanManager", String.format("cloud find virus, package:%s, err:%d, state:%d",
                        queryItem.getAppInfo().packageName, queryItem.getAction(), state));
                cache.add(queryItem.getAppInfo().packageName, queryItem.getAppInfo());
            } else {
                Log.d("AntiScanManager", String.format("cloud, package:%s, err:%d, state:%d",
                        queryItem.getAppInfo().packageName, queryItem.getAction(), state));
            }
        }
    }


    public ScanResultCache getCache() {
        return cache;
    }

    /**
     * Called once per scanned item with a 1-based index; installed apps report after their
     * verdict, deep-scan APKs before theirs.
     */
    public void onProgress(ScanItem item, int index, int total) {

    }

    public void onScanFinished() {

    }

    /**
     * Dangerous items get an uninstall operator if installed, or a delete operator for a loose
     * APK, and are cached by path. A safe item is queued only when useCloud and cloudScan are both
     * true and fewer than 3 batches have failed. The tenth queued item sends the whole batch,
     * caches its results and clears the list. scanAll sends any partial batch at the end.
     */
    protected void scanPackage(ScanItem item, PackageManager pm, boolean useCloud, boolean cloudScan, CloudScanClient cloudClient, List<ScanResult2> cloudList) {
        item.result = scanner.scanFile(item.path);
        if (item.result.state == AppStateScanner.DANGERIUS) {
            item.result.operator = item.installed ? PsOperatorStatus.ePSOperator_UnInstall : PsOperatorStatus.ePSOperator_Delete;
        }
        final int state = item.result.state;
        if (state == AppStateScanner.DANGERIUS) {
            cache.add(item.path, item);
        } else if (state == AppStateScanner.SAFE && useCloud && cloudScan && (failCount < 3)) {
            ScanResult2 queryItem = new ScanResult2();
            queryItem.setAppInfo(item);
            cloudList.add(queryItem);
            if (cloudList.size() == 10) {
                boolean cloudOk = cloudClient.queryCloud(cloudList);
                logCloudResults(cloudList);
                if (!cloudOk) {
                    Log.e("AntiScanManager", "cloud err");
                    failCount++;
                }
                cloudList.clear();
            }
        }
        Log.i("AntiScanLog ->", String.format("%s %s", item.appName, item.result.state));

    }

    public Boolean isReady() {
        return ready;
    }

    public void resetScanner() {
        if (scanner != null) {
            scanner.release();
        }
    }

    /**
     * Runs synchronously on the calling thread. Returns false if a scan is already running or no
     * scanner is available, otherwise true when the scan finishes or is cancelled. clearAll resets
     * the file count and the stored log first, so the results cover only this run.
     */
    public Boolean scanAll() {
        if (!ready) {
            return false;
        }
        if (scanner == null) {
            waitForScanner();
        }
        if (scanner == null) {
            return false;
        }
        cancelled = false;
        cache.clearAll();
        ready = false;

        final List<ApplicationInfo> applicationInfos = context.getPackageManager().getInstalledApplications(0);
        final PackageManager pm = context.getPackageManager();
        int progressIndex = 0;
        // The total leaves out this app's own package, which the loop skips: 50 installed packages
        // give 49. A list of one stays at 1.
        int progressTotal = applicationInfos.size();
        if (progressTotal > 1) {
            progressTotal -= 1;
        }

        CloudScanClient cloudClient = new CloudScanClient();
        ArrayList<ScanResult2> cloudList = new ArrayList<ScanResult2>();

        boolean cloudScan = AppPreferences.getInstance(context).isEnabled();

        for (ApplicationInfo appInfo : applicationInfos) {
            ScanItem item = new ScanItem();
            if (appInfo.packageName.equals(context.getPackageName())) {
                continue;
            }
            progressIndex++;
            cache.incrementFileCount();

            try {
                item.appName = pm.getApplicationLabel(appInfo).toString();
            } catch (Exception e) {
                item.appName = appInfo.packageName;
            }
            item.path = appInfo.sourceDir;
            item.packageName = appInfo.packageName;
            item.icon = appInfo.loadIcon(pm);
            item.installed = true;

            scanPackage(item, pm, false, cloudScan, cloudClient, cloudList);
            onProgress(item, progressIndex, progressTotal);

            if (cancelled) {
                break;
            }
        }

        // The deep scan continues the progress numbering and shares the pending cloud batch, so
        // the single flush below covers both phases.
        boolean isDeep = AppPreferences.getInstance(context).isDeepScan();
        if (isDeep) {
            new DeepScanTask(pm, progressIndex, false, cloudScan, progressTotal, cloudClient, cloudList).scanSdCard();
        }

        // After a cancel, a partial batch is dropped without being queried.
        if (!cancelled) {
            if (!cloudList.isEmpty()) {
                boolean cloudOk = cloudClient.queryCloud(cloudList);
                logCloudResults(cloudList);
                if (!cloudOk) {
                    Log.e("AntiScanManager", "cloud err");
                    failCount++;
                }
                cloudList.clear();
            }
        }
        onScanFinished();
        ready = true;
        resetScanner();
        return true;
    }


    public void cancel() {
        cancelled = true;
    }

    /**
     * Waits on this manager's monitor for up to 5 seconds. An interrupt is swallowed, so the
     * caller must recheck the scanner.
     */
    protected synchronized void waitForScanner() {
        try {
            wait(5000);
        } catch (InterruptedException e) {
            // NOP
        }
    }

    /**
     * progressIndex and progressTotal are copies of scanAll's counters. The numbers it reports
     * continue from the installed-app phase but do not flow back to scanAll.
     */
    class DeepScanTask extends SdCardScanner {
        private PackageManager packageManager;
        private int progressIndex;
        private boolean allowCloud;
        private boolean cloudEnabled;
        private int progressTotal;
        private CloudScanClient cloudClient;
        private List<ScanResult2> cloudList;

        public DeepScanTask(final PackageManager packageManager, int progressIndex, boolean useCloud, boolean cloudScan, int progressTotal, CloudScanClient cloudClient, List<ScanResult2> cloudList) {
            this.packageManager = packageManager;
            this.progressIndex = progressIndex;
            this.allowCloud = useCloud;
            this.cloudEnabled = cloudScan;
            this.progressTotal = progressTotal;
            this.cloudClient = cloudClient;
            this.cloudList = cloudList;
        }

        /**
         * Returns !cancelled for directories and files alike, so a cancel reaches the walk on the
         * next visit. Only names whose extension equals "apk" exactly are scanned. Each one raises
         * both counters, so after 49 installed apps the first APK reports 50 of 50. An archive
         * that getPackageArchiveInfo cannot parse is counted but not scanned.
         */
        @Override
        public boolean onFileVisited(String fileName, String path, long length, boolean isDir) {
            if (isDir) {
                return !cancelled;
            }
            String ext = AppUtils.getFileExtension(fileName);
            if (!TextUtils.isEmpty(ext)) {
                if (ext.equals("apk")) {
                    Log.d("AntiScanManager", "deep scan " + path);
                    cache.incrementFileCount();
                    progressTotal++;
                    progressIndex++;
                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null) {
                        // Pointing both source paths at the archive lets getApplicationLabel and
                        // loadIcon read from the uninstalled APK.
                        packageInfo.applicationInfo.sourceDir = path;
                        packageInfo.applicationInfo.publicSourceDir = path;
                        ScanItem item = new ScanItem();

                        try {
                            item.appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                        } catch (Exception e) {
                            item.appName = packageInfo.applicationInfo.packageName;
                        }
                        item.path = path;
                        item.packageName = packageInfo.applicationInfo.packageName;
                        item.icon = packageInfo.applicationInfo.loadIcon(packageManager);
                        item.installed = false;

                        AntiScanManager.this.onProgress(item, progressIndex, progressTotal);
                        AntiScanManager.this.scanPackage(item, packageManager, allowCloud, cloudEnabled, cloudClient, cloudList);
                    }
                }
            }

            return !cancelled;
        }
    }
}
