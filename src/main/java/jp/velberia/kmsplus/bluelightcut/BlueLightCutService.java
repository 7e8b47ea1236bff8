/*
 * Shows the BlueLightCutView overlay for as long as the service runs. It takes the mode and alpha
 * from preferences on each start command and dismisses the overlay when it is destroyed.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BlueLightCutService extends Service {

    /**
     * Binding is not supported. The service is used only through startService and stopService.
     */
    @Override
    public IBinder onBind(Intent piIntent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("BlueLightCutService", "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("BlueLightCutService", "onDestroy");
        BlueLightCutView.getInstance(this).dismiss();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BlueLightCutView blc = BlueLightCutView.getInstance(this);
        Log.d("BlueLightCutService", "onStartCommand");

        // Settings are read from preferences and not from the intent. This also works when a
        // sticky restart delivers a null intent.
        blc.show(BlueLightCutPrefs.getMode(getBaseContext()), BlueLightCutPrefs.getAlpha(getBaseContext()));

        return START_STICKY;
    }
}
