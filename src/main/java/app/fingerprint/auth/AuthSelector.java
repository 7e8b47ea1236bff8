package app.fingerprint.auth;

import android.os.Build;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import javax.crypto.Cipher;

import app.dialog.base.Showable;
import app.fingerprint.callback.FingerprintCallback;

/**
 * Picks the authentication UI that fits the SDK level.
 */
public class AuthSelector {

    private FragmentActivity activity;
    private Cipher cipher;
    private FingerprintManagerCompat fingerprintManager;
    private FingerprintCallback callback;

    private Showable authenticator;

    public AuthSelector(
            FragmentActivity activity,
            Cipher cipher,
            FingerprintManagerCompat fingerprintManager,
            FingerprintCallback callback) {
        this.activity = activity;
        this.cipher = cipher;
        this.fingerprintManager = fingerprintManager;
        this.callback = callback;
    }

    /**
     * sdkInt is passed in rather than read here. P and later uses BiometricPrompt, M to O uses the
     * bottom dialog, and below M only onUnsupported is called and nothing is shown.
     */
    public void authenticate(int sdkInt) {
        if (sdkInt >= Build.VERSION_CODES.P) {
            authenticator = new BiometricPromptAuth(activity, cipher, callback);
        } else if (sdkInt >= Build.VERSION_CODES.M && sdkInt < Build.VERSION_CODES.P) {
            authenticator = new LegacyFingerprintAuth(activity, cipher, fingerprintManager, callback);
        } else {
            if (callback != null) callback.onUnsupported();
            return;
        }
        authenticator.show();
    }
}
