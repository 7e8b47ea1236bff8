package jp.velberia.kmsplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The monthly app-log alarm: PhoneSafeService shows the report, and the next month is armed.
 */
public class AppLogShowReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, PhoneSafeService.class);
        service.putExtra("action", "action_app_log");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(service);
        } else {
            context.startForegroundService(service);
        }
        LogShowScheduler.registerLogShowAlarm(context);
    }
}
