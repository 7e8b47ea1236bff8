package app.fingerprint.auth;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import app.R;
import app.dialog.base.BaseBottomDialog;
import app.fingerprint.callback.FingerprintCallback;

/**
 * Bottom dialog that shows the state of a fingerprint authentication.
 */
public class FingerprintDialogFragment extends BaseBottomDialog implements FingerprintCallback {

    private ImageView iconView;
    private TextView statusView;
    private TextView cancelButton;

    private FingerprintManagerCompat fingerprintManager;

    private FingerprintManagerCompat.CryptoObject cryptoObject;
    /**
     * The outer callback. The fragment passes itself to the controller and forwards each event
     * here.
     */
    private FingerprintCallback callback;
    private FingerprintStatusController controller;

    /**
     * Needs getView() to be non-null, so it runs only from initViews, after onCreateView.
     */
    private void bindViews() {
        cancelButton = getView().findViewById(R.id.fingerprint_cancel);
        statusView = getView().findViewById(R.id.fingerprint_status);
        iconView = getView().findViewById(R.id.fingerprint_icon);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is reported before the dialog is dismissed.
                FingerprintDialogFragment.this.onCancel();
                dismiss();
            }
        });
    }

    /**
     * The arguments bundle stays empty. Manager, crypto object and callback come only through
     * setters and are not saved in the arguments.
     */
    public static FingerprintDialogFragment newInstance() {
        Bundle args = new Bundle();
        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCryptoObject(FingerprintManagerCompat.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setFingerprintManager(FingerprintManagerCompat fingerprintManager) {
        this.fingerprintManager = fingerprintManager;
    }

    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }

    /**
     * Only success dismisses the dialog. On failure the dialog stays open.
     */
    @Override
    public void onSuccess() {
        if (callback != null) callback.onSuccess();
        dismiss();
    }

    @Override
    public void onSetupFailed() {
        if (callback != null) callback.onSetupFailed();
    }

    @Override
    public void onUnsupported() {
        if (callback != null) callback.onUnsupported();
    }

    @Override
    public void onFailure() {
        if (callback != null) callback.onFailure();
    }

    @Override
    public void onCancel() {
        if (callback != null) callback.onCancel();
    }

    @Override
    public int getDialogWidth() {
        return RelativeLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fingerprint_bottom_dialog;
    }

    @Override
    protected void initViews() {
        bindViews();
        // The controller is built after bindViews because it uses the views directly.
        controller = new FingerprintStatusController(iconView, statusView, fingerprintManager, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the setter values across configuration changes.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, R.style.BottomDialog);
    }

    /**
     * Pausing stops the sensor. Resuming starts a fresh attempt with the same crypto object,
     * because the controller was created in onActivityCreated, before onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        controller.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.authenticate(cryptoObject);
    }
}
