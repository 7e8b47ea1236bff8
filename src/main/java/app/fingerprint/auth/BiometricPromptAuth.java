package app.fingerprint.auth;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

import javax.crypto.Cipher;

import app.R;
import app.dialog.base.Showable;
import app.fingerprint.callback.FingerprintCallback;

/**
 * Authentication through the system BiometricPrompt (Android P and later).
 */
@TargetApi(28)
public class BiometricPromptAuth extends BiometricPrompt.AuthenticationCallback implements Showable, DialogInterface.OnClickListener {

    /**
     * Created once per instance and reused by every show() call. A cancelled signal stays
     * cancelled.
     */
    private CancellationSignal cancellationSignal;
    private BiometricPrompt biometricPrompt;
    private FragmentActivity activity;
    private FingerprintCallback callback;
    private Cipher cipher;

    /**
     * With a cipher, show() binds the prompt to it. With a null cipher it authenticates without a
     * crypto object.
     */
    public BiometricPromptAuth(FragmentActivity activity, Cipher cipher, FingerprintCallback callback) {
        this(activity, callback);
        this.cipher = cipher;
    }

    public BiometricPromptAuth(FragmentActivity activity, FingerprintCallback callback) {
        this.activity = activity;
        this.callback = callback;
        cancellationSignal = new CancellationSignal();

        // BiometricPrompt requires a negative button. Its click reaches onClick, which reports
        // onCancel.
        biometricPrompt = new BiometricPrompt.Builder(activity)
                .setNegativeButton(activity.getString(R.string.cancel), activity.getMainExecutor(), this)
                .setTitle(activity.getString(R.string.fingerprint_verify))
                .setDescription(activity.getString(R.string.fingerprint_verify_description))
                .build();
    }

    /**
     * A rejected fingerprint leaves the prompt open, so this can fire several times in one
     * attempt.
     */
    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        if (callback != null) callback.onFailure();
    }

    /**
     * The prompt has closed with an error (lockout, system cancel and so on), so the attempt is over.
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        if (callback != null) callback.onCancel();
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        if (callback != null) callback.onSuccess();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null) callback.onCancel();
    }

    @Override
    public void show() {
        // Callbacks run on the main executor, so callback methods are called on the main thread.
        if (cipher != null) {
            biometricPrompt.authenticate(new BiometricPrompt.CryptoObject(cipher),
                    cancellationSignal, activity.getMainExecutor(), this);
        } else {
            biometricPrompt.authenticate(cancellationSignal, activity.getMainExecutor(), this);
        }
    }
}
