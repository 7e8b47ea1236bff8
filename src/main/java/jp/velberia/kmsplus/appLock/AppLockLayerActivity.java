package jp.velberia.kmsplus.appLock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.fingerprint.auth.FingerprintAuthenticator;
import app.fingerprint.auth.FingerprintAuthenticatorFactory;
import app.fingerprint.callback.FingerprintCallback;

import com.ikingsoftjp.onlytablet.R;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseAppCompatActivity;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.privacy.PrivacySettings;

@SuppressLint("NewApi")
public class AppLockLayerActivity extends BaseAppCompatActivity implements FingerprintCallback {
    private AppPreferences appSettings;// pref设置
    private String pkg;// 包名
    private int mErrCount;// 最大错误次数
    private int mCount = 0;// 当前错误次数
    private CameraHelper helper;
    private LegacyCamera legacy;
    private File cacheFile;
    private FingerprintAuthenticator fpHelper;

    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        this.finish();
    }

    private void hideKeyboard() {
        try {// 关闭键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        FingerprintAuthenticatorFactory.Builder builder = FingerprintAuthenticatorFactory.newBuilder();
        builder.setKeyName("key1");
        fpHelper = builder.setCallback(this).build();

        appSettings = AppPreferences.getInstance(this);
        cacheFile = new File(getCacheDir() + "/invader.jpg");
        Intent intent = getIntent();
        pkg = intent.getStringExtra("pkg");
        Log.d("AppLockLayerActivity", "in:" + pkg);
        //获取设定的最大错误次数
        int idx = appSettings.getInvaderPwdError();
        String mArrValues[] = getResources().getStringArray(R.array.pwd_error_count_corresponding);
        mErrCount = Integer.parseInt(mArrValues[idx]);
        // 图片按钮区域的确认,取消按钮
        Button btnOK = (Button) findViewById(R.id.app_lock_layer_ok);
        Button btnCancel = (Button) findViewById(R.id.app_lock_layer_cancel);
        Button btnFinger = (Button) findViewById(R.id.app_lock_pwd_fingerprint);
        btnFinger = (Button) findViewById(R.id.app_lock_pwd_fingerprint);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            btnFinger.setVisibility(View.GONE);
        btnFinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fpHelper.authenticate(AppLockLayerActivity.this);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pkg.isEmpty()) {
                    goHome();
                }
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TextView tvError = (TextView) findViewById(R.id.app_lock_layer_hint);
                EditText editPwd = (EditText) findViewById(R.id.app_lock_layer_pwd);
                String editst = editPwd.getText().toString();
                PrivacySettings spSettings = new PrivacySettings(AppLockLayerActivity.this);
                String encryptPassword = spSettings.getString("password", null);
                MessageDigest md = null;
                try {// 生成密码摘要
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                md.update(editst.getBytes());
                byte[] ret = md.digest();
                String st = HexUtils.toHex(ret);
                if (st.equals(encryptPassword)) {
                    // 密码正确，记录该次解锁,并退出
                    Log.d("AppLockLayerActivity", "password is correct:" + pkg);
                    AppLockService.unlockedPackage = pkg;

                    if (appSettings.isInvaderSwitchOn()) {
                        Log.d("AppLockLayerActivity", "switch turns on");
                        if (cacheFile.exists()) {
                            Log.d("AppLockLayerActivity", "cache file exists:");
                            Intent intent = new Intent();
                            intent.setClass(AppLockLayerActivity.this, InvaderActivity.class);
                            AppLockLayerActivity.this.startActivity(intent);
                            AppLockLayerActivity.this.finish();
                            return;
                        }
                    }

                    AppUtils.launchThirdPartyApp(AppLockLayerActivity.this, pkg);
                    AppLockLayerActivity.this.finish();
                } else {
                    tvError.setVisibility(TextView.VISIBLE);
                    tvError.setText(getString(R.string.app_lock_pwd_error));

                    // 密码错误，记录错误次数
                    if (appSettings.isInvaderSwitchOn() && !AppConfig.isEdition110()) {
                        Log.d("AppLockLayerActivity", "password error. mErrCount is " + String.valueOf(mErrCount));
                        // 密码错误,如果等于输入次数 拍摄照片
                        mCount = mCount + 1;
                        if (mCount == mErrCount) {
                            //防止输入焦点重新回到输入框
                            editPwd.clearFocus();
                            InputMethodManager imm = (InputMethodManager) AppLockLayerActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.app_lock_layer_pwd)).getWindowToken(), 0);
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    helper.takePicture(arg0);
                                } else {
                                    Log.d("AppLockLayerActivity", "start 4.x camera");
                                    legacy.setRotation(0.0f);
                                    legacy.takePicture();
                                }
                                appSettings.setInvaderTime(System.currentTimeMillis());
                                appSettings.setInvaderPkg(pkg);
                                appSettings.setInvaderTimes(mErrCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        });

    }

    @Override
    public void onSuccess() {
        Toast.makeText(this, getString(R.string.fingerprint_verify_success), Toast.LENGTH_SHORT).show();
        AppLockService.unlockedPackage = pkg;
        AppUtils.launchThirdPartyApp(this, pkg);
        this.finish();

    }

    @Override
    public void onSetupFailed() {
        Toast.makeText(this, getString(R.string.fingerprint_verify_unregistered), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUnsupported() {
        Toast.makeText(this, getString(R.string.fingerprint_verify_unsupported), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, getString(R.string.fingerprint_verify_fail), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("AppLockLayerActivity", "onCreate");
        try {
            super.onCreate(savedInstanceState);
            setNavigationIcon(-1);
            setActionBarTitleRes(R.drawable.main_icon);
            setActionBarTitle(getString(R.string.app_lock_title));
            inflateContent(R.layout.activity_app_lock_layer);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.logDebug("AppLockLayerActivity", " onCreate Exception:" + e);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.d("AppLockLayerActivity", "onDestroy");
        if (helper != null) {
            helper.release();
            helper = null;
        }
        if (legacy != null) {
            legacy.release();
            legacy = null;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !TextUtils.isEmpty(pkg)) {
            goHome();
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onPause() {
        super.onPause();
        Log.d("AppLockLayerActivity", "onPause");
        hideKeyboard();
        if (helper != null) {
            helper.release();
            helper = null;
        }
        if (legacy != null) {
            legacy.release();
            legacy = null;
        }
        mCount = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AppLockLayerActivity", "onResume");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("AppLockLayerActivity", "create camera");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        helper = new CameraHelper(AppLockLayerActivity.this);
                    } else {
                        legacy = new LegacyCamera(AppLockLayerActivity.this);
                    }
                    Log.d("AppLockLayerActivity", "create camera end");
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AppLockLayerActivity", " onResume Exception:" + e);
        }
    }


}
