/*
 * Runs a scheduled scan when the schedule_scan broadcast arrives: it posts an in-progress
 * notification, then scans through CloudScanner when the network is available or through a local
 * ScheduledScanWorker on a new thread otherwise. Both paths report their outcome through
 * notifyScanResult.
 */
package jp.velberia.kmsplus.anti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.PhoneSafeService;

public class ScheduleScanReceiver extends BroadcastReceiver {
    public ScheduleScanReceiver() {

    }

    //notify scheduling scanning status
    public static void notifyScheduledScan(Context context) {
        String message = context.getString(R.string.phone_clear_scanning);
        String title = context.getString(R.string.schedule_scan);
        Intent intent = new Intent(context, AntiScanMainActivity.class);
        NotificationHelper.showNotificationWithFlags(context, title, message, intent, 16, 10);
    }

    //notify scheduling scan result
    public static void notifyScanResult(Context context, int result) {
        String message = null;
        if (result == 0) {
            message = context.getString(R.string.schedule_scan_safe);
        } else {
            message = context.getString(R.string.schedule_scan_danger) + " " + result;
        }
        if (AppConfig.isEdition110()) {
            Intent intent = new Intent(context, PhoneSafeService.class);
            intent.putExtra("action", "action_schduling_scan");
            intent.putExtra("message", message);
            intent.putExtra("status", result);
            context.startService(intent);
        } else {
            String title = context.getString(R.string.schedule_scan);
            Intent intent = new Intent(context, AntiScanMainActivity.class);
            NotificationHelper.showNotificationWithFlags(context, title, message, intent, 16, 10);
        }
    }

    /**
     * scanAll runs on a new thread so onReceive can return before the scan ends; the worker is
     * given the application context.
     */
    private void startBackgroundScan(Context context) {
        final Context ctx = context;
        new Thread() {
            @Override
            public void run() {
                ScheduledScanWorker scanner = new ScheduledScanWorker(ctx.getApplicationContext());
                scanner.scanAll();
            }

        }.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Any other action is ignored.
        if (action.equals("jp.velberia.kmsplus.schedule_scan")) {
            Log.d("ScheduleScanReceiver", "start schedule scan");
            notifyScheduledScan(context);

            //start scan
            if (AppUtils.isNetworkAvailable(context)) {
                CloudScanner scanner = new CloudScanner(context, null);
                // The listener is attached before startScanAsync so the completion callback has
                // somewhere to report.
                scanner.setListener(new CloudScanner.ScanListener() {
                    @Override
                    public void onScanComplete(Context context, int result) {
                        notifyScanResult(context, result);
                    }
                });
                scanner.startScanAsync();
            } else {
                //use local scanner
                startBackgroundScan(context.getApplicationContext());
            }
        }
    }


    /**
     * Local scan that reports the size of its cache as the result count when the scan finishes,
     * before the base class's own finish handling.
     */
    class ScheduledScanWorker extends AntiScanManager {
        public ScheduledScanWorker(Context context) {
            super(context);
        }

        @Override
        public void onScanFinished() {
            int result = this.getCache().size();
            notifyScanResult(this.context, result);
            super.onScanFinished();
        }
    }
}
