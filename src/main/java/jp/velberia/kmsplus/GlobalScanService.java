package jp.velberia.kmsplus;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.ikingsoftjp.onlytablet.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.velberia.kmsplus.web.BrowserBlockDialog;
import jp.velberia.kmsplus.safeBrowser.PhishCheckUtil;
import jp.velberia.kmsplus.safeBrowser.SafeBrowserActivity;

public class GlobalScanService extends AccessibilityService {
    private static final ArrayList<String> recentPackages = new ArrayList<String>();

    public static void clearRecentPackages(){
        synchronized (GlobalScanService.class) {
            recentPackages.clear();
        }
    }

    private static void addRecentPackage(String pkg){
        synchronized (GlobalScanService.class) {
            if (!recentPackages.contains(pkg)){
                recentPackages.add(pkg);
            }
        }
    }


    Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String response = msg.obj.toString();
            switch (msg.what){
                case 1:
                    Log.d("globalScanService", "received json data: " + PhishCheckUtil.stripBom(response));
                    if (!PhishCheckUtil.isSafe(PhishCheckUtil.stripBom(response), msg.obj.toString())){
                        Log.d("globalScanService", "url is dangerous!");

                        BrowserBlockDialog blockDialog = new BrowserBlockDialog(getBaseContext());
                        blockDialog.show(getString(R.string.browser_phishing_check));
                    }
                    else {
                        Log.d("globalScanService", "url is ok!");
                    }
                    break;
                case 2:
                    Log.d("globalScanService", "url went wrong");
                    break;
            }
        }
    };


    public void checkUrlForPhishing(String url){
        Log.d("globalScanService", "Start phishing check");

        String token = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE);
        token = SafeBrowserActivity.removeWhitespace(token);

        try {
            token = URLEncoder.encode(token, "UTF-8");
            String timestamp = PhishCheckUtil.getTimestamp();
            String secret = String.format("/warty/phish?appkey=%s&q=%s&timestamp=%s",
                    AppUtils.appCode, token, timestamp) + AppUtils.apiKey;
            String sign = PhishCheckUtil.md5(secret);

            PhishCheckUtil.sendRequest(AppUtils.phishUrl, AppUtils.appCode, token, timestamp, sign, url, resultHandler);

        } catch (java.io.UnsupportedEncodingException ue) {
            Log.d("globalScanService", "URL Exception: " + ue.getMessage());
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        Log.d("globalScanService", "package:" + event.toString());

        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                if (AppPreferences.getInstance(getBaseContext()).isBrowserPhishingCheck()){

                    if (event.getPackageName().equals("com.android.chrome")){
                        String url = event.getText().toString();
                        if (url.startsWith("[")){
                            url = url.substring(1);
                        }
                        if  (url.endsWith("]")){
                            url = url.substring(0, url.length()-1);
                        }
                        if (AppUtils.isValidUrl(url)){
                            checkUrlForPhishing(url);
                        }
                    }
                }
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                if (event.getPackageName() != null){
                    addRecentPackage(event.getPackageName().toString());
                }
                break;
        }
    }

    @Override
    public void onInterrupt() {
        clearRecentPackages();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }
}
