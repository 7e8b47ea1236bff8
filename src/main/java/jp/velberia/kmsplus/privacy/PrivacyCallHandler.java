/*
 * Silences or rejects incoming calls from privacy contacts once a privacy password is stored. The
 * telephony layer reports call states to onCallState. A ringing number is handed to
 * NumberLookupTask, which looks up the privacy contact id off the main thread and, on a match,
 * calls applyCallMode with the stored "calls_handle_method". Idle and off-hook states undo the
 * changes by restoring the saved ringer mode, and idle also reopens the interruption filter. The
 * constructor must run first: it fetches the TelecomManager used to end calls and binds
 * NotificationListener so that interruption-filter requests can reach it.
 */
package jp.velberia.kmsplus.privacy;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.NotificationListener;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.block.RingerController;
import jp.velberia.kmsplus.core.CallStateCallback;

@SuppressLint("NewApi")
public class PrivacyCallHandler implements CallStateCallback {

    private Context context = null;
    /**
     * Fetched once in connectServices; mode 2 only tries endCall while this is non-null.
     */
    private TelecomManager telephony = null;

    /**
     * Both callbacks are empty; the binding exists only so that BIND_AUTO_CREATE creates
     * NotificationListener and keeps it alive while bound.
     */
    @SuppressLint("NewApi")
    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName componentName) {
        }

        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        }
    };

    public PrivacyCallHandler(Context context) {
        this.context = context;
        connectServices(context);
    }

    /**
     * Asks NotificationListener to apply a Do Not Disturb filter by starting it with an action
     * string and a "filter" extra. This only happens on API 22 and above, so on older releases
     * only the ringer-mode change takes effect.
     */
    private void sendInterruptFilter(int mode) {
        if (android.os.Build.VERSION.SDK_INT > 21) {
            Intent intent = new Intent();
            intent.setClass(this.context, NotificationListener.class);
            intent.setAction("ACTION_REQUEST_INTERRUPTION_FILTER");
            intent.putExtra("filter", mode);
            this.context.startService(intent);
        }
    }

    /**
     * TelecomManager.endCall ends the ringing call; it needs ANSWER_PHONE_CALLS.
     */
    private void connectServices(Context context) {
        // Guarded so repeated calls reuse the TelecomManager instead of looking it up again.
        if (null == telephony) {
            telephony = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        }

        if (android.os.Build.VERSION.SDK_INT > 21) {
            // A failed bind is only logged, so the handler is still built; later filter requests
            // then go to an unbound NotificationListener through startService.
            try {
                Intent intent = new Intent(this.context, NotificationListener.class);
                this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Modes match the "calls_handle_method" values: 0 sets the interruption filter to none and
     * silences the ringer, 1 sets vibrate, 2 ends the call and may post a notification, and 3 or
     * any other value does nothing. It runs on the NumberLookupTask background thread.
     */
    private void applyCallMode(int mode, String phoneNumber) {
        PrivacySettings settings = new PrivacySettings(this.context);

        switch (mode) {
            case 0:
                sendInterruptFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                Log.d("tqtest", "#setInterruptMode,mode:3");
                // saveAndSetRingerMode stores the current ringer mode, which restoreRingerMode in
                // onCallState puts back when the call goes idle or off-hook.
                RingerController.getInstance().saveAndSetRingerMode(this.context, AudioManager.RINGER_MODE_SILENT);
                break;
            case 1:
                RingerController.getInstance().saveAndSetRingerMode(this.context, AudioManager.RINGER_MODE_VIBRATE);
                break;
            case 2:
                if (null != this.telephony) {
                    // The SecurityException is caught so that a missing call permission still lets
                    // the notification step below run.
                    try {
                        this.telephony.endCall();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                // The notification is posted only when the user's notification-bar switch is on;
                // PrivacySettings seeds it as true on first use.
                final boolean hasNotificationSwitch = settings.getBoolean(
                        "notification_bar_switch", false);
                if (hasNotificationSwitch) {
                    final String notify = settings.getString("privacy_call_notify", "");
                    AppUtils.ContactNameResolver resolver = new AppUtils.ContactNameResolver();
                    resolver.getContactName(this.context, phoneNumber);

                    // Tapping the notification opens CheckPwdActivity, so the call is shown only
                    // behind the password screen.
                    Intent pendingintent = new Intent(this.context, CheckPwdActivity.class);
                    NotificationHelper.showNotificationWithIcon(
                            this.context,
                            "",
                            notify,
                            android.R.drawable.sym_call_missed,
                            pendingintent);

                }
                break;
            case 3:
                break;
            default:
                break;

        }

    }

    @Override
    public boolean onCallState(int state, String phoneNumber) {
        // Every settings read builds a PrivacySettings, which also seeds the first-run defaults if
        // they are absent.
        PrivacySettings settings = new PrivacySettings(context);
        String passwd = settings.getString("password", null);

        // With no password stored the privacy feature counts as off: nothing is changed and false
        // is returned, while every other path returns true.
        if (TextUtils.isEmpty(passwd)) {
            return false;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                sendInterruptFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                // idle also restores the ringer mode
            case TelephonyManager.CALL_STATE_OFFHOOK:
                RingerController.getInstance().restoreRingerMode(context);

                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // A ringing call with a hidden or empty number cannot be matched to a contact, so
                // it is left untouched.
                if (TextUtils.isEmpty(phoneNumber)) {
                    break;
                }

                // search contact infomation; the task applies the stored mode to a privacy
                // contact's call only
                new NumberLookupTask(context, phoneNumber).execute();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Looks up the caller's privacy contact id off the main thread and handles the call of a
     * privacy contact by the stored mode.
     */
    class NumberLookupTask extends AsyncTask<Void, Void, Void> {
        /**
         * These fields shadow the outer handler's context; the task uses the context it was given,
         * while applyCallMode still reads the outer one.
         */
        private Context context = null;
        private String number = null;

        public NumberLookupTask(Context context, String number) {
            this.context = context;
            this.number = number;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // -1 marks a number that belongs to no privacy contact, in which case no mode is
            // applied.
            long id = PrivacyCommon.findContactIdByNumber(context, number);
            if (-1L == id) {
            } else {
                // If the key is missing, the default 3 means no action; PrivacySettings normally
                // seeds 3 or 0 depending on the edition.
                applyCallMode(new PrivacySettings(context).getInt("calls_handle_method", 3), number);
            }

            // This runs whether or not a contact matched, so any thread waiting on this task's
            // monitor is released after each lookup.
            wakeWaiters();

            return null;
        }

        protected synchronized void wakeWaiters() {
            this.notifyAll();
        }
    }
}
