package jp.velberia.kmsplus.appLock;

import android.annotation.SuppressLint;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

/**
 * Reads the app in front from the usage events (API 21 and later; needs usage access).
 */
@SuppressLint("WrongConstant")
public class TopPackageHelper {

    /**
     * The package of the last app moved to the front within the last hour; "" when unknown.
     */
    public static String getTopPackageName(Context context) {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStats == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(now - 60 * 60 * 1000, now);
        String topPackage = "";
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getPackageName() != null) {
                topPackage = event.getPackageName();
            }
        }
        return topPackage;
    }
}
