/*
 * Shows one shared Toast for a chosen time. Each call cancels the pending hide, reuses the toast
 * with the new text and schedules a cancel after the given milliseconds.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class Toaster {
    /**
     * Bound to the Looper of the thread that loads the class; the hide runs there.
     */
    private static Handler handler = new Handler();
    private static Toast toast;

    private static Runnable hideRunnable = new Runnable() {
        public void run() {
            toast.cancel();
        }
    };

    public static void showText(Context context, int stringRes, int millisecond) {
        String message = context.getResources().getString(stringRes);
        showTextFor(context, message, millisecond);
    }
    public static void showTextFor(Context context, String message, int displayForMillisecond) {
        // Stops an earlier timer from cutting the new message short.
        handler.removeCallbacks(hideRunnable);
        if (toast == null) {
            // The first caller's context is kept in the static toast and reused by later calls.
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        // The timed cancel can only shorten the display; it cannot keep the toast up longer than
        // LENGTH_SHORT.
        handler.postDelayed(hideRunnable, displayForMillisecond);
        toast.show();
    }
}
