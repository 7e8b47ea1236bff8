/*
 * Decides, each time the phone starts ringing, whether the incoming call should be ended.
 * onReceive handles phone state broadcasts. On RINGING it starts a BlockCheckThread that asks
 * BlockPolicy about the number and waits at most one second for the answer. It ends the call
 * through TelecomManager only when the policy says block and BlockPreferences has blocking
 * switched on. In the group A edition a blocked call is also recorded with the current time and a
 * notification is raised, while OFFHOOK and IDLE only log.
 */
package jp.velberia.kmsplus.block;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Calendar;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.LogHelper;

public class PhoneBlockCallReceiver extends BroadcastReceiver {
    /**
     * Static so that a later OFFHOOK or IDLE broadcast, even one handled by a different receiver
     * object, can still see that a RINGING broadcast came before it.
     */
    private static boolean ringing = false;
    private TelecomManager telephony;
    private static String incomingNumber;
    private static String logTag = PhoneBlockCallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.logDebug(logTag, "oncreate start PhoneBlockCallReceiver miyabino xxxxxx " + intent.getAction());
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    ringing = true;
                    incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    Log.i(logTag, "RINGING :"+ incomingNumber);

                    BlockCheckThread t = new BlockCheckThread(context, incomingNumber);
                    t.start();
                    // Holds the broadcast thread for at most 1000 ms; if BlockPolicy has not
                    // answered by then, the default false comes back and the call is let through.
                    boolean block = t.waitForResult(1000);

                    Context mContext = context;
                    boolean blockType = BlockPreferences.getInstance(mContext).isBlockOpened();
                    Log.i(logTag, "miyabino :"+ block + blockType);
                    // Both conditions are required, so a number the policy would block still rings
                    // while isBlockOpened is false.
                    if (block && blockType) {
                        // The TelecomManager is fetched once per receiver object and then reused;
                        // the record and notification steps sit inside the same null check, so
                        // they run only together with that first fetch.
                        if (telephony == null) {
                            try
                            {
                                // TelecomManager.endCall below needs ANSWER_PHONE_CALLS.
                                telephony = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);

                                if (AppConfig.isEditionGroupA()) {
                                    PhoneBlockCallManager.getInstance(context)
                                            .insertCallRecord(incomingNumber, Calendar.getInstance().getTimeInMillis());
                                    PhoneBlockCallManager.getInstance(context)
                                            .notifyBlocked(incomingNumber);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {            // allow this call
                        return;
                    }
                    // Reached only from the block branch, because the allow branch returned;
                    // failures such as a missing permission are caught and printed so the receiver
                    // does not crash.
                    if (null != telephony) {
                        try
                        {
                            telephony.endCall();
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (ringing) {
                        Log.i(logTag, "incoming ACCEPT :"+ incomingNumber);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (ringing) {
                        Log.i(logTag, "incoming IDLE");
                    }
                    break;
            }
        }
    }
    // Checks the number in the background; the caller waits up to a timeout for the result.
    class BlockCheckThread extends Thread {
        private Context context;
        private String phoneNumber;
        /**
         * Both flags are volatile because run writes them on the worker thread while waitForResult
         * reads them on the receiver's thread.
         */
        private volatile boolean blocked = false;
        private volatile boolean finished = false;

        public BlockCheckThread(Context context, String number) {
            this.context = context;
            this.phoneNumber = number;
        }
        /**
         * Synchronized because notifyAll needs the thread object's monitor, the same one
         * awaitSignal waits on.
         */
        protected synchronized void signal()
        {
            this.notifyAll();
        }
        public boolean waitForResult(long timeout)
        {
            // Skips waiting when the policy lookup already finished before this call.
            if (!finished) {
                awaitSignal(timeout);
            }
            return blocked;
        }
        protected synchronized void awaitSignal(long timeout)
        {
            try 
            {
                // Checking again under the lock closes the race with run: if finished becomes true
                // after this check, signal cannot take the monitor until wait releases it, so the
                // notify is not lost.
                if (!finished) {
                    this.wait(timeout);
                }
            } 
            catch ( InterruptedException e) 
            {
                e.printStackTrace();
            }
        }

        @Override
        public void run()
        {
            blocked = BlockPolicy.isBlocked(context, phoneNumber);
            // finished is set before signal so that a waiter woken by notifyAll, or one arriving
            // later, sees the result as ready.
            finished = true;
            this.signal();
            super.run();
        }
    }
}
