package app.fingerprint.auth;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import app.R;
import app.fingerprint.callback.FingerprintCallback;

/**
 * Runs the fingerprint authentication and shows its state in the dialog views.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintStatusController extends FingerprintManagerCompat.AuthenticationCallback {

    private final FingerprintManagerCompat fingerprintManager;
    private final ImageView iconView;
    private final TextView statusView;
    private final FingerprintCallback callback;

    // Set when we cancel ourselves, so the resulting error is not reported
    private boolean selfCancelled;
    private CancellationSignal cancelSignal;

    FingerprintStatusController(
            ImageView iconView,
            TextView statusView,
            FingerprintManagerCompat fingerprintManager,
            FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusView = statusView;
        this.callback = callback;
    }

    /**
     * Restores the idle hint text, colour and icon after an error.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(statusView.getResources().getColor(R.color.hint_color, null));
            statusView.setText(R.string.fingerprint_verify_description);
            iconView.setImageResource(R.drawable.icon_fingerprint);
        }
    };

    /**
     * Shows the error for 1600 ms. Removing the pending reset first restarts the delay, so every
     * new error gets the full 1600 ms.
     */
    private void showError(int messageRes) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(messageRes);
        statusView.setTextColor(statusView.getResources().getColor(R.color.warning_color, null));
        statusView.removeCallbacks(resetRunnable);
        statusView.postDelayed(resetRunnable, 1600);
    }

    private void showError(CharSequence message) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(message);
        statusView.setTextColor(statusView.getResources().getColor(R.color.warning_color, null));
        statusView.removeCallbacks(resetRunnable);
        statusView.postDelayed(resetRunnable, 1600);
    }

    /**
     * A rejected finger only updates the views. Authentication keeps running, so no callback is
     * called.
     */
    @Override
    public void onAuthenticationFailed() {
        showError(R.string.fingerprint_verify_fail);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Errors from other causes are shown, then onFailure follows after the same 1600 ms the
        // error stays visible.
        if (!selfCancelled) {
            showError(errString);
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onFailure();
                }
            }, 1600);
        }
    }

    /**
     * Help messages are ignored.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // The pending reset is removed so it cannot overwrite the success state. onSuccess waits
        // 1300 ms so that state stays visible.
        statusView.removeCallbacks(resetRunnable);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        statusView.setTextColor(statusView.getResources().getColor(R.color.success_color, null));
        statusView.setText(R.string.fingerprint_verify_success);
        final CancellationSignal signal = cancelSignal;
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (signal != null && signal == cancelSignal && callback != null) callback.onSuccess();
            }
        }, 1300);
    }

    /**
     * A new signal is needed for each attempt because a cancelled one stays cancelled. Clearing
     * selfCancelled lets this attempt's errors be reported. fingerprintManager must be non-null.
     */
    public void authenticate(FingerprintManagerCompat.CryptoObject cryptoObject) {
        cancelSignal = new CancellationSignal();
        selfCancelled = false;
        fingerprintManager.authenticate(cryptoObject, 0, cancelSignal, this, null);
        iconView.setImageResource(R.drawable.icon_fingerprint);
    }

    /**
     * Does nothing unless an attempt is running. selfCancelled is set before cancel() so the error
     * caused by cancelling is suppressed. Nulling the signal makes a second call a no-op.
     */
    public void cancel() {
        if (cancelSignal != null) {
            selfCancelled = true;
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }
}
