package app.fingerprint.auth;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import javax.crypto.Cipher;

import app.dialog.base.Showable;
import app.fingerprint.callback.FingerprintCallback;

/**
 * Fingerprint authentication through a bottom dialog, used before Android P.
 */
public class LegacyFingerprintAuth implements Showable {

    private FragmentActivity activity;
    private Cipher cipher;
    private FingerprintManagerCompat fingerprintManager;
    private FingerprintCallback callback;

    public LegacyFingerprintAuth(
            FragmentActivity activity,
            Cipher cipher,
            FingerprintManagerCompat fingerprintManager,
            FingerprintCallback callback) {
        this.activity = activity;
        this.cipher = cipher;
        this.fingerprintManager = fingerprintManager;
        this.callback = callback;
    }

    @Override
    public void show() {
        // Without a manager the dialog cannot authenticate, so the callback gets onSetupFailed and
        // no dialog is shown.
        if (fingerprintManager == null) {
            if (callback != null) callback.onSetupFailed();
            return;
        }
        FingerprintDialogFragment fingerprintDialogFragment = FingerprintDialogFragment.newInstance();
        fingerprintDialogFragment.setFingerprintManager(fingerprintManager);
        // Wrapping the cipher binds a successful fingerprint to it, so the cipher can then be
        // used.
        fingerprintDialogFragment.setCryptoObject(new FingerprintManagerCompat.CryptoObject(cipher));
        fingerprintDialogFragment.setCallback(callback);
        // The activity must be non-null. The tag names the fragment in its fragment manager.
        fingerprintDialogFragment.show(activity.getSupportFragmentManager(), "FingerprintBottomDialogFragment");
    }
}
