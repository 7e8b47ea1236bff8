/*
 * Checks installed apps, and optionally APK files on storage, against a cloud malware service and
 * records hits in the shared ScanResultCache. startScan hashes each installed package and collects
 * the hashes into batches of 20 for MalwareCloudQuery, passing each answer to handleCloudResults.
 * It then sends the last partial batch and, when deep scan is on, runs ApkFileScanTask over the SD
 * card with the same batching. Progress reaches the UI as Handler messages, and the volatile
 * cancelled flag, set by cancel() or when no network is found, stops every loop.
 */
package jp.velberia.kmsplus.anti;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.drarivik.cloudsdk.CloudApkInfo;
import com.drarivik.cloudsdk.MalwareCloudQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.clear.SdCardScanner;

public class CloudScanner {
	private String   	  logTag                  = "CloudQueryManager";
	PackageManager        packageManager          = null;
	Context               context                 = null;         
	private ScanResultCache resultCache;
	Handler               handler  = null;
	/**
	 * Written by cancel() from other threads, hence volatile. startScan also sets it to true when
	 * it finishes, so isCancelled() returns true after a completed scan.
	 */
	volatile boolean      cancelled               = false;	
	private ScanListener listener;
	public CloudScanner(Context context, Handler handler) {
		this.context        = context;
		packageManager      = context.getPackageManager();
		this.handler        = handler;
        resultCache = ScanResultCache.getInstance(this.context.getApplicationContext());
	}
	/**
	 * Builds the item for an installed app and falls back to the package name when the label can't
	 * be read.
	 */
	private ScanItem buildAppInfo(ApplicationInfo appInfo){
		ScanItem item = new ScanItem();
		item.installed =  true;
		item.path = appInfo.sourceDir;
		item.packageName = appInfo.packageName;
		item.icon = appInfo.loadIcon(packageManager);
		try {
			item.appName = packageManager.getApplicationLabel(appInfo).toString();
		} catch (Exception e) {
			item.appName = appInfo.packageName;
		}

		return item;
	}
	private void notifyState(int state)
    {
        sendMessage(state, null, 0, 0);
    }

    /**
     * Posts what, obj, arg1 and arg2 to the handler's thread; with no handler the message is
     * dropped.
     */
    private void sendMessage(int msg, Object data1, int data2, int data3)
    {
        if (handler == null)
            return;

        Message msgObj = handler.obtainMessage();
        msgObj.what = msg;
        msgObj.obj = data1;
        msgObj.arg1 = data2;
        msgObj.arg2 = data3;
        handler.sendMessage(msgObj);
    }

    private void sleepQuietly(long timeout)
    {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
        }
    }

	/**
	 * Handles one batch: mapRet holds the cloud answers, and its keys are looked up in mapPkgInfo,
	 * which both callers key by MD5. For each answer flagged as a virus it posts state 5 and
	 * caches the item by path. It returns at once when cancelled or when either map is null, and
	 * it stops partway through the map if cancel arrives.
	 */
	private void handleCloudResults(Map<String, ScanItem> mapPkgInfo, Map<String, CloudApkInfo> mapRet) {
		if(cancelled)
			return;

		if (mapRet != null && mapPkgInfo != null) {
			for (Iterator<Map.Entry<String, CloudApkInfo>> it = mapRet.entrySet()
					.iterator(); it.hasNext() && !cancelled;) {
				Map.Entry<String, CloudApkInfo> entry = it.next();
				String strPkgName = entry.getKey();
				CloudApkInfo apk = entry.getValue();
				Log.d(logTag, "package path: " + mapPkgInfo.get(strPkgName).path);

				if (apk.IsVirus()) {
					notifyState(5);
					ScanItem appInfo = mapPkgInfo.get(strPkgName);
					ScanResult scanResult = new ScanResult();
					// installed is true for items from buildAppInfo and false for those from
					// getApkInfo, so installed apps get uninstall and stored APK files get delete.
					scanResult.operator = (appInfo.installed) ? PsOperatorStatus.ePSOperator_UnInstall :
						PsOperatorStatus.ePSOperator_Delete;
                    appInfo.result = scanResult;
					resultCache.add(appInfo.path, appInfo);
				}
			}
		}
	}
	/**
	 * Returns an empty string when the name is empty, unknown, or has no public source dir.
	 */
	private String getApkPath(String pkg){
		PackageInfo packageInfo = getPackageInfoOrNull(pkg);
		if (packageInfo != null && packageInfo.applicationInfo != null &&
				!TextUtils.isEmpty(packageInfo.applicationInfo.publicSourceDir)) {
			return packageInfo.applicationInfo.publicSourceDir;
		}
		else{
			return "";
		}
		
	}
	private PackageInfo getPackageInfoOrNull(String pkg){
		PackageInfo packageInfo = null;
		if (!TextUtils.isEmpty(pkg)) {
			try {
				packageInfo = packageManager.getPackageInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
			}

		}
		return packageInfo;
	}
    
    public String calcMd5(String filePath){
        return MalwareCloudQuery.CalcSignMd5(filePath);
    }

	/**
	 * Walks storage through the SdCardScanner callbacks, picks out APK files and batches them into
	 * cloud queries the same way startScan does. Its counters start from the app phase's values,
	 * so the progress numbers keep rising across both phases.
	 */
	class ApkFileScanTask extends SdCardScanner{
		private PackageManager packageManager;
		private int processedCount;
		private int totalCount;

		/**
		 * These are parallel buffers for the current batch: names and MD5s share indexes for the
		 * query, and items are keyed by MD5 for handleCloudResults.
		 */
		List<String> pendingPackages;
		List<String> pendingMd5s;
		Map<String, ScanItem> pendingInfos;

		public ApkFileScanTask(PackageManager packageManager, int processedCount, int totalCount) {
			super();
			this.packageManager = packageManager;
			this.processedCount = processedCount;
			this.totalCount = totalCount;
			pendingPackages = new ArrayList<String>();
			pendingMd5s = new ArrayList<String>();
			pendingInfos = new HashMap<String, ScanItem>();
		}

		/**
		 * Parses an APK that is not installed and returns null when the file can't be read as a
		 * package. Both source dirs are pointed at the file so that the label and icon load from
		 * it.
		 */
		private ScanItem getApkInfo(String fileName) {
			ScanItem ai = null;
			PackageInfo pi = packageManager.getPackageArchiveInfo(fileName, PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				ai = new ScanItem();
				ApplicationInfo app = pi.applicationInfo;
				app.sourceDir = fileName;
				app.publicSourceDir = fileName;
				try {
					ai.appName = packageManager.getApplicationLabel(app).toString();
				} catch (Exception e) {
					ai.appName = app.packageName;
				}
				ai.path = fileName;
				ai.packageName = app.packageName;
				ai.icon = app.loadIcon(packageManager);
				ai.installed = false;
			}

			return ai;
		}

		@Override
		public boolean onFileVisited(String fileName, String filePath, long size, boolean isDirectory) {
			if(isDirectory){
				if(cancelled){
					return false;
				}
				else
					return true;
			}
			String ex = AppUtils.getFileExtension(fileName);
			if(TextUtils.isEmpty(ex)){
				return !cancelled;
			}
			else{
				if(!ex.equals("apk"))
					return !cancelled;
			}
			resultCache.incrementFileCount();
			// Add SD cards files
			processedCount +=1;
			totalCount+=1;
			ScanItem apkItem = getApkInfo(filePath);
			if (apkItem != null) {
				String md5 = calcMd5(filePath);
				// An APK with no MD5 still posts progress but is left out of the query.
				if(!TextUtils.isEmpty(md5)){
					pendingPackages.add(apkItem.packageName);
					pendingMd5s.add(md5);

					Log.d(logTag, String.format("package name is %s, path is %s, md5 is %s, file path is %s", 
						apkItem.packageName, filePath, md5, apkItem.path));
					pendingInfos.put(md5, apkItem);
				}

				// At 20 pending items the batch is sent and the buffers are cleared. With no
				// network the scan is cancelled, state 6 is posted and the batch is not sent.
				// Otherwise the scan pauses 100 ms between files.
				if (pendingPackages.size() == 20) {

					if (!AppUtils.isNetworkAvailable(context)) {
						cancel();
						notifyState(6);
					} else {
						Map<String, CloudApkInfo> mapRet = MalwareCloudQuery.doBatchCloudQuery(
								pendingPackages, pendingMd5s, context);
						handleCloudResults(pendingInfos, mapRet);

						pendingPackages.clear();
						pendingMd5s.clear();
						pendingInfos.clear();
					}

				} else {
					sleepQuietly(100);
				}
				// arg1 is the running total and arg2 the processed count, in the same order
				// startScan uses.
				sendMessage(3, apkItem, totalCount, processedCount);
			}
			return !cancelled;
		}

		@Override
		public void onScanDone() {
			if (cancelled) {
				return;
			}

			if(pendingPackages == null || pendingPackages.size() == 0){
				return;
			}

			if (!AppUtils.isNetworkAvailable(context)) {
				cancel();
				notifyState(6);
				return;
			}

			Map<String, CloudApkInfo> mapRet = MalwareCloudQuery.doBatchCloudQuery(
					pendingPackages, pendingMd5s, context);
			handleCloudResults(pendingInfos, mapRet);
		}

	};

	public void startScan(){
		cancelled = false;
		// clear cached items
		resultCache.clearAll();

		List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);
		List<String> pendingPackages = new ArrayList<String>();
        List<String> pendingMd5s =new ArrayList<String>();
		Map<String, ScanItem> pendingInfos = new HashMap<String, ScanItem>();
		// the app itself is skipped in the loop below
		int appCount = applications.size();
		if (appCount > 1) {
			appCount--;
		}
		int totalItemCount = 0;
		for (ApplicationInfo appInfo : applications) {
			if (cancelled){
				break;
			}
			if(appInfo.packageName.equals(this.context.getPackageName())){
				continue;
			}
			resultCache.incrementFileCount();

			++totalItemCount;

			ScanItem sdCardAppInfo = buildAppInfo(appInfo);

			// package, for cloud scan
			String pkg = appInfo.packageName;
            // Packages with no readable APK path get an empty MD5. They are still counted and
            // reported but are not queried.
            String md5 = getApkMd5(pkg);
            if(!TextUtils.isEmpty(md5)){
                pendingPackages.add(pkg);
    			pendingMd5s.add(md5);
                pendingInfos.put(md5, sdCardAppInfo);
            }
            // When the 20th MD5 arrives, the batch is queried and all three buffers are cleared.
            // With no network the loop breaks, so the remaining apps are never visited.
            if (pendingPackages.size() == 20) {
    			if (!AppUtils.isNetworkAvailable(context)) {
    				cancel();
    				notifyState(6);
    				break;
    			}
    
    			Map<String, CloudApkInfo> mapRet = MalwareCloudQuery.doBatchCloudQuery(
    					pendingPackages, pendingMd5s, context);
    			handleCloudResults(pendingInfos, mapRet);
    
    			pendingPackages.clear();
    			pendingMd5s.clear();
    			pendingInfos.clear();
    
    		} else {
    			sleepQuietly(30);
    		}
            // Example: the fifth app scanned posts arg1 = appCount and arg2 = 5.
            sendMessage(3, sdCardAppInfo, appCount, totalItemCount);
		}

		// Sends any leftover apps, fewer than 20, as one last batch.
		if(pendingPackages.size() != 0){
			if (!cancelled) {
				if (!AppUtils.isNetworkAvailable(context)) {
					cancel();
					notifyState(6);

				} else {
					Map<String, CloudApkInfo> mapRet = MalwareCloudQuery.doBatchCloudQuery(
							pendingPackages, pendingMd5s, context);
					handleCloudResults(pendingInfos, mapRet);
				}
			}
		}
		// The task starts with processed = totalItemCount and total = appCount, continuing the app
		// phase's numbering.
		if(AppPreferences.getInstance(context).isDeepScan()&& !cancelled){
			ApkFileScanTask task = new ApkFileScanTask(packageManager, totalItemCount, appCount);
			task.scanSdCard();
		}
		// Message 4 and the listener call run whether or not the scan was cancelled; the listener
		// receives resultCache.size().
		cancelled = true;
		sendMessage(4, null, 0, 0);
		if(listener != null){
			listener.onScanComplete(context, resultCache.size());
		}
	} 
	public void setListener(ScanListener listener) {
		this.listener = listener;
	}

	/**
	 * Get the number of suspicious packages found
	 */
	public int getProgress() {
		return resultCache.size();
	}

	
	/**
	 * Hashes the package's installed APK with CalcSignMd5, or returns an empty string when no path
	 * is found.
	 */
	public String getApkMd5(String packageName){

		String ret = "";

		String sourceDir = getApkPath(packageName);
		if(!TextUtils.isEmpty(sourceDir)){
			Log.i("sourceDir", sourceDir);
			ret = MalwareCloudQuery.CalcSignMd5(sourceDir);
		}
		return ret;
	}
	public boolean isCancelled() {
		return cancelled;
	}
	public void startScanAsync(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				CloudScanner.this.startScan();

			}
		}).start();
	}
	/**
	 * Only sets the flag. The loops notice it at their next check, so a cloud query that is
	 * already running still completes.
	 */
	public void cancel() {
		cancelled = true;
	}
	public interface ScanListener{
		public void onScanComplete(Context context, int totalCount);
	}
	
}
