/*
 * Keeps per-app network traffic totals by sampling each installed app's cumulative byte counters
 * and storing one record per app on each call. refreshAppTraffic loads the previous records from
 * the reference-counted database, buildAppTrafficList turns the current counters into new records,
 * and the list is saved back. Each record keeps lastCounter, the counter reading it was built
 * from, so the next call adds only the growth since then. checkAndStoreToday keeps the last
 * checked day in shared preferences to decide whether today's total carries on or restarts.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TrafficMonitor {

    private Context context;

    public TrafficMonitor(Context context) {
        this.context = context;
    }

    /**
     * Sums received and sent bytes for the uid, in KB. TrafficStats returns -1 for an unsupported
     * counter, and that side counts as zero. Example: rx 1536 and tx 512 give 2.0.
     */
    private double getUidTrafficKb(int uid) {
        long rx = TrafficStats.getUidRxBytes(uid);
        if (-1 == rx) {
            rx = 0;
        }
        long tx = TrafficStats.getUidTxBytes(uid);
        if (-1 == tx) {
            tx = 0;
        }
        return (rx + tx) / 1024.0;
    }

    private List<TrafficRecord> buildAppTrafficList(List<ApplicationInfo> infos, HashMap<String, TrafficRecord> lastTraffic, boolean firstTime, boolean hasData) {
        // Null or empty input returns null, not an empty list; refreshAppTraffic passes the result
        // straight to saveProcessTraffic.
        if (infos == null || infos.isEmpty()) return null;
        int uid;
        ArrayList<TrafficRecord> list = new ArrayList<TrafficRecord>();
        TrafficRecord appTraffic;
        PackageManager pm = context.getPackageManager();
        // The first run only stores each app's current counter as lastCounter, marked type 1.
        if (firstTime) {
            for (ApplicationInfo appInfo : infos) {
                appTraffic = new TrafficRecord();
                appTraffic.packageName = appInfo.packageName;
                String name = pm.getApplicationLabel(appInfo).toString();
                appTraffic.name = name;
                appTraffic.type = 1;    // 新增记录
                // The app's own package is left out, as is any app whose uid lookup throws.
                if (context.getPackageName().equals(appTraffic.packageName)) continue; // 跳过自身
                try {
                    uid = context.getPackageManager().getApplicationInfo(appTraffic.packageName, 0).uid;
                } catch (Exception e) { e.printStackTrace(); continue; }

                appTraffic.lastCounter = this.getUidTrafficKb(uid);
                list.add(appTraffic);
            }
        } else {
            // Called once before the loop because it rewrites the stored day; called per app, only
            // the first app would see a day change.
            boolean sameDay = checkAndStoreToday();
            for (ApplicationInfo appInfo : infos) {
                try {
                    uid = context.getPackageManager().getApplicationInfo(appInfo.packageName, 0).uid;
                } catch (Exception e) { e.printStackTrace(); continue; }
                appTraffic = new TrafficRecord();
                appTraffic.packageName = appInfo.packageName;
                String name = pm.getApplicationLabel(appInfo).toString();
                appTraffic.name = name;
                if (context.getPackageName().equals(appTraffic.packageName)) continue; // 跳过自身
                TrafficRecord oldRecord = lastTraffic != null ? lastTraffic.get(appTraffic.packageName) : null;
                double currTraffic = this.getUidTrafficKb(uid);
                // A type 2 record carries the old todayTraffic and monthTraffic forward and adds
                // the growth since the last counter reading.
                if (oldRecord != null) {   // 计算增量
                    appTraffic.type = 2;
                    appTraffic.todayTraffic = oldRecord.todayTraffic;
                    appTraffic.monthTraffic = oldRecord.monthTraffic;
                    // On a new day today's total restarts from the counter growth alone: old
                    // lastCounter 500 and current 800 give 300, and a counter that dropped to 200
                    // gives 0.
                    appTraffic.lastCounter = oldRecord.lastCounter;
                    //  若为不同天, 则应该把uid原有今日流量全部加进来
                    if (!sameDay)
                        appTraffic.todayTraffic = Math.max(0, currTraffic - oldRecord.lastCounter);
                    // Example: old lastCounter 500, current 800 and old monthTraffic 1000 give a
                    // monthTraffic of 1300. If the counter went down, nothing is added. lastCounter
                    // still takes the current counter, so the next delta starts from there.
                    if (hasData && (oldRecord.lastCounter <= currTraffic)) {
                        // 流量计数未回退时才累加增量
                        if (sameDay)    // 现在与先前是同一天: 应该把当前已统计流量全部加进去
                            appTraffic.todayTraffic = oldRecord.todayTraffic + currTraffic - oldRecord.lastCounter;
                        // With hasData false, today and month totals are carried over without the
                        // growth, while lastCounter still advances below, so that growth is not
                        // added on a later pass.
                        appTraffic.monthTraffic = oldRecord.monthTraffic + currTraffic - oldRecord.lastCounter;
                    }
                } else {
                    // A newly seen app adds nothing this pass; its current counter becomes the
                    // baseline for the next one.
                    appTraffic.type = 1;    // 新增记录
                }
                appTraffic.lastCounter = currTraffic;
                list.add(appTraffic);
            }
        }
        return list;
    }

    private boolean checkAndStoreToday() {
        SharedPreferences sp = context.getSharedPreferences("traffic", 0);
        long checkDay = sp.getLong("today", 0);
        // The first call ever stores the current time and counts as the same day.
        if (0 == checkDay) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("today", System.currentTimeMillis());
            editor.commit();
            return true;
        }
        Calendar oldCal = Calendar.getInstance();
        oldCal.setTime(new Date(checkDay));
        Calendar newCal = Calendar.getInstance();
        // Only the day-of-year field is compared. On a change the current time is stored, so later
        // calls on the new day return true.
        if (oldCal.get(Calendar.DAY_OF_YEAR) == newCal.get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("today", System.currentTimeMillis());
        editor.commit();
        return false;
    }

    public HashMap<String, TrafficRecord> loadDailyTraffic() {
        // The database is acquired only for the read of the records looked up by the current time,
        // then released.
        RefCountedDatabase cntDb = RefCountedDatabase.getInstance(context.getApplicationContext());
        TrafficDatabase db = cntDb.acquire();
        HashMap<String, TrafficRecord> lastTraffic = db.loadProcessTraffic(System.currentTimeMillis());
        cntDb.release();
        return lastTraffic;
    }

    public void refreshAppTraffic(boolean firstTime, boolean hasData) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> infos = pm.getInstalledApplications(0);
        RefCountedDatabase cntDb = RefCountedDatabase.getInstance(context.getApplicationContext());
        TrafficDatabase db = cntDb.acquire();
        // The database stays acquired across both the load and the save, and the new list is
        // stored under the current time.
        HashMap<String, TrafficRecord> lastTraffic = db.loadProcessTraffic(System.currentTimeMillis());
        List<TrafficRecord> newList = buildAppTrafficList(infos, lastTraffic, firstTime, hasData);
        db.saveProcessTraffic(System.currentTimeMillis(), newList);
        cntDb.release();
    }
}
