package jp.velberia.kmsplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.error.BillingHelper;
import jp.velberia.kmsplus.error.BillingResult;
import jp.velberia.kmsplus.error.Purchase;

public class OnlineAuthActivity extends BaseActivity {

    private FirebaseAnalytics analytics;

    private String setupHeader() {
        EditText titleView = (EditText) findViewById(R.id.online_auth_code_edit);
        String title = titleView.getText().toString().trim();
        return title;
    }

    private void setupButtons(){

        analytics = FirebaseAnalytics.getInstance(this);
        Button nosnBtn = (Button) findViewById(R.id.online_auth_button_nosn);

        nosnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = setupHeader();
                if(TextUtils.isEmpty(code)){
                    showToast(R.string.please_input_correct_auth_code);
                }else {
                    PurchaseTracker.reportSerialCodeStart(getBaseContext(), code);
                    new VerifyCodeTask().execute();
                }
            }
        });

        nosnBtn.setVisibility(AppConfig.isEdition310() ? View.VISIBLE : View.GONE);


        Button authCodeBtn = (Button) findViewById(R.id.online_auth_button);
        if (AppConfig.isEdition310()){
            authCodeBtn.setText(R.string.premium_monthly);
        }
        authCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.isEdition310()){
                    try {
                        PurchaseTracker.setSku("premium.monthly");
                        PurchaseTracker.reportPurchaseStart(getBaseContext());
                        AppContext.getInstance().iabHelper.launchPurchaseFlow(
                                OnlineAuthActivity.this,
                                "premium.monthly",
                                10001,
                                purchaseListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                        showToast(R.string.premium_error);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        showToast(R.string.premium_error);
                    }

                }else {
                    String code = setupHeader();
                    if(TextUtils.isEmpty(code)){
                        showToast(R.string.please_input_correct_auth_code);
                    }else {
                        new VerifyCodeTask().execute();
                    }
                }
            }
        });

        Button tryBtn = (Button) findViewById(R.id.try_button);
        if(AppConfig.isEdition310()) {
            tryBtn.setText(R.string.premium_yearly);
        }

        tryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.isEdition310()){
                    try {
                        PurchaseTracker.setSku("premium.yearly");
                        PurchaseTracker.reportPurchaseStart(getBaseContext());
                        AppContext.getInstance().iabHelper.launchPurchaseFlow(
                                OnlineAuthActivity.this,
                                "premium.yearly",
                                10001,
                                purchaseListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                        showToast(R.string.premium_error);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        showToast(R.string.premium_error);
                    }
                }else {
                    openMainActivity();
                }
            }
        });

        if (AppConfig.isEdition300Variant() && !AppPreferences.getInstance(getBaseContext()).isWithinFirstTwoWeeks()
                || AppConfig.isEdition321() && !AppPreferences.getInstance(getBaseContext()).isWithinFirstTwoWeeks()){
            tryBtn.setEnabled(false);
            tryBtn.setBackgroundResource(R.drawable.circle_button_background_disabled);
        }

        Button buyBtn = (Button) findViewById(R.id.buy_auth_code_bt);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");

                String rakuten = "https://shop.example/shopping/products/list.php?category_id=6&&bb=";
                Uri content_url = null;

                if (AppConfig.isEdition321()){
                    content_url = Uri.parse(rakuten + "3.7");
                }else if(AppConfig.isEdition310()){
                    content_url = Uri.parse("https://market.example/security-mobile-plus/");
                    PurchaseTracker.reportSerialCodeGoShop(getBaseContext());

                }else if (AppConfig.isEdition102()) {
                    content_url = Uri.parse("https://partner.example/product/0001");

                    Bundle bundle = new Bundle();
                    bundle.putString("OEM", "partner");
                    bundle.putString("GO_SHOP", "clicked");
                    analytics.logEvent("verification_serial_code_go_shop", bundle);

                } else {
                    content_url = Uri.parse(rakuten + AppConfig.VersionInfo.getVersionName());
                }
                intent.setData(content_url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        if (AppConfig.isLegacyEdition() || AppConfig.isEdition2xx()) {
            buyBtn.setVisibility(View.GONE);
            tryBtn.setVisibility(View.GONE);
        }

        if (AppConfig.isEdition102())
        buyBtn.setVisibility(View.VISIBLE);

    }

    private void openMainActivity() {

        Intent intent = new Intent();
        intent.setClass(getBaseContext(), NewMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (AppContext.getInstance().iabHelper == null || !AppContext.getInstance().iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("OnlineAuthActivity", "onActivityResult handled by IABUtil");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBackButtonIcon(R.drawable.main_icon);
        setTitleRes(R.string.app_name);
        inflateContent(R.layout.activity_online_auth);
        super.onCreate(savedInstanceState);
        setupButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        View view = getWindow().peekDecorView();  
        if (view != null) {  
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);  
        }  
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppPreferences.getInstance(getBaseContext()).isAuthCodeState() && !AppConfig.isEdition101Or102())
            finish();
    }

    class VerifyCodeTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int result = OnlineAuthManager.authenticateSerial(getBaseContext(), setupHeader());
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d("OnlineAuthActivity", "online auth, result:" + result);
            boolean authResult = false;
            String code = "";
            // 1 means the code was accepted
            if (result == 1) {
                code = setupHeader();
                authResult = true;
                PurchaseTracker.reportSerialCodeFinish(getBaseContext(), code);
            }

            OnlineAuthManager.saveAuthResult(getBaseContext(), code, authResult);

            switch (result) {
                case 1:
                    openMainActivity();
                    break;
                case 2:
                    showToast(getString(R.string.verify_active_code_upper_limit));
                    break;
                case 3:
                    showToast(getString(R.string.verify_active_code_no_exist));
                    break;
                case 4:
                    showToast(getString(R.string.verify_active_code_wrong_version));
                    break;
                case 5:
                    showToast(getString(R.string.verify_active_code_wrong_expired));
                    break;
                case 6:
                case 7:
                    showToast(getString(R.string.verify_active_code_not_valid));
                    break;
                case 8:
                    showToast(getString(R.string.verify_active_code_tip));
                    break;
                default:
                    showToast(getString(R.string.verify_active_code_network_error));
                    break;
            }
            super.onPostExecute(result);
        }
    }

    private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d("OnlineAuthActivity", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (AppContext.getInstance().iabHelper == null) return;

            if (result.isFailure()) {
                if (result.getResponse() == 7) {
                    Log.w("OnlineAuthActivity", "Need call API");
                } else if (result.getResponse() != 1 && result.getResponse() != -1005){
                    showToast("Error purchasing: " + result);
                }
                return;
            }

            Log.d("OnlineAuthActivity", "Purchase successful");
            PurchaseTracker.reportPurchase(getBaseContext());

            AppContext.getInstance().setPremium(true);

            AppPreferences appPreferences = AppPreferences.getInstance(getBaseContext());
            appPreferences.setPopupNotification(true);

            appPreferences.setSerialExpire(false);

            openMainActivity();
        }
    };
}
