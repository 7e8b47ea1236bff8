/*
 * Measures how much memory running processes use, and kills the background ones when optimized.
 * scanProcesses walks every running process, adds its PSS to a total and keeps in processes those
 * that are neither service nor foreground. runCheck turns the total's share of device memory into
 * state 3 at 50 percent or more, else 1. While scanning it posts message 11 with the process name
 * to the handler, which ends in update on the main thread. optimize kills the kept processes'
 * packages, records the freed memory and rescans without a handler.
 */
package jp.velberia.kmsplus.exam;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.LogShowScheduler;
import jp.velberia.kmsplus.anti.AppUtils;

// 后台自启动检测
class BackgroundAppItem extends ExamItem {
    /**
     * Processes that are neither service nor foreground; optimize kills these.
     */
    private List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
    /**
     * Share of total memory, in whole percent, used by all running processes at the last scan; it
     * is 0 until a scan runs.
     */
    private int killedMemoryPercent;

    public BackgroundAppItem(Context context) {
        super(context);

        titleText.setText(R.string.phone_exam_background_app);

        // Before any scan, both numbers shown are 0.
        subtitleText.setText(AppUtils.getFormattedString(context,
                R.string.phone_exam_background_app_detail, 0, killedMemoryPercent) + "%");
    }

    private void scanProcesses(Handler handler) {
        // Clears the previous result so that repeated scans don't pile up processes.
        killedMemoryPercent = 0;
        processes.clear();

        ActivityManager mTasksManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);

        List<RunningAppProcessInfo> appProcessList = mTasksManager.getRunningAppProcesses();
        long totalMemory = AppUtils.getTotalMemory();
        long pss = 0;
        // One progress step per running process.
        maxProgress = appProcessList.size();
        for (RunningAppProcessInfo ai : appProcessList) {
            if (done) {
                break;
            }
            progress++;
            // One pid is asked for, so the result has at most one entry, read at index 0.
            android.os.Debug.MemoryInfo[] memoryInfoArr = mTasksManager
                    .getProcessMemoryInfo(new int[] { ai.pid });
            if (memoryInfoArr != null) {
                // Every process counts toward the total, not only the ones kept below.
                pss += memoryInfoArr[0].getTotalPss();
            }
            if (ai.importance != RunningAppProcessInfo.IMPORTANCE_SERVICE
                    && ai.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                processes.add(ai);
                Log.d("PerfOptimize", "processName: " + ai.processName);
                // Null during optimize's rescan, so that pass sends no messages.
                if (handler != null) {
                    // 11: item is loading
                    HashMap<String, Object> extra = new HashMap<String, Object>();
                    extra.put("item", this);
                    extra.put("arg1", ai.processName);
                    handler.sendMessage(Message.obtain(handler, 11, extra));
                }
            }
        }
        // Example: a PSS total of 1,500,000 against a total memory of 3,000,000 gives 50, which
        // runCheck rates as state 3.
        killedMemoryPercent = (int) ((pss) * 100d / totalMemory);
    }

    @Override
    public View createView(ViewGroup parent) {
        if (0 != state) {
            int count = processes != null ? processes.size() : 0;
            subtitleText.setText(AppUtils.getFormattedString(context,
                    R.string.phone_exam_background_app_detail, count, killedMemoryPercent) + "%");
            if (3 == state) { // 内存占用达到50%, 视为可优化
                valueText.setText(R.string.can_optimize);
                subtitleText.setTextColor(ContextCompat.getColor(context, R.color.danger));
            } else {
                valueText.setText(R.string.normal);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    subtitleText.setTextAppearance(R.style.myTextApprearence_micro_second);
                } else {
                    subtitleText.setTextAppearance(context, R.style.myTextApprearence_micro_second);
                }
            }
        }
        return rootView;
    }

    @Override
    public void runCheck(Handler handler) {
        scanProcesses(handler);
        state = killedMemoryPercent >= 50 ? 3 : 1;
    }

    @Override
    public void update(Object... args) {
        // args[0] is the process name that scanProcesses put under arg1.
        String processName = (String) args[0];
        subtitleText.setText(context.getString(R.string.scaning) + processName);

        super.update(args);
    }

    @Override
    public void optimize() {
        // Only state 3, set at 50 percent or more, leads to killing.
        if (3 != state) {
            return; // no more processing
        }

        if (processes != null) {
            ActivityManager mTasksManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            long pss = 0;
            for (RunningAppProcessInfo ai : processes) {
                if (done) {
                    break;
                }
                // A failure for one process is swallowed, so the remaining processes are still
                // killed.
                try {
                    android.os.Debug.MemoryInfo[] memoryInfoArr = mTasksManager
                            .getProcessMemoryInfo(new int[] { ai.pid });
                    if (memoryInfoArr != null) {
                        pss += memoryInfoArr[0].getTotalPss();
                    }
                    for (String pkg : ai.pkgList) {
                        mTasksManager.killBackgroundProcesses(pkg);
                    }
                } catch (Exception e2) {
                }
            }
            // getTotalPss is in kilobytes, and shifting by 10 gives bytes, e.g. 2048 kB becomes
            // 2,097,152.
            LogShowScheduler.addCleanedSpace(context, pss << 10);
        }
        // Rescans to refresh the list and the percent shown; the state is then set to 1 whatever
        // the new percent is.
        scanProcesses(null);
        state = 1;
    }
}
