package app.fingerprint.auth;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import app.fingerprint.callback.FingerprintCallback;

/**
 * Prepares the key and cipher and starts the fingerprint authentication.
 */
public class FingerprintAuthenticator {

    private FingerprintManagerCompat fingerprintManager;

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private String keyName;

    private FingerprintCallback callback;

    /**
     * Returns null below M, or when FingerprintManagerCompat.from throws. A null manager is
     * reported as setup failure.
     */
    public FingerprintManagerCompat createFingerprintManager(Context context) {
        FingerprintManagerCompat result = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return FingerprintManagerCompat.from(context);
            }
        } catch (Throwable ignore) {
        }

        return result;
    }

    public Cipher getCipher() {
        return cipher;
    }

    /**
     * Call order matters. The manager must exist before isFingerprintAvailable, which reads it on
     * M to O. The keystore must be loaded before getKey.
     */
    public void authenticate(FragmentActivity activity) {
        Cipher cipher = getCipher();
        String keyName = getKeyName();
        SecretKey key;
        try {
            fingerprintManager = createFingerprintManager(activity);
            if (!isFingerprintAvailable(activity.getBaseContext())) {
                if (callback != null) callback.onSetupFailed();
                return;
            }

            getKeyStore().load(null);

            key = (SecretKey) getKeyStore().getKey(keyName, null);
            // The key is generated anew before the cipher is initialised with it
            createKey(keyName, true);

            key = (SecretKey) getKeyStore().getKey(keyName, null);
            // The key requires user authentication, so the cipher becomes usable only after the
            // fingerprint succeeds on its crypto object.
            if (key == null) {
                if (callback != null) callback.onSetupFailed();
                return;
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);

            AuthSelector selector = new AuthSelector(
                    activity, cipher, fingerprintManager, getCallback());
            selector.authenticate(Build.VERSION.SDK_INT);
        } catch (CertificateException | IOException | InvalidKeyException
                | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException exception) {
            exception.printStackTrace();
            if (callback != null) callback.onSetupFailed();
        }

    }

    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * Creates an AES key for CBC with PKCS7 padding that needs user authentication. Below M, or
     * without a key generator, no key is made. The enrollment flag applies only from N.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            getKeyStore().load(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (builder != null)
                        builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
                }
                if (getKeyGenerator() != null) {
                    getKeyGenerator().init(builder.build());
                    getKeyGenerator().generateKey();
                }
            }
        } catch (InvalidAlgorithmParameterException exception) {
            exception.printStackTrace();
        } catch (NoSuchAlgorithmException | CertificateException | IOException ignore) {
        }
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void setKeyGenerator(KeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    public FingerprintCallback getCallback() {
        return callback;
    }

    /**
     * P and later asks BiometricManager. M to O needs detected hardware plus enrolled
     * fingerprints. Below M this always returns false.
     */
    public boolean isFingerprintAvailable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } else return false;
    }

    public KeyGenerator getKeyGenerator() {
        return keyGenerator;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getKeyName() {
        return keyName;
    }
}
