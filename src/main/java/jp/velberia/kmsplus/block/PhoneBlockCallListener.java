/*
 * Ends incoming calls that the block policy rejects. On a ringing state with a non-empty number,
 * onCallState runs BlockPolicy.isBlocked on a fresh BlockCheckThread and waits at most one second
 * for its answer. A blocked number is hung up through TelecomManager and, in edition group A,
 * recorded and notified. Nothing happens while blocking is switched off, and the return value is
 * true only when the number was judged blocked.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.core.CallStateCallback;

public class PhoneBlockCallListener implements CallStateCallback {
    private Context context;
    private TelecomManager telephony;

    /**
     * One-shot worker: run stores the verdict in blocked before setting checked under the lock, so
     * a waiter that sees checked also sees the final verdict.
     */
    class BlockCheckThread extends Thread {
        private Context context;
        private String number;
        private volatile boolean blocked = false;
        private volatile boolean checked = false;

        public BlockCheckThread(Context context, String number) {
            this.context = context;
            this.number = number;
        }

        protected synchronized void notifyResult() {
            checked = true;
            notifyAll();
        }

        /**
         * Returns false if the check has not finished within millis; the thread keeps running, but
         * this caller never reads its later result.
         */
        public boolean awaitResult(long millis) {
            if (!checked) {
                waitFor(millis);
            }
            return blocked;
        }

        protected synchronized void waitFor(long millis) {
            long deadline = System.currentTimeMillis() + millis;
            long remaining = millis;
            try {
                // Loops because wait can return early or spuriously, and remaining is recomputed
                // from the fixed deadline so the total wait stays near millis. An interrupt ends
                // the wait with whatever verdict is current.
                while (!checked && remaining > 0) {
                    wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            blocked = BlockPolicy.isBlocked(context, number);
            notifyResult();

            super.run();
        }

    }



    public PhoneBlockCallListener(Context ctx) {
        this.context = ctx;
    }

    private void initTelephony(Context ctx) {
        if (telephony == null) {
            // TelecomManager.endCall needs ANSWER_PHONE_CALLS; without it endCall throws and the
            // call is not ended.
            telephony = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        }
    }

    private boolean isCallBlocked(Context ctx, String number) {
        BlockCheckThread checkThread = new BlockCheckThread(ctx, number);
        checkThread.start();

        return checkThread.awaitResult(1000);
    }

    @Override
    public boolean onCallState(int callState, String incomingNumber) {
        Log.e("TeleListener", "state " + callState + ", incomingNumber " + incomingNumber);
        boolean isCallIn = false;
        if (!BlockPreferences.getInstance(context).isBlockOpened()) {
            return isCallIn;
        }

        switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING:
                Log.e("TeleListener", "CALL_STATE_RINGING");
                if (TextUtils.isEmpty(incomingNumber)) {
                    break;
                }

                // The last scan time is stored as the current time minus 3000 ms.
                long duration = 3000;
                long currentTime = System.currentTimeMillis() - duration;
                PhoneBlockCallManager.getInstance(context).setLastScanTime(currentTime);
                // isCallIn becomes true as soon as the verdict is blocked, even if TelecomManager
                // is unavailable or endCall throws. The record and notification are written only
                // after endCall returns without an exception.
                if (isCallBlocked(context, incomingNumber)) {
                    Log.d("TeleListener", "blocked " + incomingNumber);
                    isCallIn = true;
                    // block the call
                    initTelephony(context);
                    if (telephony != null) {
                        try {
                            telephony.endCall();
                            if (AppConfig.isEditionGroupA()) {
                                PhoneBlockCallManager.getInstance(context).insertCallRecord(incomingNumber, Calendar.getInstance().getTimeInMillis());
                                PhoneBlockCallManager.getInstance(context).notifyBlocked(incomingNumber);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.e("TeleListener", "CALL_STATE_OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Log.e("TeleListener", "CALL_STATE_IDLE");
                break;
        }

        // return result whether is call blocked
        return isCallIn;
    }
}
