/*
 * Scans apps for danger and sends the user to the danger list to deal with what it found.
 * startScan uses CloudScanner when the network is available and a local DangerScanTask otherwise.
 * The number of findings from whichever ran sets state 2 when it is non-zero, else 1. Progress
 * names reach the list through message 11 and update. optimize opens DangerAppActivity with
 * request 2 and blocks its thread until the activity's onActivityResult wakes it, while showResult
 * makes the row clickable to open the same list with request 1.
 */
package jp.velberia.kmsplus.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.HashMap;

import jp.velberia.kmsplus.anti.AntiScanManager;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.anti.CloudScanner;
import jp.velberia.kmsplus.anti.DangerAppActivity;
import jp.velberia.kmsplus.anti.ScanItem;

/**
 * 木马查杀项
 *
 */

class DangerAppScanItem extends ExamItem {

    /**
     * Needed to start activities for a result; the cloud scanner gets its application context.
     */
    private Activity activity;
    private DangerScanTask scanTask; // 查杀任务
    private CloudScanner scanner;

    public DangerAppScanItem(Activity activity) {
        super(activity.getBaseContext());
        this.activity = activity;
        tag = "DangerAppScan";
        titleText.setText(R.string.phone_exam_danger_app_scan);

        subtitleText.setText(AppUtils.getFormattedString(context, R.string.phone_exam_danger_app_scan_detail, 0));
    }

    /**
     * 启动查杀
     */
    private void startScan(Handler handler) {
        // Each run creates a new scanner or task, but a field set by an earlier run is not
        // cleared.
        if (AppUtils.isNetworkAvailable(activity)) {
            scanner = new CloudScanner(activity.getApplicationContext(), handler);
            scanner.startScan();
        } else {
            scanTask = new DangerScanTask(activity);
            scanTask.setHandler(handler);
            scanTask.scanAll();
        }
    }

    private int getDangerCount() {
        // The local task is checked first, so its cache size wins when both fields are set.
        if (scanTask != null) {
            return scanTask.getCache().size();
        }
        if (scanner != null) {
            // With the cloud scanner, its getProgress value is what counts as findings.
            return scanner.getProgress();
        }
        return 0;
    }

    private void updateState() {
        // State 2, not 3, so the exam's overall level in notifyStatus becomes 2 as soon as
        // anything is found.
        state = getDangerCount() != 0 ? 2 : 1;
    }

    @Override
    public View createView(ViewGroup parent) {
        if (0 != state) {
            int cnt = getDangerCount();
            subtitleText.setText(AppUtils.getFormattedString(context,
                    R.string.phone_exam_danger_app_scan_detail, cnt));
            if (cnt != 0) { // 只要有危险项，就视为不安全
                valueText.setText(R.string.danger);
                subtitleText.setTextColor(ContextCompat.getColor(context, R.color.danger));
            } else {
                valueText.setText(R.string.safe);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    subtitleText.setTextAppearance(R.style.myTextApprearence_micro_second);
                } else {
                    subtitleText.setTextAppearance(context, R.style.myTextApprearence_micro_second);
                }
            }
        }
        return rootView;
    }

    class DangerScanTask extends AntiScanManager {
        private Handler handler;

        public DangerScanTask(Activity activity) {
            super(activity);
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onProgress(ScanItem item, int cur, int all) {
            // Progress fields update even for entries without an app name; those entries just send
            // no message.
            DangerAppScanItem.this.maxProgress = all;
            DangerAppScanItem.this.progress = cur;
            if (item.appName == null) {
                return;
            }
            if (handler != null) {
                // 11: item is loading
                HashMap<String, Object> extra = new HashMap<String, Object>();
                extra.put("item", DangerAppScanItem.this);
                extra.put("arg1", item.appName);
                handler.sendMessage(Message.obtain(handler, 11, extra));
            }
            super.onProgress(item, cur, all);
        }
    }

    @Override
    public void runCheck(Handler handler) {
        super.runCheck(handler);
        // Without an activity neither scan can start, and no state is set here.
        if (activity == null) {
            return;
        }
        startScan(handler);
        updateState();
    }

    @Override
    public void update(Object... args) {
        updateState();
        // args[0] is the app name sent as arg1 with message 11, or passed in by updateLastItem.
        String name = (String) args[0];
        subtitleText.setText(context.getString(R.string.scaning) + name);
        if (2 == state) {
            subtitleText.setTextColor(ContextCompat.getColor(context, R.color.danger));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                subtitleText.setTextAppearance(R.style.myTextApprearence_micro_second);
            } else {
                subtitleText.setTextAppearance(context, R.style.myTextApprearence_micro_second);
            }
        }
        super.update(args);
    }

    @Override
    public void optimize() {
        super.optimize();

        // Only state 2, meaning something was found, opens the list.
        if (2 != state) {
            return; // no more processing
        }

        Intent intent = new Intent();
        intent.setClass(context, DangerAppActivity.class);
        intent.putExtra("item_tag", tag);
        // onActivityResult answers request 2 with wakeWaiters, which ends awaitSignal below; the
        // count is then read again.
        activity.startActivityForResult(intent, 2);
        awaitSignal();
        updateState();
    }

    @Override
    public void showResult() {
        updateState();
        // The listener is set only while something was found; otherwise null removes any earlier
        // one.
        rootView.setOnClickListener(2 == state ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, DangerAppActivity.class);
                intent.putExtra("item_tag", tag);
                activity.startActivityForResult(intent, 1);
            }
        } : null);
        super.showResult();
    }

    @Override
    protected void markDone() {
        // Called for every item when the exam scan is stopped, so a running scan of either kind is
        // cancelled too.
        super.markDone();
        if (scanTask != null) {
            scanTask.cancel();
        }
        if (scanner != null) {
            scanner.cancel();
        }
    }

}
