package jp.velberia.kmsplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import jp.velberia.kmsplus.privacy.PrivacySettings;

@SuppressLint("NewApi")
public class NotificationListener extends NotificationListenerService {

    public static final String logTag = NotificationListener.class.getSimpleName();
    public static int previousFilter = 0;

    public NotificationListener() {
        new LocalBinder();
    }

    public class LocalBinder extends Binder {
    }

    public static Intent buildFilterIntent(Context context, int filter) {
        Intent i = new Intent(context, NotificationListener.class);
        i.setAction(FILTER_REQUEST_ACTION);
        i.putExtra(KEY_FILTER, filter);
        return i;
    }

    public static final String FILTER_REQUEST_ACTION = "ACTION_REQUEST_INTERRUPTION_FILTER";
    private static final String KEY_FILTER = "filter";

    public static void sendFilterBroadcast(Context context, int filter) {
        context.sendBroadcast(buildFilterIntent(context, filter));
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "#onBind");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "#onCreate");
    }

    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        Log.d(logTag, "#onListenerConnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(logTag, "#onNotificationPosted");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {

        Log.d(logTag, "#onNotificationPosted with ranking map");
        Log.d(logTag, "key: " +  sbn.getPackageName());

        if (sbn.getPackageName().equals("com.android.server.telecom")){
            PrivacySettings privacySettings = new PrivacySettings(getBaseContext());
            if (privacySettings.getBoolean("delete_phone_notify", false)){
                cancelNotification(sbn.getKey());
                privacySettings.putBoolean("delete_phone_notify", false);
            }
        }
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap rankingMap) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.d(logTag, "#onNotificationRemoved");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        Log.d(logTag, "#onNotificationRemoved with ranking map");
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {

        if (i != null) {
            Log.d(logTag, "onStartCommand(" + i.getAction() + ", " + flags + ", " + startId + ")");
        }
        if (i != null && !TextUtils.isEmpty(i.getAction())) {
            // Listen for the action built by buildFilterIntent
            if (FILTER_REQUEST_ACTION.equals(i.getAction())) {
                // And if it has the desired extra parameters
                if (i.hasExtra(KEY_FILTER)) {
                    int filter = i.getIntExtra(KEY_FILTER, NotificationListenerService.INTERRUPTION_FILTER_NONE);
                    switch (filter) {
                        // Request for the known values to perform the request
                        case INTERRUPTION_FILTER_ALL:
                        case INTERRUPTION_FILTER_PRIORITY:
                        case INTERRUPTION_FILTER_NONE:
                            Log.d(logTag, "requestInterruptionFilter(" + filter + ")");
                            try {
                                previousFilter = getCurrentInterruptionFilter();
                                Log.d(logTag, "old mode:" + previousFilter);
                                requestInterruptionFilter(filter);
                            } catch (Exception e) {
                                Log.i(logTag, "#requestInterruptionFilter");
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        }
        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(logTag, "#onUnbind");
        return super.onUnbind(intent);
    }
}
