/*
 * Decides which screen the app opens at startup, then finishes itself once it has started that
 * screen. onCreate shows the splash image and registers a receiver for two in-app premium actions.
 * It then shows a consent dialog on a first launch, or goes to checkPermissionsAndDeviceId, which
 * requests phone or contacts access, stores a device id and calls routeByUserType. routeByUserType
 * branches on the AppConfig edition into serial checks on worker threads, a paid-user request
 * answered through mainHandler, a payment-client plan check or a timed fallback. Delayed runnables
 * and dialogs are kept in fields so onDestroy can remove or dismiss them.
 */
package com.ixvatra.security.main;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.onlytablet.R;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.velberia.kmsplus.ActivationChecker;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.PushNotifyDialog;
import jp.velberia.kmsplus.DeviceInfoStore;
import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.OnlineAuthManager;
import jp.velberia.kmsplus.PurchaseTracker;
import jp.velberia.kmsplus.error.BillingHelper;
import jp.velberia.kmsplus.error.UpgradeUserPrefs;
import jp.velberia.kmsplus.startDescription.StartDescriptionActivity;
import jp.velberia.kmsplus.tapnow.TapnowPaymentClient;
import jp.velberia.kmsplus.tapnow.TapnowPrefs;
import jp.kms.auth.OnlineAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * Request codes passed to permission requests and startActivityForResult.
     * onRequestPermissionsResult and onActivityResult compare the incoming code against these
     * fields to pick which step to run again, so each value must stay distinct.
     */
    private int phoneRequestCode = 10000;
    private int contactsRequestCode = 10001;
    private int storageRequestCode = 10002;
    /**
     * Both result callbacks match this code with an empty branch, so a result carrying it does
     * nothing.
     */
    private int unusedRequestCode = 10003;
    private int emailRequestCode = 10004;
    private int accountRequestCode = 10005;
    /**
     * Set to true just before the premium action is broadcast from checkRunnable. actionReceiver
     * only navigates while it is true, so a premium broadcast that arrives before routing has
     * reached that point is ignored.
     */
    private boolean premiumPending = false;
    /** @brief AppContext からのプレミアム事前チェックを1回だけ走らせるフラグ */
    private AtomicBoolean premiumCheckPending = new AtomicBoolean(true);

    /**
     * Receives the paid-user answer under what 2001, the code handed to
     * UpgradeUserPrefs.requestPaidUser in routeByUserType, and also handles what -1. The same
     * handler runs the 2500 ms delayed runnables posted by the launch methods.
     */
    private Handler mainHandler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            // Calling super first keeps Runnables posted with postDelayed running. The switch
            // below then also sees those messages, whose what is 0, so they fall to default.
            super.dispatchMessage(msg);
            switch (msg.what)
            {
                case 2001:
                    // 有償ユーザー判定の応答を処理する
                    Object result = msg.obj;
                    // Only a String payload is parsed. Any other object leaves this case without
                    // navigating.
                    if (result instanceof String)
                    {
                        String response = (String) result;
                        Log.d("SplashActivity", "paiduser response is " + response);
                        // The version code stays 0 when the package lookup fails. It is stored as
                        // the old version, and routeByUserType later reads it through
                        // getOldVersion: a non-zero value there makes hasPermission false.
                        int versionCode = 0;
                        PackageInfo packageInfo;
                        try
                        {
                            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            versionCode = packageInfo.versionCode;
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            // Expects a JSON object with an integer status. 1 marks a paying user
                            // and opens the main screen directly. 0 marks a free user and
                            // continues with serial verification. Any other value continues the
                            // same way without changing the stored user type. A missing status or
                            // an unparsable body throws JSONException, which is only printed, so
                            // no screen is opened from this message.
                            JSONObject oJsonObject = new JSONObject(response);
                            int status = oJsonObject.getInt("status");
                            if (status == 1)
                            {
                                UpgradeUserPrefs.setUserType(SplashActivity.this, UpgradeUserPrefs.TYPE_PAY);
                                UpgradeUserPrefs.setOldVersion(SplashActivity.this, versionCode);
                                AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
                                // These values are written before startMainActivity, so they are
                                // already stored when the next screen starts.
                                preferences.setNosnPremium(true);
                                preferences.setSerialExpire(false);
                                startMainActivity();
                                finish();
                            }
                            else if (status == 0)
                            {
                                UpgradeUserPrefs.setUserType(SplashActivity.this, UpgradeUserPrefs.TYPE_FREE);
                                UpgradeUserPrefs.setOldVersion(SplashActivity.this, versionCode);
                                launchAfterVerify();
                            }
                            else
                            {
                                launchAfterVerify();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;

                // A what of -1 goes the same way as an unknown status: on to the serial-based
                // launchAfterVerify path.
                case -1:
                    launchAfterVerify();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles two not-exported actions registered in onCreate. The premium action comes from
     * checkRunnable after premiumPending is set. The check action starts AppContext's premium
     * check; it shares premiumCheckPending with onCreate, so only the first of these triggers
     * calls checkPremium.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without an action can match neither case, so it is dropped here.
            // Switching on a null String would otherwise throw NullPointerException.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "com.ixvatra.security.main.action.premium": {
                    // AppContext 側でプレミアム確認が完了したら反映
                    if (premiumPending && AppContext.getInstance().updatedPremium())
                    {
                        // After one second it opens NewMainActivity when AppContext reports
                        // premium and OnlineAuthActivity otherwise. Either screen is opened with
                        // CLEAR_TOP, and the splash then finishes.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SplashActivity.this, AppContext.getInstance().isPremium() ? NewMainActivity.class : OnlineAuthActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }, 1000);
                    }
                    break;
                }
                case "com.ixvatra.security.main.action.check": {
                    // 初回のみ AppContext の事前プレミアムチェックを走らせる
                    if (premiumCheckPending.get()) {
                        premiumCheckPending.set(false);
                        AppContext.getInstance().checkPremium();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shows the consent dialog until the user has agreed once, then continues the first-launch
     * path. Outside edition 310, agreeing leads to requestContactsPermission. In edition 310,
     * below API 23 it sets the startup flag and checks permissions; from API 23 it opens
     * StartDescriptionActivity and finishes. In both branches, declining dismisses the dialog and
     * finishes the activity without storing agreement.
     */
    private void handleFirstLaunch(final int sdkVersion) {
        if (!AppConfig.isEdition310()) {
            if (!UpgradeUserPrefs.isAllowEmailPolicy(this)) {
                final PushNotifyDialog dialogHelper = new PushNotifyDialog(this);
                dialogHelper.setTitleText(getString(R.string.new_app_name));
                // The consent text is a format string whose placeholder is filled with the same
                // app name shown in the title.
                dialogHelper.setContentText(String.format(getBaseContext().getString(R.string.email_policy), getBaseContext().getString(R.string.new_app_name)));
                dialogHelper.setPositiveText(getBaseContext().getString(R.string.email_policy_agree));
                dialogHelper.setNegativeText(getBaseContext().getString(R.string.email_policy_disagree));
                dialogHelper.setPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogHelper.dismiss();
                        // Agreement is stored before continuing, so later launches skip the dialog
                        // and go straight to the permission step.
                        UpgradeUserPrefs.setAllowEmailPolicy(SplashActivity.this, true);
                        requestContactsPermission();
                    }
                });
                dialogHelper.setNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogHelper.dismiss();
                        finish();
                    }
                });
                dialogHelper.show();
            } else {
                // Agreement was stored earlier, so the read and write contacts request follows at
                // once.
                requestContactsPermission();
            }

        } else {
            if (!UpgradeUserPrefs.isAllowEmailPolicy(this)) {
                final PushNotifyDialog dialogHelper = new PushNotifyDialog(this);
                dialogHelper.setTitleText(getString(R.string.app_name));
                dialogHelper.setContentText(String.format(getBaseContext().getString(R.string.email_policy), getBaseContext().getString(R.string.app_name)));
                dialogHelper.setPositiveText(getBaseContext().getString(R.string.email_policy_agree));
                dialogHelper.setNegativeText(getBaseContext().getString(R.string.email_policy_disagree));
                dialogHelper.setPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogHelper.dismiss();
                        UpgradeUserPrefs.setAllowEmailPolicy(SplashActivity.this, true);
                        // sdkVersion is the value onCreate passed in. Below 23, permissions are
                        // granted at install time, so the flow goes directly to the permission and
                        // device id check.
                        if (sdkVersion < 23) {
                            AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
                            // The startup flag marks the first launch as done. onCreate reads it
                            // to decide whether to call handleFirstLaunch again.
                            if (!preferences.isStartupFlag()) {
                                preferences.setStartupFlag(true);
                            }
                            checkPermissionsAndDeviceId();
                        } else {
                            // From API 23, StartDescriptionActivity opens and the splash finishes,
                            // so routeByUserType is not reached from this launch.
                            Intent intent = new Intent(SplashActivity.this, StartDescriptionActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                dialogHelper.setNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogHelper.dismiss();
                        finish();
                    }
                });
                dialogHelper.show();
            } else {
                // Same continuation as the agree handler above, taken directly because agreement
                // is already stored.
                if (sdkVersion < 23) {
                    AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
                    if (!preferences.isStartupFlag()) {
                        preferences.setStartupFlag(true);
                    }
                    checkPermissionsAndDeviceId();
                } else {
                    Intent intent = new Intent(this, StartDescriptionActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Runs OnlineAuthManager.authenticateSerial on its own thread while the caller blocks in
     * waitForResult for a bounded time. result keeps its default of 0 until run finishes. A caller
     * that stops waiting at the timeout therefore reads 0, which verifyStoredLicense treats as not
     * verified.
     */
    class LicenseVerifyThread extends Thread {
        String serial;
        int result;
        boolean finished;
        Context context;

        public LicenseVerifyThread(Context ctx, String lic) {
            this.serial = lic;
            this.context = ctx;
        }

        public int getResult() {
            return this.result;
        }

        /**
         * notifyAll needs this thread object's monitor, which is why the method is synchronized.
         * It wakes the caller blocked in waitForResult.
         */
        private synchronized void notifyWaiters() {
            notifyAll();
        }

        /**
         * Waits on this object only while run has not finished. The timeout bounds the wait, so
         * after timeoutMillis the caller goes on with whatever result holds. An
         * InterruptedException is printed and the method returns early.
         */
        public synchronized void waitForResult(long timeoutMillis) {
            if (!this.finished) {
                try {
                    this.wait(timeoutMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            // result is written before finished turns true and before waiting callers are woken.
            this.finished = false;
            this.result = OnlineAuthManager.authenticateSerial(context, this.serial);
            this.finished = true;
            this.notifyWaiters();
        }
    }

    /**
     * Blocks the calling thread for up to 5000 ms while LicenseVerifyThread2 checks the serial
     * with ActivationChecker. If the time runs out it returns false, because the thread's result
     * starts as false.
     */
    private boolean checkSerialOnline(String serial) {
        LicenseVerifyThread2 thread = new LicenseVerifyThread2(serial);
        thread.start();
        thread.waitForResult(5000L);
        return thread.getResult();
    }

    /**
     * Uses the same wait and notify scheme as LicenseVerifyThread, but yields a boolean from
     * ActivationChecker.checkSerial and builds the checker from the outer activity.
     */
    class LicenseVerifyThread2 extends Thread {
        String serial;
        boolean result = false;
        boolean finished = false;

        public LicenseVerifyThread2(String lic) {
            this.serial = lic;
        }

        public boolean getResult() {
            return this.result;
        }

        private synchronized void notifyWaiters() {
            notifyAll();
        }

        public synchronized void waitForResult(long timeoutMillis) {
            if (!this.finished) {
                try {
                    this.wait(timeoutMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            ActivationChecker checker = new ActivationChecker(SplashActivity.this);
            this.result = checker.checkSerial(this.serial);
            this.finished = true;
            this.notifyWaiters();
        }
    }

    /**
     * Reads the two values written by markVerified: a flag and the epoch milliseconds of the last
     * successful plan check. 1209600000 ms is 14 × 24 × 3600 × 1000, that is 14 days. A check 13
     * days ago passes and one 15 days ago does not. A missing flag reads as false and a missing
     * time as 0, so a fresh install returns false.
     */
    private boolean isVerifiedRecently() {
        TapnowPrefs preferences = TapnowPrefs.getInstance(getApplicationContext());
        boolean hasVerification = preferences.getBoolean2("hasVerify", false);
        long lastVerifiedAt = preferences.getLong2("lastverifyTime", 0L);
        long currentTime = System.currentTimeMillis();
        // 認証から2週間以内か
        if (hasVerification && currentTime - lastVerifiedAt <= 1209600000L) {
            return true;
        }
        return false;
    }

    /**
     * Entry point of the permission and device id step. The permission callbacks re-enter it until
     * both checks pass. READ_PHONE_STATE is checked first, and edition 310 also needs
     * READ_CONTACTS. Once those are granted, a device id is stored if none is saved yet, and
     * routing continues with routeByUserType.
     */
    private void checkPermissionsAndDeviceId() {
        // 権限の許可状態を確認
        int hasPhonePermission = ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.READ_PHONE_STATE);
        Log.d("SplashActivity", "phone permission:" + hasPhonePermission);
        int hasContactsPermission = ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.READ_CONTACTS);
        // checkSelfPermission returns 0 for PERMISSION_GRANTED, so any other value means the phone
        // permission is missing.
        if (hasPhonePermission != 0) {
            Log.d("SplashActivity", "phone permission denied");
            // If the user has denied the permission before, a rationale dialog from AppUtils is
            // shown with the phone request code. Otherwise the system prompt is requested
            // directly. Its answer returns through onRequestPermissionsResult with
            // phoneRequestCode, which calls this method again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                // アプリ起動時にパーミッション許可を求める
                String message = this.getResources().getString(R.string.splash_tel_auth);
                AppUtils.showAuthDialog(this, message, phoneRequestCode);
                Log.d("SplashActivity", "should show");
            } else {
                Log.d("SplashActivity", "should not show");
                // 申請
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, phoneRequestCode);
            }
        } else if (AppConfig.isEdition310() && hasContactsPermission != 0) {
            // The contacts prompts also use phoneRequestCode, so their answer re-enters this
            // method through the phone branch of the callbacks, not through
            // requestContactsPermission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                // アプリ起動時にパーミッション許可を求める
                String message = this.getResources().getString(R.string.splash_contact_auth);
                AppUtils.showAuthDialog(this, message, phoneRequestCode);
            } else {
                // 申請
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, phoneRequestCode);
            }
        } else {
            Log.d("SplashActivity", "phone permission granted");

            TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The source of the device id depends on the API level. From 29 it is an MD5 of the
            // Android id, or a random UUID when that id is null. From 26 to 28 it is the IMEI, and
            // below 26 the telephony device id. Each branch first requires the stored value to be
            // empty, so a saved id is never overwritten here.
            if (Build.VERSION.SDK_INT >= 29) //Android 10.0
            {
                // SharedPreferences保存済みか
                if (DeviceInfoStore.getDeviceId(getBaseContext()).equals(""))
                {
                    // SharedPreferencesに未保存の場合、生成する。
                    String deviceId;
                    // A null Android id falls back to a random UUID. That UUID is stored once and
                    // reused, because later launches find an id already saved.
                    String androidId = BillingHelper.getAndroidId(getBaseContext());
                    if (androidId != null) {
                        deviceId = AppUtils.md5(androidId);
                    } else {
                        deviceId = UUID.randomUUID().toString();
                    }
                    // SharedPreferencesに保存
                    DeviceInfoStore.setDeviceId(getBaseContext(), deviceId);
                }
            }
            else if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 29) //Android8.0 - Android 9.0
            {
                // SharedPreferences保存済みか
                if(DeviceInfoStore.getDeviceId(getBaseContext()).equals(""))
                {
                    // getImei needs READ_PHONE_STATE, which the first branch of this method has
                    // already confirmed.
                    String imei = telephonyManager.getImei();
                    // SharedPreferencesに保存
                    DeviceInfoStore.setDeviceId(getBaseContext(), imei);
                }
            }
            else
            {
                // SharedPreferences保存済みか
                if (DeviceInfoStore.getDeviceId(getBaseContext()).equals("")) {
                    String deviceId = null;
                    deviceId = telephonyManager.getDeviceId();

                    // SharedPreferencesに保存
                    DeviceInfoStore.setDeviceId(getBaseContext(), deviceId);
                }
            }

            // Reached only after the permissions checked above are granted.
            routeByUserType();
        }
    }

    /**
     * Acts only from API 29. With READ_CONTACTS granted and no saved device id, it opens the
     * system account chooser limited to the com.google account type; the choice arrives in
     * onActivityResult under accountRequestCode. Without the permission it asks through AppUtils
     * with emailRequestCode, and the callbacks for that code call this method again.
     */
    private void requestAccountPermission() {
        if (Build.VERSION.SDK_INT >= 29)
        {
            int hasPermission = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_CONTACTS);
            if (hasPermission == 0) // 権限が許可されている場合の処理を行う
            {
                // androidIdの取得ができるか
                if (DeviceInfoStore.getDeviceId(getBaseContext()).equals(""))
                {
                    // Googleアカウント選択画面
                    Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                    startActivityForResult(intent, accountRequestCode);
                }
            }
            else
            {
                // 許可していない場合は許可を求める処理を行う
                Context context = this.getBaseContext();
                String message = this.getResources().getString(R.string.email_extract_failed);
                AppUtils.requestPermission(context, this, Manifest.permission.READ_CONTACTS, message, emailRequestCode, emailRequestCode);
            }
        }
    }

    /**
     * Asks for read and write contacts together through AppUtils. When AppUtils.requestPermissions
     * returns true, the flow continues to checkPermissionsAndDeviceId at once. Otherwise the
     * answer comes back with contactsRequestCode and this method runs again.
     */
    private void requestContactsPermission() {
        Context context = this.getBaseContext();
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        String message = this.getResources().getString(R.string.splash_contact_auth);
        int requestCode = contactsRequestCode;
        boolean hasPermissions = AppUtils.requestPermissions(context, this, permissions, message, requestCode, requestCode);
        if (hasPermissions) {
            Log.d("SplashActivity", "provider permission granted");
            checkPermissionsAndDeviceId();
        }
    }

    /**
     * Storage counterpart of requestContactsPermission. Once the request returns true, file
     * logging is configured and the contacts step follows, so storage, contacts and then phone
     * checks run in that order when entered here.
     */
    private void requestStoragePermission() {
        Context context = this.getBaseContext();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String message = this.getResources().getString(R.string.splash_storage_auth);
        int requestCode = storageRequestCode;
        boolean hasPermissions = AppUtils.requestPermissions(context, this, permissions, message, requestCode, requestCode);
        if (hasPermissions) {
            Log.d("SplashActivity", "storage permission granted");
            LogHelper.configureFileLogging();
            requestContactsPermission();
        }
    }

    /**
     * consumeDelShortCut is read once per call: true returns without touching shortcuts, false
     * continues. Removal runs only below API 26, where the uninstall-shortcut broadcast is sent
     * three times: for this activity's class, for the component built from the local class name,
     * and for the package's launch intent. Any exception is printed and swallowed, so the splash
     * flow continues.
     */
    private void deleteShortcutsIfNeeded()
    {
        AppPreferences preferences = AppPreferences.getInstance(this);
        boolean needsDelete = preferences.consumeDelShortCut();
        if (needsDelete) {
            return;
        }
        try
        {
            if (Build.VERSION.SDK_INT < 26)
            {
                Log.d("SplashActivity", "delete shortcuts");
                removeShortcutForSelf();
                sendShortcutRemoval();
                restoreLauncherShortcut();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast action and shortcut name shared by all three removal methods.
     */
    private String uninstallShortcutAction = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    private String appLabel = "Kingsoft Mobile Security";
    private void sendShortcutRemoval() {
        Intent deleteIntent = new Intent(uninstallShortcutAction);
        deleteIntent.putExtra("android.intent.extra.shortcut.NAME", appLabel);
        // getLocalClassName is relative to the package, so prefixing the package name yields the
        // fully qualified class name for the component.
        String startClassName = this.getPackageName() + "." + this.getLocalClassName();
        ComponentName launchCom = new ComponentName(this.getPackageName(), startClassName);
        Intent activityIntent = new Intent("android.intent.action.MAIN").setComponent(launchCom);
        deleteIntent.putExtra("android.intent.extra.shortcut.INTENT", activityIntent);
        this.sendBroadcast(deleteIntent);
    }

    private Runnable oemRunnable;
    /**
     * Looks up the serial key in one preferences file and, if that value is empty or missing, in a
     * second file. Both reads default to an empty string, so the result is empty, never null, when
     * neither file has it.
     */
    private String getSerialFromOemPrefs() {
        String serial = this.getSharedPreferences("jp.velberia.kmsplusoem5_kms_preferences", Context.MODE_PRIVATE).getString("serial", "");
        if (TextUtils.isEmpty(serial)) {
            serial = this.getSharedPreferences("com.ikingsoftjp.mguardprooem5_kms_preferences", Context.MODE_PRIVATE).getString("serial", "");
        }
        return serial;
    }

    /**
     * Same two-file lookup as getSerialFromOemPrefs, for the save_sn key in two other preferences
     * files.
     */
    private String getSaveSnFromOemPrefs() {
        String serial = this.getSharedPreferences("jp.velberia.kmsplusoem5_preferences", Context.MODE_PRIVATE).getString("save_sn", "");
        if (TextUtils.isEmpty(serial)) {
            serial = this.getSharedPreferences("com.ikingsoftjp.mguardprooem5_preferences", Context.MODE_PRIVATE).getString("save_sn", "");
        }
        return serial;
    }

    /**
     * Returns the License value from PreferencesFile, or an empty string when it is absent.
     */
    private String getLicenseFromPrefs() {
        String license = this.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE).getString("License", "");
        return license;
    }

    /**
     * Returns 0 after a serial passes online verification and 1 otherwise. The callers in
     * routeByUserType continue with their own launch path only on 1. Only a run where
     * consumeAppFirstRun returns true checks anything; on other runs the method returns 1 at once.
     */
    private int verifyStoredLicense()
    {
        AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
        boolean firstLaunch = preferences.consumeAppFirstRun();
        String license;
        if (firstLaunch) {
            // シリアルが保存されていた場合は、オンライン認証を行う
            if (AppConfig.isEdition101()) {
                license = this.getSaveSnFromOemPrefs();
                if (TextUtils.isEmpty(license)) {
                    return 1;
                }
                boolean result = this.checkSerialOnline(license);
                if (result) {
                    OnlineAuthManager.saveAuthResult(getBaseContext(), license, true);
                    return 0;
                }
                return 1;
            }

            // Other editions check through OnlineAuthManager, where only status 1 counts as
            // verified. In that case the main screen opens here and the splash finishes before
            // returning 0.
            if (AppConfig.isEdition102()) {
                license = this.getSerialFromOemPrefs();
            } else {
                license = this.getLicenseFromPrefs();
            }

            if (!TextUtils.isEmpty(license)) {
                LicenseVerifyThread thread = new LicenseVerifyThread(getApplicationContext(), license);
                thread.start();
                // Blocks for up to 5000 ms. If the thread has not finished by then, getResult
                // returns its default 0 and the serial is stored as not verified.
                thread.waitForResult(5000);
                int result = thread.getResult();
                if (result == 1) {
                    // 認証結果を保存する
                    OnlineAuthManager.saveAuthResult(getBaseContext(), license, true);
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), NewMainActivity.class);
                    startActivity(intent);
                    finish();
                    return 0;
                }
                // 認証結果を保存する
                OnlineAuthManager.saveAuthResult(getBaseContext(), license, false);
            }
        }
        return 1;
    }

    /**
     * Opens OnlineAuthActivity and, on top of it, a viewer for the portal address from AppConfig.
     * The splash then finishes after 200 ms through a new Handler.
     */
    private void openOnlineAuthPage() {
        String url = AppConfig.getPortalUrl(getApplicationContext());
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getBaseContext(), OnlineAuthActivity.class);
        startActivity(intent);
        Intent viewintent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewintent);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }

    /**
     * Chooses the launch path from the AppConfig edition checks in the order written. An edition
     * for which several of these predicates return true takes the first matching branch.
     */
    private void routeByUserType()
    {
        if (AppConfig.isEdition2xx())
        {
            // Editions 204, 201 and 202 first try a stored serial and fall back to
            // launchWithSerialIntent only when verifyStoredLicense returns 1. Other 2xx editions
            // skip the serial check.
            if (AppConfig.isEdition204() || AppConfig.isEdition201() || AppConfig.isEdition202())
            {
                int result = verifyStoredLicense();
                if (result == 1) {
                    launchWithSerialIntent();
                }
            }
            else
            {
                launchWithSerialIntent();
            }
        }
        else if (AppConfig.isLegacyEdition())
        {
            // Editions 101 and 102 stop here when verifyStoredLicense returns anything but 1.
            // Edition 104 takes its own path. The remaining legacy editions only log, and like a 1
            // from the serial check they go on to launchAfterVerify.
            if (AppConfig.isEdition101Or102()) {
                int result = verifyStoredLicense();
                if (result != 1) {
                    return;
                }
            } else if (AppConfig.isEdition104()) {
                launchAfterOemVerify();
                return;
            } else {
                Log.d("SplashActivity", "project100Verify： OEM51，OEM6，OEM6Faith and Tone");
            }
            launchAfterVerify();
        }
        else if (AppConfig.isEdition215())
        {
            checkVerifiedThenLaunch();
        }
        else if (AppConfig.isEdition310())
        {
            // Edition 310 branches on the stored user type. For an unknown type it asks through
            // UpgradeUserPrefs.requestPaidUser, whose answer arrives at mainHandler with what
            // 2001; the Runnable passed along calls launchAfterVerify.
            int type = UpgradeUserPrefs.getUserType(this);
            Log.d("SplashActivity", "User type is " + type);
            if (type == UpgradeUserPrefs.TYPE_UNKNOWN) {
                Log.d("SplashActivity", "User type is TYPE_UNKNOWN");
                int versionCode = UpgradeUserPrefs.getOldVersion(this);
                // hasPermission is false when an old version code was recorded. Otherwise it is
                // the inverse of agree in DataSave, which defaults to true, so an absent value
                // gives false. For example, versionCode 0 with agree stored as false gives true.
                boolean hasPermission = true;
                if (versionCode != 0)
                {
                    hasPermission = false;
                }
                else
                {
                    SharedPreferences preferences = this.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                    hasPermission = !preferences.getBoolean("agree", true);
                }

                UpgradeUserPrefs.requestPaidUser(this, hasPermission, 2001, mainHandler, new Runnable() {
                    @Override
                    public void run() {
                        launchAfterVerify();
                    }
                });
            } else if (type == UpgradeUserPrefs.TYPE_PAY) {
                Log.d("SplashActivity", "User type is TYPE_PAY");
                // A known paying user skips verification: premium is set, serial expiry is
                // cleared, and the main screen opens after 2500 ms.
                AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
                preferences.setNosnPremium(true);
                preferences.setSerialExpire(false);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startMainActivity();
                        finish();
                    }
                }, 2500);
            } else if (type == UpgradeUserPrefs.TYPE_FREE) {
                Log.d("SplashActivity", "User type is TYPE_FREE");
                launchAfterVerify();
            }
        }
        else
        {
            // An edition that matches none of the branches runs splashRunnable on a new background
            // thread, which sleeps before navigating.
            new Thread(splashRunnable).start();
        }
    }

    /**
     * Used by edition 104. When OnlineAuth.getSN returns a serial, authenticateSerial runs in an
     * AsyncTask. Only status 1 opens the main screen; any other status opens OnlineAuthActivity,
     * and the outcome is saved with the serial. Without a serial, oemRunnable decides from
     * AppPreferences after 2500 ms, and onDestroy removes that Runnable if it is still pending.
     */
    private void launchAfterOemVerify() {
        final OnlineAuth auth = new OnlineAuth();
        final String sn = auth.getSN(getApplicationContext(), getIntent(), OnlineAuthManager.getHwid(getBaseContext()));
        // Any returned value other than NO_SERIAL is verified online; the comparison is by value
        // with equals.
        if (!sn.equals("NO_SERIAL")) {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    return OnlineAuthManager.authenticateSerial(getBaseContext(), sn);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    Intent intent = new Intent();
                    boolean verified = false;
                    if (1 == result) {
                        verified = true;
                        intent.setClass(getBaseContext(), NewMainActivity.class);
                    } else {
                        intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                    }
                    OnlineAuthManager.saveAuthResult(getBaseContext(), sn, verified);
                    startActivity(intent);
                    finish();
                }
            }.execute();
        } else {
            oemRunnable = new Runnable() {
                @Override
                public void run() {
                    AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
                    String authCode = preferences.getAuthCode();
                    // An expired online authentication with no auth code goes to
                    // OnlineAuthActivity. Otherwise either the auth-code state flag or a non-empty
                    // code is enough for the main screen, and having neither also ends at
                    // OnlineAuthActivity.
                    if (preferences.isOnlineAuthExpired() && TextUtils.isEmpty(authCode)) {
                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    if (preferences.isAuthCodeState() || !TextUtils.isEmpty(authCode)) {
                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), NewMainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            };
            mainHandler.postDelayed(oemRunnable, 2500);
        }
    }

    /**
     * Works like launchAfterOemVerify, but both targets are opened with CLEAR_TOP, and the
     * no-serial case goes to checkRunnable. It is also the continuation mainHandler uses for
     * paid-user status 0, for other statuses and for what -1.
     */
    private void launchAfterVerify() {
        final OnlineAuth auth = new OnlineAuth();
        final String sn = auth.getSN(getApplicationContext(), getIntent(), OnlineAuthManager.getHwid(getBaseContext()));
        if (!sn.equals("NO_SERIAL")) {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    Log.d("SplashActivity", "project100Verify： start verification");
                    return OnlineAuthManager.authenticateSerial(getBaseContext(), sn);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    Intent intent = new Intent();
                    boolean verified = false;
                    Log.d("SplashActivity", "project100Verify： result of verification is " + result);
                    if (1 == result) {
                        verified = true;
                        intent.setClass(getBaseContext(), NewMainActivity.class);
                    } else {
                        intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                    }
                    OnlineAuthManager.saveAuthResult(getBaseContext(), sn, verified);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }.execute();
        } else {
            // Splits into three cases on stored state: expired with no code; code state set or a
            // code present; neither. Branches that only log fall through to
            // startOnlineAuthActivity at the end. Branches that open the portal page, open the
            // main screen or send the premium broadcast return first.
            checkRunnable = new Runnable() {
                @Override
                public void run() {
                    AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
                    String authCode = preferences.getAuthCode();
                    if (preferences.isOnlineAuthExpired() && TextUtils.isEmpty(authCode)) {
                        Log.d("SplashActivity", "checkNeedOnlineAuth is true and serial code is empty");
                        // Edition 101 without the isLitCity flag skips the edition checks below
                        // and falls through to OnlineAuthActivity.
                        if (!AppConfig.isEdition101() || preferences.isLitCity()) {
                            if (AppConfig.isEdition108Variant() && !preferences.isLitCity()) {
                                Log.d("SplashActivity", "tone： jump to OnlineAuthActivity");
                            } else if (AppConfig.isEdition310()) {
                                // premiumPending must be set before sending, because
                                // actionReceiver ignores the premium action while it is false. The
                                // splash stays on screen and navigation is left to actionReceiver.
                                premiumPending = true;
                                sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
                                return;
                            } else if (AppConfig.isEdition102()) {
                                // oem5kmsの場合
                                Log.d("SplashActivity", "oem5kms： jump to OnlineAuthActivity");
                            } else {
                                if (AppConfig.isEdition110()) {
                                    // oem52の場合
                                    Log.d("SplashActivity", "oem52： jump to OnlineAuthActivity");
                                } else {
                                    // oem51，oem6
                                    Log.d("SplashActivity", "oem51, oem6 and oem6faith: jump to OnlineAuthActivity");
                                    openOnlineAuthPage();
                                    return;
                                }
                            }
                        }
                    } else if (preferences.isAuthCodeState() || !TextUtils.isEmpty(authCode)) {
                        // A non-empty code goes straight to the main screen. The code-state flag
                        // without a code reaches the premium branch, and outside edition 310 that
                        // case ends at OnlineAuthActivity.
                        if (!TextUtils.isEmpty(authCode)) {
                            Log.d("SplashActivity", "serial code is set");
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(getBaseContext(), NewMainActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        } else {
                            // プレミアムかチェックする
                            Log.d("SplashActivity", "serial code is empty");
                            if (AppConfig.isEdition310()) {
                                premiumPending = true;
                                sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
                                return;
                            }
                        }
                    } else {
                        Log.d("SplashActivity", "checkNeedOnlineAuth is false and serial code is empty");
                        if (!AppConfig.isEdition101() || preferences.isLitCity()) {
                            if (AppConfig.isEdition310()) {
                                // プレミアムかチェックする
                                premiumPending = true;
                                sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
                                return;
                            }

                            // Editions 102 and 110 fall through to OnlineAuthActivity. The
                            // remaining editions open the portal page instead.
                            if (AppConfig.isEdition102()) {
                                // OEM5KMS+
                                Log.d("SplashActivity", "oem5kms： jump to OnlineAuthActivity");
                            } else if (AppConfig.isEdition110()) {
                                Log.d("SplashActivity", "oem5kms： jump to OnlineAuthActivity");
                            } else {
                                Log.d("SplashActivity", "oem51, oem6 and oem6faith: jump2 to OnlineAuthActivity");
                                openOnlineAuthPage();
                                return;
                            }
                        }
                    }

                    // Shared end for each branch above that did not return.
                    startOnlineAuthActivity();
                }
            };

            // The delay keeps the splash visible for 2500 ms. Keeping the Runnable in
            // checkRunnable lets onDestroy remove it if the activity closes first.
            mainHandler.postDelayed(checkRunnable, 2500);
        }
    }

    /**
     * Delayed navigation Runnables kept so onDestroy can remove them from mainHandler. Each one is
     * replaced whenever its launch method runs again.
     */
    private Runnable jumpRunnable;
    private Runnable checkRunnable;

    /**
     * Used by the 2xx editions. After 2500 ms it reads the serial again and passes it as sn_code
     * when present. It opens OnlineAuthActivity when authentication has expired without a code, or
     * when there is neither code state nor a code, and NewMainActivity otherwise.
     */
    private void launchWithSerialIntent()
    {
        jumpRunnable = new Runnable() {
            public void run() {
                AppPreferences appPreferences = AppPreferences.getInstance(getBaseContext());
                Intent mainIntent = new Intent();
                String sNCode = new OnlineAuth().getSN(getApplicationContext(), getIntent(), OnlineAuthManager.getHwid(getBaseContext()));
                if (!sNCode.equals("NO_SERIAL")) {
                    mainIntent.putExtra("sn_code", sNCode);
                }

                String authCode = appPreferences.getAuthCode();
                Class clazz;
                if (appPreferences.isOnlineAuthExpired() && TextUtils.isEmpty(authCode)) {
                    clazz = OnlineAuthActivity.class;
                } else if (!appPreferences.isAuthCodeState() && TextUtils.isEmpty(authCode)) {
                    clazz = OnlineAuthActivity.class;
                } else {
                    clazz = NewMainActivity.class;
                }

                mainIntent.setClass(getBaseContext(), clazz);
                startActivity(mainIntent);
                finish();
            }
        };
        mainHandler.postDelayed(jumpRunnable, 2500);
    }

    /**
     * Used by edition 215. A plan check within the last 14 days opens the main screen at once;
     * otherwise the payment client check starts. timerDone is reset first, so onDestroy
     * disconnects the client only after handleTapNowCheck has run.
     */
    private void checkVerifiedThenLaunch()
    {
        timerDone = false;
        boolean verifiedRecently = isVerifiedRecently();
        if (verifiedRecently)
        {
            startMainActivity();
            finish();
        }
        else
        {
            startTapNowCheck();
        }
    }

    /**
     * Kept in fields so onDestroy can dismiss whichever dialog is open when the activity is
     * destroyed.
     */
    Dialog loginDialog;
    Dialog installDialog;
    // oem4が入っている場合の処理。

    // ログイン促進ダイアログ
    private void showMarketLoginDialog() {
        // Both buttons finish the splash, and OK first calls the payment client's login with this
        // activity. Touches outside the dialog do not close it.
        loginDialog = new Dialog(this, R.style.Theme_dialog);
        loginDialog.setContentView(R.layout.dialog_oem4_login);
        loginDialog.findViewById(R.id.dialog_enter_market_btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tapNowClient.login(SplashActivity.this);
                SplashActivity.this.finish();
            }
        });
        loginDialog.findViewById(R.id.dialog_enter_market_btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SplashActivity.this.finish();
            }
        });
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.show();
    }

    // 導入促進ダイアログ
    private void showInstallDialog() {
        // OK opens a fixed web address in a viewer and finishes the splash; cancel only finishes
        // it. Touches outside the dialog do not close it.
        installDialog = new Dialog(this, R.style.Theme_dialog);
        installDialog.setContentView(R.layout.dialog_oem4_install);
        installDialog.findViewById(R.id.dialog_market_install_btn_ok).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://www.tapnow.jp");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }
        });
        installDialog.findViewById(R.id.dialog_market_install_btn_cancel).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                SplashActivity.this.finish();
            }
        });
        installDialog.setCanceledOnTouchOutside(false);
        installDialog.show();
    }

    /**
     * Opens the main screen without finishing, so each caller calls finish itself.
     */
    private void startMainActivity() {
        Intent intent = new Intent(SplashActivity.this, NewMainActivity.class);
        startActivity(intent);
    }

    /**
     * Opens OnlineAuthActivity with CLEAR_TOP and finishes the splash.
     */
    private void startOnlineAuthActivity() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, OnlineAuthActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Creates the callback handler on the calling thread, then loads the preferences and the
     * payment client. It branches on init2: 0 schedules handleTapNowCheck on a Timer thread after
     * 200 ms, 2 shows the install dialog, and any other value finishes the splash.
     */
    private void startTapNowCheck() {
        // TappNow認証のチェック
        callbackHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    showMarketLoginDialog();
                }
                return false;
            }
        });

        // 初期化処理
        // TappNowのプリファレンス取得
        preferenceStore = TapnowPrefs.getInstance(this);
        // TappnowClient
        tapNowClient = new TapnowPaymentClient(this);

        int initResult = tapNowClient.init2();
        switch (initResult) {
            case 0:
                timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        handleTapNowCheck();
                    }
                }, 200);

                break;
            case 2:
                showInstallDialog();

                break;
            default:
                finish();
                break;
        }
    }

    TapnowPrefs preferenceStore;
    TapnowPaymentClient tapNowClient;
    Timer timer;
    /**
     * Records a successful plan check. isVerifiedRecently reads the same two keys on later
     * launches to skip the check for 14 days.
     */
    private void markVerified() {
        preferenceStore.putBoolean("hasVerify", true);
        preferenceStore.putLong("lastverifyTime", System.currentTimeMillis());
    }

    /**
     * Becomes true once handleTapNowCheck has run. onDestroy checks it before disconnecting the
     * client.
     */
    boolean timerDone;
    Handler callbackHandler;
    // Timerから呼ばれる
    private void handleTapNowCheck() {
        int validateResult = tapNowClient.validatePlan();
        timerDone = true;
        if (validateResult == 0) {
            markVerified();
            startMainActivity();
            finish();
        } else {
            Message msg = Message.obtain();
            msg.what = 1;
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Fallback path that routeByUserType runs on its own thread. After 2200 ms it picks a target.
     * Editions matched by isEdition300Or321 remove shortcuts when needed, verify a stored license
     * on the first run, then decide from stored state. Every other edition goes to the main
     * screen.
     */
    Runnable splashRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // An interrupt only shortens the wait; navigation still happens afterwards.
                Thread.sleep(2200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final Intent intent = new Intent();
            if (AppConfig.isEdition300Or321())
            {
                deleteShortcutsIfNeeded();
                AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
                boolean firstLaunch = preferences.consumeAppFirstRun();

                if (firstLaunch) {
                    // シリアルが保存されていた場合は、オンライン認証を行う
                    String license = getLicenseFromPrefs();
                    if (!TextUtils.isEmpty(license)) {
                        // Called directly, because this Runnable already runs off the main thread.
                        // Statuses 2 through 8 open OnlineAuthActivity at once without saving a
                        // result. Any other status is saved, and it counts as verified only when
                        // it equals 1.
                        int status = OnlineAuthManager.authenticateSerial(getBaseContext(), license);
                        Integer[] expiredCodes = {2, 3, 4, 5, 6, 7, 8};
                        // Arrays.asList over an Integer[] makes contains compare with equals, so
                        // status, autoboxed to Integer, matches by value.
                        if (Arrays.asList(expiredCodes).contains(status)) {
                            intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        boolean verified = (status == 1);
                        OnlineAuthManager.saveAuthResult(getBaseContext(), license, verified);
                    }
                }

                String authCode = preferences.getAuthCode();
                // Expired without a code goes to authentication. With neither code state nor a
                // code, the main screen is still allowed while isWithinFirstTwoWeeks is true, and
                // authentication is required after that. Otherwise the main screen opens.
                if (preferences.isOnlineAuthExpired() && TextUtils.isEmpty(authCode)) {
                    intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                } else if (!preferences.isAuthCodeState() && TextUtils.isEmpty(authCode)) {
                    if (!preferences.isWithinFirstTwoWeeks()) {
                        intent.setClass(getBaseContext(), OnlineAuthActivity.class);
                    } else{
                        intent.setClass(getBaseContext(), NewMainActivity.class);
                    }
                } else {
                    intent.setClass(getBaseContext(), NewMainActivity.class);
                }
            }
            else
            {
                // そのままメイン画面を起動
                intent.setClass(getBaseContext(), NewMainActivity.class);
            }

            startActivity(intent);
            finish();
        }
    };

    /**
     * Sends the uninstall-shortcut broadcast for a launcher intent that targets this activity by
     * class, with the MAIN action and the LAUNCHER category.
     */
    public void removeShortcutForSelf() {
        Intent intent = new Intent(uninstallShortcutAction);
        intent.putExtra("android.intent.extra.shortcut.NAME", appLabel);
        Intent launchIntent = new Intent(this, SplashActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("android.intent.extra.shortcut.INTENT", launchIntent);
        sendBroadcast(intent);
    }

    /**
     * Third removal variant, using the package's launch intent from PackageManager as the shortcut
     * intent.
     */
    public void restoreLauncherShortcut() {
        Intent intent = new Intent(uninstallShortcutAction);
        intent.putExtra("android.intent.extra.shortcut.NAME", appLabel);
        intent.putExtra("android.intent.extra.shortcut.INTENT", getPackageManager().getLaunchIntentForPackage(getPackageName()));
        sendBroadcast(intent);
    }

    /**
     * Routes each result by request code back into the step that asked. Phone and contacts codes
     * re-run their checks, storage re-runs the storage step, and email re-runs the account step.
     * resultCode is not read. The account chooser result is judged only by whether an Android id
     * is now available: a null id shows a message and finishes, otherwise the permission check
     * runs again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SplashActivity", "onActivityResult callback");
        if (requestCode == phoneRequestCode) {
            checkPermissionsAndDeviceId();
        } else if (requestCode == contactsRequestCode) {
            requestContactsPermission();
        } else if (requestCode == storageRequestCode) {
            requestStoragePermission();
        } else if (requestCode == unusedRequestCode) {
        } else if (requestCode == emailRequestCode)
        {
            requestAccountPermission();
        }
        else if(requestCode == accountRequestCode)
        {
            // nullの場合は取得失敗
            String androidId = BillingHelper.getAndroidId(getBaseContext());
            if (androidId == null)
            {
                Toast.makeText(getBaseContext(), R.string.email_extract_failed, Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                checkPermissionsAndDeviceId();
            }
        }
    }

    /**
     * Order matters here. The receiver is registered before any path that may send the premium
     * action, and below API 14 the method only shows a message and stops. Edition 310 sends
     * first-launch users through handleFirstLaunch and otherwise triggers AppContext's premium
     * check once. Other editions on API 29 and up go through handleFirstLaunch only while no
     * device id is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SplashActivity", "onCreate");
        setContentView(R.layout.activity_startup);

        // Register the broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvatra.security.main.action.premium");
        filter.addAction("com.ixvatra.security.main.action.check");
        // RECEIVER_NOT_EXPORTED limits the two actions to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        ImageView layout = (ImageView) this.findViewById(R.id.iv_startup);
        layout.setBackgroundResource(R.drawable.start_logo_content);

        // Below API 14 a version message is shown and onCreate returns, leaving the splash open.
        if (Build.VERSION.SDK_INT < 14) {
            String title = this.getResources().getString(R.string.splash_auth_title);
            String message = this.getResources().getString(R.string.splash_version_info_auth);
            AppUtils.showMessageDialog(this, title, message);
            return;
        } else {
            if (AppConfig.isEdition310()) {
                AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
                // Below API 23 runtime permissions cannot be missing, so only the startup flag
                // decides whether this is a first launch.
                if (Build.VERSION.SDK_INT < 23 && !preferences.isStartupFlag()) {
                    // AppContext の事前プレミアムチェックを1回だけトリガーする
                    if (premiumCheckPending.get() && AppContext.getInstance().isBillingReady()) {
                        premiumCheckPending.set(false);
                        AppContext.getInstance().checkPremium();
                    }
                    // 初回起動の場合の処理を行う。
                    handleFirstLaunch(Build.VERSION.SDK_INT);
                    return;
                }

                int hasPhonePermission = ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.READ_PHONE_STATE);
                int hasContactsPermission = ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.READ_CONTACTS);
                // From API 23, a first launch is one where the startup flag is unset and either
                // the phone or the contacts permission is missing. When both are already granted,
                // the flag is set here and the consent dialog is skipped.
                if ((hasPhonePermission != PackageManager.PERMISSION_GRANTED || hasContactsPermission != PackageManager.PERMISSION_GRANTED) && !preferences.isStartupFlag()) {
                    Log.d("SplashActivity", "first start");
                    // 初回起動の場合の処理を行う。
                    handleFirstLaunch(Build.VERSION.SDK_INT);
                    return;
                } else {
                    if (!preferences.isStartupFlag()) {
                        preferences.setStartupFlag(true);
                    }
                    // AppContext の事前プレミアムチェックを1回だけトリガーする
                    if (premiumCheckPending.get() && AppContext.getInstance().isBillingReady()) {
                        premiumCheckPending.set(false);
                        AppContext.getInstance().checkPremium();
                    }
                }
            } else {
                // Non-310 editions show the first-launch dialog on API 29 and up only while no
                // device id is stored. Once an id is saved, later launches go straight to the
                // permission check.
                if (Build.VERSION.SDK_INT >= 29) //android10.0
                {
                    // 端末IDが保存済みか
                    if (DeviceInfoStore.getDeviceId(getBaseContext()).equals("")) {
                        // 初回起動の場合の処理を行う。
                        handleFirstLaunch(Build.VERSION.SDK_INT);
                        return;
                    }
                }
            }
        }

        // 権限のチェックと許可まわりの処理
        this.checkPermissionsAndDeviceId();

        Context appContext = this.getBaseContext();
        // Reported on each onCreate that reaches this point, after the permission check has
        // started. The early returns above, for first launches and for old API levels, skip it.
        PurchaseTracker.reportLaunch(appContext, "app");
    }

    /**
     * Unregisters the receiver and dismisses any open dialog. It cancels the Timer so a scheduled
     * handleTapNowCheck that has not started yet is dropped. It disconnects the client only if the
     * check has already run, and it removes pending delayed navigation from mainHandler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister the broadcast receiver
        unregisterReceiver(actionReceiver);

        if (loginDialog != null) {
            loginDialog.dismiss();
        }

        if (installDialog != null) {
            installDialog.dismiss();
        }
        // oem4が入っている場合の処理。
        if (timer != null) {
            // cancel discards the scheduled task if it has not run yet. Nulling the field keeps a
            // later cleanup from using the cancelled Timer.
            timer.cancel();
            timer = null;
        }
        if (tapNowClient != null && timerDone) {
            tapNowClient.disconnect();
        }

        // 画面終了時に遷移の処理を取り消す。
        try
        {
            // Only the three kept runnables are removed. The try keeps an exception during removal
            // from escaping onDestroy.
            if (mainHandler != null && jumpRunnable != null)
            {
                mainHandler.removeCallbacks(jumpRunnable);
            }
            if (mainHandler != null && checkRunnable != null)
            {
                mainHandler.removeCallbacks(checkRunnable);
            }
            if (mainHandler != null && oemRunnable != null)
            {
                mainHandler.removeCallbacks(oemRunnable);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Uses the same dispatch as onActivityResult for permission prompts. grantResults is not read,
     * because each re-run step checks the permission itself. The account code is not handled here,
     * since only startActivityForResult uses it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("SplashActivity", "onRequestPermissionsResult callback");
        if (requestCode == phoneRequestCode) {
            checkPermissionsAndDeviceId();
        } else if (requestCode == contactsRequestCode) {
            requestContactsPermission();
        } else if (requestCode == storageRequestCode) {
            requestStoragePermission();
        } else if (requestCode == unusedRequestCode) {

        } else if (requestCode == emailRequestCode)
        {
            requestAccountPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
