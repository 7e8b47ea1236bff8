package app.fingerprint.auth;

import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import app.fingerprint.callback.FingerprintCallback;

/**
 * Step builder for {@link FingerprintAuthenticator}.
 */
public final class FingerprintAuthenticatorFactory {

    /**
     * Steps run in this order: key store, key generator, cipher, key name, callback, build.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Private, because the Builder constructor already runs these steps.
     */
    private interface KeyGeneratorStep {
        CipherStep initKeyGenerator();
    }

    private interface CipherStep {
        Builder initCipher();
    }

    public interface CallbackStep {
        BuildStep setCallback(FingerprintCallback callback);
    }

    public interface BuildStep {
        FingerprintAuthenticator build();
    }

    public static class Builder implements KeyGeneratorStep, CipherStep, CallbackStep, BuildStep {

        private KeyStore keyStore;
        private KeyGenerator keyGenerator;
        private Cipher cipher;

        private String keyName;
        private FingerprintCallback callback;

        /**
         * Callers go straight to setKeyName, then setCallback, then build.
         */
        public Builder() {
            initKeyStore();
            initKeyGenerator().initCipher();
        }

        @Override
        public CipherStep initKeyGenerator() {
            try {
                // The AndroidKeyStore provider keeps generated keys in the Android keystore. If
                // creation fails, keyGenerator stays null and build skips it.
                keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException ignore) {
            }

            return this;
        }

        public CallbackStep setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        @Override
        public BuildStep setCallback(FingerprintCallback callback) {
            this.callback = callback;
            return this;
        }

        @Override
        public Builder initCipher() {
            try {
                // Joins algorithm, mode and padding with File.separator, which is "/" on Android.
                cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES
                                + File.separator
                                + KeyProperties.BLOCK_MODE_CBC
                                + File.separator
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException exception) {
                exception.printStackTrace();
            }
            return this;
        }

        @Override
        public FingerprintAuthenticator build() {
            // Null values are not set, and neither is an empty key name, so the authenticator's
            // matching fields stay null.
            FingerprintAuthenticator fingerprintAuthenticator = new FingerprintAuthenticator();
            if (keyStore != null) {
                fingerprintAuthenticator.setKeyStore(keyStore);
            }
            if (keyGenerator != null) {
                fingerprintAuthenticator.setKeyGenerator(keyGenerator);
            }
            if (cipher != null) {
                fingerprintAuthenticator.setCipher(cipher);
            }
            if (!TextUtils.isEmpty(keyName)) {
                fingerprintAuthenticator.setKeyName(keyName);
            }
            if (callback != null) {
                fingerprintAuthenticator.setCallback(callback);
            }
            return fingerprintAuthenticator;
        }

        /**
         * If the keystore cannot be obtained, keyStore stays null and build leaves it unset.
         */
        public KeyGeneratorStep initKeyStore() {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException ignore) {
            }

            return this;
        }
    }
}
