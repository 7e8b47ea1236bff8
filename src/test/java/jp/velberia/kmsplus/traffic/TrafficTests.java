package jp.velberia.kmsplus.traffic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** What the traffic tests share: the counters, the alarm and waiting for worker threads. */
final class TrafficTests {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device counters: mobile and Wi-Fi bytes since boot, given in KB. */
    static void counters(int mobileKb, int wifiKb) {
        ShadowTrafficStats.setMobileTxBytes(mobileKb * 1024);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes((mobileKb + wifiKb) * 1024);
        ShadowTrafficStats.setTotalRxBytes(0);
    }

    /**
     * Fires the traffic alarm that TrafficDefenseManager.registerUpdateAlarm set. The hourly and
     * the 23:55 alarm start the same update. Robolectric keeps the Intent object itself in a
     * PendingIntent, and registerUpdateAlarm reuses one Intent for both alarms, so only the last
     * one set (23:55) is left in the shadow alarm list.
     */
    static void fireTrafficAlarm() {
        ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
        PendingIntent traffic = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (TrafficReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                traffic = alarm.operation;
            }
        }
        assertTrue("traffic alarm registered", traffic != null);
        try {
            traffic.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most about five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition reached in time", condition.getAsBoolean());
    }

    /** Key of a day row, yyyyMMdd, daysAgo days before today. */
    static int dayKey(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    static int dayOfMonth(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** A mobile day row of an earlier day, as the counting stored it then. */
    static void storedMobileDay(int daysAgo, double kb) {
        TrafficDatabase db = new TrafficDatabase(context());
        db.getWritableDatabase().execSQL("INSERT INTO traffic_total_table(day, mobile) VALUES(?, ?)",
                new Object[]{dayKey(daysAgo), kb});
        db.close();
    }

    private TrafficTests() {
    }
}
