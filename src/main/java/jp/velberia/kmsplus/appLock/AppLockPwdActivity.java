/*
 * Shows the app-lock password screen, which must be passed before AppLockActivity opens, and
 * checks the typed text against the stored privacy-space password or a fingerprint. onCreate
 * inflates the layout and calls setupViews, which wires the views and chooses the no-password
 * behaviour by edition. When the edition field is 300, setupCustomHeader also runs a billing check
 * whose listeners call setPremiumState to enable or grey out the input. A correct password or
 * fingerprint starts AppLockActivity with request code 1001, and onActivityResult finishes this
 * screen when that activity returns.
 */
package jp.velberia.kmsplus.appLock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.onlytablet.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.fingerprint.auth.FingerprintAuthenticator;
import app.fingerprint.auth.FingerprintAuthenticatorFactory;
import app.fingerprint.callback.FingerprintCallback;
import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseAppCompatActivity;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.error.BillingHelper;
import jp.velberia.kmsplus.error.BillingResult;
import jp.velberia.kmsplus.error.Purchase;
import jp.velberia.kmsplus.error.UserRegistry;
import jp.velberia.kmsplus.privacy.CheckPwdActivity;
import jp.velberia.kmsplus.privacy.PrivacySettings;

public class AppLockPwdActivity extends BaseAppCompatActivity implements FingerprintCallback {
    private TextView hintView;
    private Button okButton;
    private Button cancelButton;
    private Button goSetButton;
    private EditText passwordField;
    private LinearLayout topLayout;
    private Button forgetPasswordButton;

    private Button fingerprintButton;
    private FingerprintAuthenticator fingerprintManager;
    /**
     * Log tag for every message this activity writes.
     */
    private String TAG = "applockpwd";
    /**
     * Written only by inventoryListener; holds the last premium result it computed.
     */
    boolean premium = false;


    /**
     * Assigned only in setupCustomHeader, so the billing listeners and setPremiumState paths that
     * read it depend on that method having run first.
     */
    AppPreferences privacySettings;
    /**
     * Undoes the greying done by disablePasswordInput; the cancel button is never disabled, so
     * only its colour is restored.
     */
    private void enablePasswordInput() {
        passwordField.setEnabled(true);
        topLayout.setBackgroundColor(Color.WHITE);
        okButton.setBackgroundColor(Color.parseColor("#2ECC71"));
        okButton.setEnabled(true);
        cancelButton.setBackgroundColor(Color.parseColor("#2ECC71"));
    }

    /**
     * Builds the fingerprint authenticator, binds every view and installs all click listeners;
     * onActivityResult calls it again for request code 10003, which rebinds the views and replaces
     * each listener.
     */
    private void setupViews() {
        Log.d(TAG, "init");
        // The authenticator reports back through this activity's FingerprintCallback methods
        // (onSuccess, onFailure and the rest).
        FingerprintAuthenticatorFactory.Builder factoryBuilder = FingerprintAuthenticatorFactory.newBuilder();
        factoryBuilder.setKeyName("key1");
        fingerprintManager = factoryBuilder.setCallback(this).build();
        // This local PrivacySettings shadows the AppPreferences field of the same name for the
        // rest of the method.
        PrivacySettings privacySettings = new PrivacySettings(this);
        boolean isSetSecurityQuestion = privacySettings.getBoolean("securityquestion_flag", false);
        forgetPasswordButton  = (Button)findViewById(R.id.applockForgetPasswordButton);
        forgetPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getBaseContext(), SecurityQuestionFoundPwdActivity.class);
                startActivity(i);
            }
        });

        // The forget-password button is offered only once a security question has been saved.
        if (!isSetSecurityQuestion) {
            forgetPasswordButton.setVisibility(View.GONE);
        }else{
            forgetPasswordButton.setVisibility(View.VISIBLE);
        }
        // Request code 10003 brings the result back to onActivityResult, which reruns setupViews.
        if (Build.VERSION.SDK_INT >= 21) {
            AppUtils.checkUsageStatsPermission(this, 10003, getResources().getString(R.string.app_lock_permission));
        }

        okButton = (Button) findViewById(R.id.app_lock_pwd_ok);
        cancelButton = (Button) findViewById(R.id.app_lock_pwd_cancel);
        hintView = (TextView) findViewById(R.id.app_lock_pwd_hint);
        TextView msgView = (TextView) findViewById(R.id.app_lock_pwd_msg);
        passwordField = (EditText) findViewById(R.id.app_lock_pwd_pwd);
        topLayout = (LinearLayout) findViewById(R.id.app_lock_top_linear);

        goSetButton = (Button) findViewById(R.id.app_lock_pwd_go_set);
        fingerprintButton = (Button)findViewById(R.id.app_lock_pwd_fingerprint);
        // Android's fingerprint API starts at level 23, so older devices lose the fingerprint
        // button.
        if (Build.VERSION.SDK_INT < 23) {
            fingerprintButton.setVisibility(View.GONE);
        }
        // A null stored password means no privacy-space password has been set, which selects the
        // branch below.
        String pw = privacySettings.getString("password", null);

        if (null == pw) {
            // These editions send the user straight to CheckAppLockPwdActivity with show_type 2
            // and close this screen; the other editions stay here with the input and both buttons
            // hidden, leaving only the go-set button.
            if (AppConfig.isEdition103() || AppConfig.isEdition107() || AppConfig.isEditionGroupA() || AppConfig.isEdition110()) {
                Intent intent = new Intent(this.getBaseContext(), CheckAppLockPwdActivity.class);
                intent.putExtra("show_type", 2);
                startActivity(intent);
                finish();
            } else {
                msgView.setText(getString(R.string.app_lock_please_open_privacy_space));
                passwordField.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        } else {
            // The same edition set as above, negated: only the other editions replace the message
            // text.
            if (!AppConfig.isEdition103() && !AppConfig.isEdition107() && !AppConfig.isEditionGroupA() && !AppConfig.isEdition110()) {
                msgView.setText(getString(R.string.app_lock_input_privacy_space_pwd));
            }

            // With a password already saved, there is nothing to set up, so the go-set button is
            // hidden.
            goSetButton.setVisibility(View.GONE);
        }

        // Edition 107 sends the go-set button to CheckPwdActivity, while every other edition uses
        // CheckAppLockPwdActivity with show_type 2; both close this screen.
        if (AppConfig.isEdition107()) {
            goSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getBaseContext(), CheckPwdActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            goSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getBaseContext(), CheckAppLockPwdActivity.class);
                    intent.putExtra("show_type", 2);
                    startActivity(intent);
                    finish();
                }
            });
        }

        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerprintManager.authenticate((FragmentActivity)AppLockPwdActivity.this);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(TAG, "clicked ok button");

                // Settings are read again on each click, so a password changed elsewhere since
                // setupViews ran is the one checked.
                PrivacySettings privacySettings = new PrivacySettings(AppLockPwdActivity.this);

                String pw = privacySettings.getString("password", null);
                String code = passwordField.getText().toString();

                // The password is stored as the hex of its MD5 digest, so the typed text is hashed
                // the same way before comparing. If no password is stored, pw is null and equals
                // never matches.
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                md.update(code.getBytes());
                code = HexUtils.toHex(md.digest());

                if (code.equals(pw)) {
                    Log.d(TAG, "password is correct");

                    //关闭软键盘
                    View vv1 = AppLockPwdActivity.this.getCurrentFocus();
                    // The keyboard is hidden before leaving so that it does not stay over the next
                    // screen.
                    if (vv1 != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(vv1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), AppLockActivity.class);
                    // Request code 1001 makes onActivityResult finish this screen once
                    // AppLockActivity returns, so going back does not land on the password prompt.
                    startActivityForResult(i, 1001);

                } else {
                    // A wrong password only shows the error hint; the field keeps its text until
                    // onPause clears it.
                    hintView.setVisibility(View.VISIBLE);
                    hintView.setText(getString(R.string.app_lock_pwd_error));
                }
            }
        });
    }

    /**
     * Greys out and disables the input and OK button while leaving cancel usable, then asks the
     * user to buy the option.
     */
    private void disablePasswordInput() {
        passwordField.setEnabled(false);
        topLayout.setBackgroundColor(Color.GRAY);
        okButton.setBackgroundColor(Color.parseColor("#626262"));
        okButton.setEnabled(false);
        cancelButton.setBackgroundColor(Color.parseColor("#626262"));
        showPurchaseDialog();
    }

    /**
     * Builds a dialog that cannot be dismissed by touching outside it, so the user must choose
     * purchase or cancel, and cancel closes this screen.
     */
    private void showPurchaseDialog() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View linearLayout = inflater.inflate(R.layout.dialog_purchase_option, null);
        TextView title = (TextView)linearLayout.findViewById(R.id.dialog_purchase_option_title);
        TextView text = (TextView)linearLayout.findViewById(R.id.dialog_purchase_option_text);
        title.setText(R.string.google_bill_app_lock_title);
        text.setText(R.string.google_bill_app_lock_msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("オプション購入");
        builder.setView(linearLayout);

        builder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
            // Returns without action unless one of four edition rules holds: 300Or321, legacy,
            // 2xx, or 300 without 215. After that, a purchase runs when the edition is not
            // 300Or321, or when an auth code exists and either online auth has not expired or the
            // auth-code state is set. Any other case sends the user to OnlineAuthActivity.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //价格版购买的时候需要判断联网情况
                if(!AppConfig.isEdition300Or321()&&!AppConfig.isLegacyEdition()&&!AppConfig.isEdition2xx()&&!(AppConfig.isEdition300()&&!AppConfig.isEdition215()))
                    return;

                AppPreferences settings = AppPreferences.getInstance(getBaseContext());
                if((!TextUtils.isEmpty(settings.getAuthCode())&&(!settings.isOnlineAuthExpired()||settings.isAuthCodeState()))||!AppConfig.isEdition300Or321()){//价格版是否授权
                    // The purchase flow uses request code 10002. Its result comes back through
                    // onActivityResult to the helper, which then calls purchaseListener.
                    if (AppUtils.isNetworkConnected(AppLockPwdActivity.this)) {
                        String payload = BillingHelper.generatePayload(AppLockPwdActivity.this);
                        try {
                            AppContext.getInstance().iabHelper.launchPurchaseFlow(AppLockPwdActivity.this, "applock", 10002, purchaseListener, payload);
                        } catch (BillingHelper.BillingException e) {
                            e.printStackTrace();
                        }

                    } else{
                        showAlert("ネットワーク接続状態をご確認ください");
                    }
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppLockPwdActivity.this);
                    builder.setMessage("アプリロック機能を利用するためにはまずシリアルを購入して下さい");
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                            startActivity(intent);

                        }
                    });
                    builder.create().show();
                }

            }
        });

        builder.setNegativeButton(R.string.cancer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Unlocks the password input for premium users, otherwise locks it and offers the purchase.
    void setPremiumState (boolean isPremium){
        if (isPremium) {
            enablePasswordInput();
        } else {
            disablePasswordInput();
        }
    }

    /**
     * Handles the inventory query started in setupCustomHeader.
     */
    BillingHelper.QueryInventoryListener inventoryListener
            = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result,
                                             UserRegistry inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (AppContext.getInstance().iabHelper == null) return;

            // When the query fails, the locally stored upgrade flag alone decides.
            if (result.isFailure()) {

                setPremiumState(privacySettings.getUpgradeApplock(false));
            } else {
                Log.d(TAG, "Query inventory was successful.");

                Purchase applockPurchase = inventory.getItem("applock");
                // A verified "applock" purchase makes the user premium; without one, the stored
                // flag decides. For example, an unverified purchase with the flag false gives
                // false.
                premium = (applockPurchase != null && AppContext.getInstance().iabHelper.verifyPurchase(applockPurchase)) ? true : privacySettings.getUpgradeApplock(false);
                Log.d(TAG, "User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
                setPremiumState(premium);
                // Saving the flag lets later offline or failed queries still unlock.
                if (premium) {
                    privacySettings.setUpgradeApplock(true);
                }
            }
        }
    };

    // Called when the purchase flow finishes.
    BillingHelper.PurchaseListener purchaseListener
            = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (AppContext.getInstance().iabHelper == null) return;
            if (result.isFailure()){
                // 7: item already owned
                if(result.getResponse()== 7){
                    // Already owned is treated the same as a successful purchase: the input is
                    // unlocked and the flag is saved.
                    setPremiumState(true);
                    showAlert("購入済みです");
                    privacySettings.setUpgradeApplock(true);
                }else {
                    showAlert("購入がキャンセルされました");
                }
                return;
            }
            if (!AppContext.getInstance().iabHelper.verifyPurchase(purchase)) {
                return;
            }
            Log.d(TAG, "Purchase successful.");

            if (purchase.getSku().equals("applock")) {
                // bought the premium upgrade!
                Log.d(TAG, "Purchase is private option.");

                privacySettings.setUpgradeApplock(true);
                setPremiumState(true);


            }

        }
    };

    @Override
    public void onSuccess() {
        Toast.makeText(this, getString(R.string.fingerprint_verify_success), Toast.LENGTH_SHORT).show();
        Intent i = new Intent();
        i.setClass(getApplicationContext(), AppLockActivity.class);
        startActivityForResult(i, 1001);
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, getString(R.string.fingerprint_verify_fail), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSetupFailed() {
        Toast.makeText(this, getString(R.string.fingerprint_verify_unregistered), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onUnsupported() {
        Toast.makeText(this, getString(R.string.fingerprint_verify_unsupported), Toast.LENGTH_SHORT).show();
    }

    // Helpers
    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==10003){
            Log.d(TAG, "call back, and check again");
            setupViews();
        }else if(requestCode==10004){
            PrivacySettings privacySettings = new PrivacySettings(this);
            boolean isSetSecurityQuestion = privacySettings.getBoolean("securityquestion_flag", false);
            if (!isSetSecurityQuestion) {
                forgetPasswordButton.setVisibility(View.GONE);
            }else{
                forgetPasswordButton.setVisibility(View.VISIBLE);
            }
        }
        // With no billing helper, returning from AppLockActivity (1001) closes this screen. With a
        // helper, a 1001 result that the helper does not claim also closes it.
        if (AppContext.getInstance().iabHelper == null) {
            if (requestCode == 1001) finish();
            return;
        }
        // Pass on the activity result to the helper for handling
        if (AppContext.getInstance().iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if(requestCode==1001){
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.app_lock_title));

		// The layout must be in place before setupViews looks up its views.
		inflateContent(R.layout.activity_app_lock_pwd);

        setupViews();
        // Only for edition value 300 is the billing state checked, and only here is the
        // privacySettings field assigned.
        if (AppConfig.edition == 300) setupCustomHeader();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The typed password is cleared whenever the screen leaves the foreground.
        if (passwordField != null) {
            passwordField.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the text is cleared, so an error hint shown before stays visible but empty.
        if (hintView != null) {
            hintView.setText("");
        }
    }

    /**
     * Offline, the stored upgrade flag decides at once. Online, an existing helper that is ready
     * queries the inventory right away. Otherwise a new helper is created in the shared AppContext
     * and set up, and the inventory is queried after setup succeeds.
     */
    void setupCustomHeader(){
        privacySettings = AppPreferences.getInstance(this);
        if(AppConfig.isEdition300()){
            if(AppUtils.isNetworkConnected(getApplicationContext())){
                if(AppContext.getInstance().iabHelper!= null && AppContext.getInstance().isBillingReady()){
                    try {
                        AppContext.getInstance().iabHelper.queryInventoryAsync(inventoryListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }else {
                    // The helper is stored on the shared AppContext, so other screens and the null
                    // checks in the listeners see the same instance.
                    AppContext.getInstance().iabHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                    // enable debug logging (for a production application, you should set this to false).
                    AppContext.getInstance().iabHelper.enableDebugLogging(true);

                    // Start setup. This is asynchronous and the specified listener
                    // will be called once setup completes.
                    AppContext.getInstance().iabHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                        public void onIabSetupFinished(BillingResult result) {
                            Log.d(TAG, "Setup finished.");
                            // On setup failure, the input is greyed out as in disablePasswordInput
                            // but without the purchase dialog, and the error dialog's OK closes
                            // this screen.
                            if (!result.isSuccess()) {
                                // Oh noes, there was a problem.
                                passwordField.setEnabled(false);
                                topLayout.setBackgroundColor(Color.GRAY);
                                okButton.setBackgroundColor(Color.parseColor("#626262"));
                                okButton.setEnabled(false);
                                cancelButton.setBackgroundColor(Color.parseColor("#626262"));
                                AlertDialog.Builder builder = new AlertDialog.Builder(AppLockPwdActivity.this);
                                builder.setMessage("アカウント認証エラーです");
                                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                builder.show();
                                return;
                            }

                            // Have we been disposed of in the meantime? If so, quit.
                            if (AppContext.getInstance().iabHelper == null) return;
                            try {
                                AppContext.getInstance().iabHelper.queryInventoryAsync(inventoryListener);
                            } catch (BillingHelper.BillingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            else{
                setPremiumState(privacySettings.getUpgradeApplock(false));
            }
        }
    }
}
