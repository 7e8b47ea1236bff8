package app.fingerprint.callback;

/**
 * Receives the outcome of a fingerprint authentication.
 */
public interface FingerprintCallback {

    void onSuccess();

    /**
     * onSetupFailed means no manager or no usable enrolled setup. onUnsupported means the SDK
     * level is below M.
     */
    void onSetupFailed();

    void onUnsupported();

    void onFailure();

    void onCancel();
}
