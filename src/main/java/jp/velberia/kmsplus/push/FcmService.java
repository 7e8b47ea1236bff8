/*
 * Receives Firebase Cloud Messaging data messages and turns them into device actions.
 * onMessageReceived serializes the data map into lastPayload as JSON. It then either forwards the
 * whole payload to PhoneSafeService (older builds of edition 104) or reads the "kms_sms" command
 * and passes it to dispatchCommand. dispatchCommand starts lock, alarm, locate and erase work, or
 * forwards the payload again, and reads lastPayload, so onMessageReceived must set that field
 * before dispatching. onNewToken records each refreshed token.
 */
package jp.velberia.kmsplus.push;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.burglar.BurglarDeleteDataTask;
import jp.velberia.kmsplus.burglar.BurglarLockScreenActivity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;
import jp.velberia.kmsplus.burglar.LocatePhoneTask;

import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {
    /**
     * Reset to "" at the start of each message, so a message without data leaves no payload from
     * the previous one for dispatchCommand to reuse.
     */
    private String lastPayload = "";

    /**
     * Each recognized command string starts one action; unknown strings, including the "" returned
     * for a missing "kms_sms", only reach the default log. "#SIM" is accepted but does nothing.
     */
    private void dispatchCommand(String command) {
        Intent it = new Intent();

        Log.d("FcmService", "command: " + command);

        // Logs whether the callback runs on the main looper; the tasks started below are launched
        // from whichever thread delivers the message.
        Log.d("FcmService", "FCM " + (Looper.myLooper() == Looper.getMainLooper()));

        switch (command) {
            case "#Lock":
                Log.d("FcmService", "received #Lock");
                it = new Intent(this, PhoneSafeService.class);
                it.putExtra("action", "action_lock_screen");

                // The lock request carries the optional "server_message" text from the same
                // payload, or "" if it has none.
                it.putExtra("server_message"
                        , extractServerMessage(lastPayload));
                startService(it);

                return;
            case "#Unlock":
                // Unlocking sends a broadcast with the "finishView" action instead of calling
                // PhoneSafeService.
                it = new Intent("finishView");
                getBaseContext().sendBroadcast(it);
                return;
            case "#Position":
                Log.d("FcmService", "received #Position");
                LocatePhoneTask task = new LocatePhoneTask(
                        getBaseContext(),
                        true,
                        "test address",
                        false
                );
                task.execute();
                return;
            case "#Erase":
                Log.d("FcmService", "received #Erase");
                BurglarDeleteDataTask deletetask = new BurglarDeleteDataTask(getBaseContext());
                deletetask.execute();
                return;
            case "#SIM":
                return;
            case "#UpdateNotification":
                forwardPushMessage(lastPayload);
                return;
            case "#ServerNotification":
                forwardWebNotification(lastPayload);
                return;
            case "#Delete_Device":
                // Device removal clears the stored user id and email through the top-level
                // BurglarPrefs, and the opened flag and both SIM-change options through the
                // burglar package's BurglarPrefs.
                jp.velberia.kmsplus.BurglarPrefs.setUserId(this, "");
                jp.velberia.kmsplus.BurglarPrefs.setUserEmail(this, "");
                BurglarPrefs.setOpened(this, false);
                BurglarPrefs.setSimChangeLockScreen(this, false);
                BurglarPrefs.setSimChangeSmsNotification(this, false);
                return;

            case "#Alarm":

                // The alarm first brings up the lock-screen activity; FLAG_ACTIVITY_NEW_TASK is
                // required because a service has no task of its own. The service is then asked to
                // start the alarm sound.
                it = new Intent(this, BurglarLockScreenActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
                it = new Intent(this, PhoneSafeService.class);
                it.putExtra("action", "burglar_alarm");
                it.putExtra("start", true);
                startService(it);
                break;

            case "#StopAlarm":

                it = new Intent(this, PhoneSafeService.class);
                it.putExtra("action", "burglar_alarm");
                it.putExtra("stop", true);
                startService(it);
                break;

            default:
                Log.d("FcmService", "default ");
                break;
        }
    }

    /**
     * Returns "" when the payload is not valid JSON or has no "server_message" key, so the lock
     * intent always gets a non-null string.
     */
    private String extractServerMessage(String payload) {
        String message = "";

        try {
            JSONObject json = new JSONObject(payload);

            if (json.has("server_message")) {
                message = json.getString("server_message");
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return message;
    }

    /**
     * getString throws when "kms_sms" is missing; the exception is caught and "" is returned,
     * which dispatchCommand routes to its default case.
     */
    private String extractSmsText(String payload) {
        String kms_sms = "";

        try {
            JSONObject json = new JSONObject(payload);

            kms_sms = json.getString("kms_sms");

        } catch (Exception e) {

            e.printStackTrace();
        }

        return kms_sms;

    }


    /**
     * Hands the raw JSON payload to PhoneSafeService under "action_push_handle"; the same path
     * serves "#UpdateNotification" and the older-build branch of onMessageReceived.
     */
    private void forwardPushMessage(String payload) {
        Intent it = new Intent(this, PhoneSafeService.class);

        it.putExtra("action", "action_push_handle");
        it.putExtra("message", payload);

        startService(it);
    }

    private void forwardWebNotification(String payload) {
        Intent it = new Intent(this, PhoneSafeService.class);

        it.putExtra("action", "action_web_notification");
        it.putExtra("message", payload);

        startService(it);
    }

    @Override

    public void onCreate() {
        super.onCreate();
        Log.d("FcmService", "FcmService has been created");


    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("FcmService", "From: " + message.getFrom());
        Log.d("FcmService", "Message Data: " + message.getData());


        lastPayload = "";
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Map<String, String> datas = message.getData();

        if (datas != null && datas.size() > 0) {
            // Builds with version code at or below 4000327 on edition 104 skip command dispatch
            // and forward every data message as a push message.
            if (pi.versionCode <= 4000327
                    && AppConfig.isEdition104()) {
                // new JSONObject(Map) turns the data map of string pairs into a JSON object, which
                // the extract helpers and PhoneSafeService then parse.
                lastPayload = new JSONObject(datas).toString();
                forwardPushMessage(lastPayload);
            } else {
                lastPayload = new JSONObject(datas).toString();
                String mess = extractSmsText(lastPayload);
                dispatchCommand(mess);

            }
        }
    }

    @Override
    public void onMessageSent(String s) {
        Log.d("FcmService", "msg send");
    }

    /**
     * A new token is stored whenever it differs from the one already stored.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("FcmService", s);
        // Any token delivery marks push as available, whether or not the token changed.
        PushPreferences.setGcmPushAvailable(getBaseContext(), true);

        if (!jp.velberia.kmsplus.BurglarPrefs.getFirebaseToken(getBaseContext()).equals(s)) {
            jp.velberia.kmsplus.BurglarPrefs.setFirebaseToken(getBaseContext(), s);
        }
    }
}
