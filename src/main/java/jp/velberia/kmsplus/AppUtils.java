package jp.velberia.kmsplus;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ikingsoftjp.onlytablet.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.velberia.kmsplus.burglar.BurglarScheduleReceiver;

/**
 * Helpers shared by the screens: permission requests, overlay and usage access, input checks,
 * sizes, launching, shortcuts and the form POST to the servers.
 */
public class AppUtils {

    /**
     * Base of the anti-theft portal API; BurglarApi appends the paths. Ends with "/".
     */
    public static String apiBaseUrl = "https://portal.example/api/";

    /**
     * Phishing check API and its credentials; the request is signed with apiKey.
     */
    public static String phishUrl = "http://phish-check.example/warty/phish";
    public static String appCode = "YOUR_PHISH_APP_CODE";
    public static String apiKey = "YOUR_PHISH_API_KEY";

    /**
     * Default homepage of the safe browser.
     */
    public static String homeUrl = "http://portal.example?v=4000349&" + Build.VERSION.SDK_INT;

    private static final String AUTHORITY = "com.ikingsoftjp.onlytablet.provider";

    /**
     * True when every permission is granted. Otherwise it shows the rationale dialog (whose button
     * opens the app's settings for settingsRequestCode) if the system says to explain, or asks for
     * the missing permissions under requestCode, and returns false.
     */
    public static boolean requestPermissions(Context context, Activity activity, String[] permissions,
                                             String message, int requestCode, int settingsRequestCode) {
        List<String> denied = new ArrayList<>();
        boolean explain = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (denied.isEmpty()) {
            return true;
        }
        if (explain) {
            showAuthDialog(activity, message, settingsRequestCode);
        } else {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        }
        return false;
    }

    public static boolean requestPermission(Context context, Activity activity, String permission,
                                            String message, int requestCode, int settingsRequestCode) {
        return requestPermissions(context, activity, new String[]{permission}, message, requestCode, settingsRequestCode);
    }

    public static boolean checkPermissions(Context context, Activity activity, String[] permissions,
                                           String message, int requestCode, int settingsRequestCode) {
        return requestPermissions(context, activity, permissions, message, requestCode, settingsRequestCode);
    }

    /**
     * Explains why a permission is needed; its button opens the app's settings page for the
     * result requestCode.
     */
    public static void showAuthDialog(final Activity activity, String message, final int requestCode) {
        showSettingsDialog(activity, message, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)), requestCode);
    }

    private static void showSettingsDialog(final Activity activity, String message, final Intent intent,
                                           final int requestCode) {
        final PushNotifyDialog dialog = new PushNotifyDialog(activity);
        dialog.setTitleText(activity.getString(R.string.app_name));
        dialog.setContentText(message);
        dialog.setCancelable(false);
        dialog.setPositiveText(activity.getString(R.string.setting));
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.startActivityForResult(intent, requestCode);
            }
        });
        dialog.show();
    }

    public static void showMessageDialog(Activity activity, String title, String message) {
        final PushNotifyDialog dialog = new PushNotifyDialog(activity);
        dialog.setTitleText(title);
        dialog.setContentText(message);
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Explains the overlay permission; its button opens the overlay settings of packageName for
     * the result requestCode.
     */
    public static void showOverlayPermissionDialog(Activity activity, String message, String packageName,
                                                   int requestCode) {
        showSettingsDialog(activity, message, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + packageName)), requestCode);
    }

    public static void requestOverlayPermission(Activity activity, String message, String packageName,
                                                int requestCode) {
        showOverlayPermissionDialog(activity, message, packageName, requestCode);
    }

    /**
     * The last step of the main screen's permission chain: nothing is left to ask.
     */
    public static void handleOverlayGranted(Activity activity) {
    }

    /**
     * True when the app may read usage stats; otherwise explains why, with a button to the usage
     * access settings for the result requestCode.
     */
    public static boolean checkUsageStatsPermission(Activity activity, int requestCode, String message) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                activity.getPackageName());
        if (mode == AppOpsManager.MODE_ALLOWED) {
            return true;
        }
        showSettingsDialog(activity, message, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
        return false;
    }

    /**
     * True when the app may change the do-not-disturb state; otherwise opens its settings for the
     * result requestCode.
     */
    public static boolean requestNotificationPolicyAccess(Activity activity, int requestCode) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || manager.isNotificationPolicyAccessGranted()) {
            return true;
        }
        activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), requestCode);
        return false;
    }

    /**
     * True when this app's notification listener is enabled; otherwise explains why, with a button
     * to the listener settings for the result requestCode.
     */
    public static boolean checkNotificationListener(Context context, Activity activity, String message,
                                                    int requestCode) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (enabled != null && enabled.contains(context.getPackageName())) {
            return true;
        }
        showSettingsDialog(activity, message, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), requestCode);
        return false;
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(context, GlobalScanService.class);
        return enabled != null && enabled.contains(service.flattenToString());
    }

    /**
     * Asks once for a review on the store page. It is not asked again after the user went there,
     * and at most once a week otherwise; editions without a store page never ask.
     */
    public static void showReviewDialog(final Activity activity) {
        final AppPreferences prefs = AppPreferences.getInstance(activity);
        final String url = AppConfig.getPlayStoreUrl();
        if (prefs.isReviewAlready() || TextUtils.isEmpty(url)) {
            return;
        }
        String last = prefs.getReviewTimestamp();
        long now = System.currentTimeMillis();
        if (!TextUtils.isEmpty(last) && now - Long.parseLong(last) < 7L * 24 * 60 * 60 * 1000) {
            return;
        }
        prefs.setReviewTimestamp(String.valueOf(now));
        final PushNotifyDialog dialog = new PushNotifyDialog(activity);
        dialog.setTitleText(activity.getString(R.string.review_dialog_title));
        dialog.setContentText(activity.getString(R.string.review_dialog_content));
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                prefs.setReviewAlready(true);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        dialog.show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Posts the map as an url-encoded form on a new thread. The handler gets what with the body
     * as obj when the server answers 200, or what -1 when the request fails.
     */
    public static void sendPostAsync(final Map<String, String> params, final String url, final int what,
                                     final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(-1);
                HttpURLConnection conn = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                        msg = handler.obtainMessage(what, body.toString("UTF-8"));
                    }
                } catch (Exception e) {
                    LogHelper.logError("AppUtils", "post failed: " + e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    public static String randomDigits(int count) {
        Random random = new Random();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    /**
     * Arms the hourly alarm that lets BurglarScheduleReceiver report the position.
     */
    public static void registerBurglarAlarm(Context context) {
        Intent intent = new Intent(context, BurglarScheduleReceiver.class);
        jp.velberia.kmsplus.anti.AppUtils.scheduleRepeatingAlarm(context, "burglar",
                System.currentTimeMillis() + 60L * 60 * 1000, 60L * 60 * 1000, intent);
    }

    /**
     * True when a front camera exists besides the back one, which the intruder photo needs.
     */
    public static boolean hasMultipleCameras(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    public static String getLanguageCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage();
    }

    /**
     * Opens the installer for the APK at path, through the FileProvider from N on. An activity
     * gets the result under requestCode.
     */
    public static void installApk(Context context, String path, int requestCode) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Passwords need at least six characters.
     */
    public static boolean isValidLength(String password) {
        return password != null && password.length() >= 6;
    }

    public static boolean isAlphanumeric(String text) {
        return text != null && text.matches("[A-Za-z0-9]+");
    }

    /**
     * Drops every character but letters and digits as they are typed.
     */
    public static void restrictToAlphanumeric(EditText editText) {
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                        kept.append(c);
                    }
                }
                return kept.length() == end - start ? null : kept;
            }
        }});
    }

    /**
     * Hides the hint view as soon as the text changes.
     */
    public static void hideOnTextChange(EditText editText, final View hintView) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hintView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HexUtils.toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Size in KB, shown in the largest unit that keeps it at 1 or more, e.g. 1536 gives "1.50MB".
     */
    public static String formatSize(double kb) {
        DecimalFormat format = new DecimalFormat("0.00");
        if (Math.abs(kb) >= 1024 * 1024) {
            return format.format(kb / (1024 * 1024)) + "GB";
        } else if (Math.abs(kb) >= 1024) {
            return format.format(kb / 1024) + "MB";
        }
        return format.format(kb) + "KB";
    }

    /**
     * Size in MB with one decimal, in GB from 1024 MB up, e.g. 1536 gives "1.5GB".
     */
    public static String formatSizeCompact(double mb) {
        DecimalFormat format = new DecimalFormat("0.0");
        if (Math.abs(mb) >= 1024) {
            return format.format(mb / 1024) + "GB";
        }
        return format.format(mb) + "MB";
    }

    public static void launchActivityClearTop(Activity activity, Class<?> target) {
        Intent intent = new Intent(activity, target);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void openMainActivity(Activity activity) {
        launchActivityClearTop(activity, NewMainActivity.class);
    }

    /**
     * Starts the launcher activity of another app, as its icon would.
     */
    public static void launchThirdPartyApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    public static String getDefaultLauncherPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? "" : info.activityInfo.packageName;
    }

    /**
     * The apps that show in the launcher, one entry per package.
     */
    public static List<ApplicationInfo> getLauncherApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ApplicationInfo> apps = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (!seen.contains(info.activityInfo.packageName)) {
                seen.add(info.activityInfo.packageName);
                apps.add(info.activityInfo.applicationInfo);
            }
        }
        return apps;
    }

    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Pins a home-screen shortcut that opens target, named name.
     */
    public static void createShortcut(Context context, Class<?> target, String name) {
        Intent launch = new Intent(context, target);
        launch.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, target.getName())
                    .setShortLabel(name)
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_launcher))
                    .setIntent(launch)
                    .build();
            manager.requestPinShortcut(shortcut, null);
        } else {
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
            context.sendBroadcast(install);
        }
    }

    public static void removeShortcut(Context context, Class<?> target, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            List<String> ids = new ArrayList<>();
            ids.add(target.getName());
            manager.disableShortcuts(ids);
        } else {
            Intent launch = new Intent(context, target);
            launch.setAction(Intent.ACTION_VIEW);
            Intent uninstall = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            uninstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            uninstall.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            context.sendBroadcast(uninstall);
        }
    }
}
