/*
 * Checks one newly installed package and reports the verdict. scanPackage looks the package up,
 * asks the cloud service when the network is available and the cloud preference is enabled, and
 * otherwise falls back to the shared AppStateScanner. A danger verdict (state 3) broadcasts a
 * request for the danger dialog; a safe verdict (state 2) posts a notification, or in edition 110
 * sends the message to PhoneSafeService. Each package found installed is then written to
 * defenselog and the scanner released; scanInBackground runs the whole check on a new thread.
 */
package jp.velberia.kmsplus.anti;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drarivik.cloudsdk.CloudApkInfo;
import com.drarivik.cloudsdk.MalwareCloudQuery;
import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.LogShowScheduler;
import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.AppPreferences;

//scan new install apk
public class InstallDefenseDetector {
    private Context context = null;
    /**
     * Shared singleton instance; scanPackage releases it at the end of each completed check.
     */
    private AppStateScanner scanner = null;

    public InstallDefenseDetector(Context context) {
        new CloudScanClient();
        this.context = context;
        scanner = AppStateScanner.getInstance(context);
    }

    /**
     * Maps a state to its label: 1 and 2 both read as safe, 3 as danger, and any other value, such
     * as 0, as gray.
     */
    private String getStateLabel(int state) {
        String msg = null;
        switch (state) {
            case 1:
            case 2:
                msg = context.getString(R.string.safe);
                break;
            case 3:
                msg = context.getString(R.string.danger);
                break;
            default:
                msg = context.getString(R.string.gray);
                break;
        }

        return msg;
    }

    private void broadcastDangerDialog(ScanItem result) {
        Log.d("AntiScanInstallDefense", "notify show danger dialog");
        Intent intent = new Intent("jp.velberia.kmsplus.install.danger");
        // setPackage limits delivery to this app's own receivers; the packageName extra uses the
        // key DangerAppDialog reads from its intent.
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("packageName", result.packageName);
        this.context.sendBroadcast(intent);
    }

    /**
     * Records one row per scanned package with actiontype 1 and the verdict in the sate column;
     * insert returns -1 when the row cannot be written, which is only logged.
     */
    private void saveToDefenseLog(ScanItem result) {
        AntiScanDbHelper dbHelper = new AntiScanDbHelper(context, "anti_scan_db", null, 2);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("packagename", result.packageName);
        cv.put("actiontype", 1);
        cv.put("appName", result.appName);
        cv.put("sate", result.result.state);

        long insertedId = db.insert("defenselog", null, cv);
        db.close();
        Log.d("db", result.packageName + " insert " + String.valueOf(insertedId));
    }

    private void notifyInstallResult(ScanItem result) {
        String title = context.getString(R.string.app_installing) + result.appName;
        String msg = context.getString(R.string.app_install_defense_result) + getStateLabel(result.result.state);
        NotificationHelper.showNotificationDefault(context, title, msg, new Intent(context,
                AntiScanMainActivity.class));
    }

    public void scanInBackground(String packageName) {
        final String pkgName = packageName;
        // Returns at once; the result surfaces only through the dialog broadcast, notification or
        // service call and the log row.
        new Thread() {
            @Override
            public void run() {
                scanPackage(pkgName);
                super.run();
            }

        }.start();
    }

    public void scanPackage(String packageName) {
        PackageManager pm = this.context.getPackageManager();
        ScanItem item = new ScanItem();

        //get the package installed
        try {
            // The first 8 characters of the argument are dropped before the lookup, so callers
            // must put an 8-character prefix ahead of the package name. A package that is not
            // installed ends the check here with nothing logged and the scanner not released.
            ApplicationInfo ai = pm.getApplicationInfo(packageName.substring(8), 0);
            item.appName = pm.getApplicationLabel(ai).toString();
            item.packageName = ai.packageName;
            item.path = ai.sourceDir;
            item.icon = ai.loadIcon(pm);
            item.installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        Log.d("AntiScanInstallDefense", "Start detecting package");
        boolean networkAvailable = AppUtils.isNetworkAvailable(context);
        boolean cloudEnabled = AppPreferences.getInstance(context).isEnabled();
        CloudApkInfo info = null;
        // The cloud is asked only when both conditions hold, with the package name and an MD5
        // signature computed from the APK at sourceDir.
        if (networkAvailable && cloudEnabled) {
            String sign = MalwareCloudQuery.CalcSignMd5(item.path);
            info = MalwareCloudQuery.doCloudQuery(item.packageName, sign, context);
        }
        if (info != null) {
            //use cloud
            item.result = new ScanResult();

            // A null reply from the cloud query falls back to the local scanner below.
            if (info.IsVirus()) {
                Log.d("AntiScanInstallDefense", "use cloud: App is danger");
                LogShowScheduler.incrementLogShowCount(context);
                item.result.state = 3;
                broadcastDangerDialog(item);
            } else {
                Log.d("AntiScanInstallDefense", "use cloud: App is safe");
                item.result.state = 2;
                if (!AppConfig.isEdition110()) {
                    notifyInstallResult(item);
                } else {
                    // Edition 110 hands a two-line message, installing plus app name, then the
                    // result label, to PhoneSafeService instead of posting a notification.
                    Intent intent = new Intent(context, PhoneSafeService.class);
                    intent.putExtra("action", "action_install_app");
                    intent.putExtra("message", context.getString(R.string.app_installing) + item.appName + "\n" +
                            context.getString(R.string.app_install_defense_result) + getStateLabel(item.result.state));
                    context.startService(intent);
                }
            }
        } else {
            //use local scanner
            item.result = scanner.scanFile(item.path);
            // Local results other than 2 and 3 trigger neither dialog nor notification but are
            // still logged below.
            if (item.result.state == 3) {
                Log.d("AntiScanInstallDefense", "App is danger");
                LogShowScheduler.incrementLogShowCount(context);
                // Only the local path marks the result for uninstall; the cloud danger path leaves
                // operator untouched.
                item.result.operator = PsOperatorStatus.ePSOperator_UnInstall;
                broadcastDangerDialog(item);
            } else if (item.result.state == 2) {
                Log.d("AntiScanInstallDefense", "App is safe");
                if (!AppConfig.isEdition110()) {
                    notifyInstallResult(item);
                } else {
                    Intent intent = new Intent(context, PhoneSafeService.class);
                    intent.putExtra("action", "action_install_app");
                    intent.putExtra("message", context.getString(R.string.app_installing) + item.appName + "\n" +
                            context.getString(R.string.app_install_defense_result) + getStateLabel(item.result.state));
                    context.startService(intent);
                }
            }
        }

        //save to db
        saveToDefenseLog(item);
        // The log row is written just above for cloud and local verdicts alike before the shared
        // scanner is released.
        this.scanner.release();
    }
}
