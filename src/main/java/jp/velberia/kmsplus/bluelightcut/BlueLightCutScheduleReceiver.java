/*
 * Handles the two daily schedule alarms and tells them apart by action string. The ".schedule"
 * action stores the schedule's mode with alpha 0.25 and starts BlueLightCutService. The plain
 * action clears the mode, sets alpha to -1 and stops the service. Nothing happens while the
 * schedule is off.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BlueLightCutScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("BlueLightCutReceiver", "received bluelight broadcast");

        if (!BlueLightCutPrefs.isScheduleEnabled(context)) {
            return;
        }

        // The mode and alpha are written before startService, because the service reads both from
        // preferences in onStartCommand.
        if (intent.getAction().equals("jp.velberia.kmsplus.bluelightcut.schedule")) {
            Log.d("BlueLightCutReceiver", "turn on bluelight");

            String scheduleMode = BlueLightCutPrefs.getScheduleMode(context);
            if (scheduleMode.equals("")) {
                scheduleMode = "NightTimeMode";
            }
            // set mode
            BlueLightCutPrefs.setMode(context, scheduleMode);
            // set alpha
            BlueLightCutPrefs.setAlpha(context, 0.25f);

            context.startService(new Intent(context, BlueLightCutService.class));

        } else if (intent.getAction().equals("jp.velberia.kmsplus.bluelightcut")) {
            Log.d("BlueLightCutReceiver", "turn off bluelight");

            // The schedule mode is kept, so the next on alarm uses it again.
            BlueLightCutPrefs.setMode(context, "");
            BlueLightCutPrefs.setAlpha(context, -1f);

            // Stopping the service runs its onDestroy, which dismisses the overlay view.
            context.stopService(new Intent(context, BlueLightCutService.class));
        }

    }

}
