package jp.velberia.kmsplus.clear;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Waits for a job's background thread: runs the main looper and polls the condition, failing
 * after ten seconds.
 */
public final class Await {
    public interface Condition {
        boolean met();
    }

    public static void until(Condition condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
