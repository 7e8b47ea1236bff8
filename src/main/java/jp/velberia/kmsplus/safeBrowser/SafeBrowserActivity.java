/*
 * A browser screen that checks each URL before showing it. Every URL first meets a local blacklist
 * and, if not blacklisted, goes to a signed phishing lookup on a background thread. The lookup's
 * answer comes back through responseHandler on the main thread, and only then does the WebView
 * load the page, a warning page or an error page. The WebView client routes followed links into
 * the same path, and it hands app links, phone links and store links to other activities. Toolbar
 * buttons, the URL box, bookmarks, downloads and a sign-in gate for intents that carry a URL are
 * wired around that path.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import de.mrapp.android.tabswitcher.TabSwitcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseAppCompatActivity;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.SafeBrowserPrefs;

import org.json.JSONObject;

public class SafeBrowserActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Selected tab of this switcher gets its title from onReceivedTitle, so it must be assigned
     * and have a selected tab before the first page title arrives.
     */
    public TabSwitcher tabSwitcher;//多标签
    protected ImageView backButton;
    protected ImageView settingsButton;
    protected ImageView bookmarkListButton;
    protected ImageView forwardButton;
    protected ImageView webIcon;
    protected TextView tabCountText;
    protected WebView webView;
    protected ImageView multiTabButton;
    protected ImageView homeButton, bookmarkButton, deleteUrlButton, startButton;
    /**
     * Updated on both page start and page finish, so during a load it already holds the new URL.
     */
    protected String currentPageUrl;
    protected boolean browserFlag = false;
    /**
     * Time in milliseconds of the last back press that did not exit, used by onBackPressed for the
     * two-second double-press rule.
     */
    protected long lastBackPressTime = 0;
    /**
     * URL most recently chosen for loading; it is set from the homepage, intents and pages that
     * passed the phishing check, but not when a warning page is shown.
     */
    protected String lastUrl = "";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static int callPermissionRequestCode = 10000;
    /**
     * Holds a dial target across a CALL_PHONE permission request so the result callback can still
     * dial it; reset to empty after each dial.
     */
    private String pendingCallNumber = "";
    private EditText urlInput;
    private InputMethodManager inputMethodManager;
    private boolean loadError;
    private String logTag = "WebActivity";
    private ProgressBar progressBar;
    private Context context;
    /**
     * Count of finished page loads for this activity instance; the review dialog fires when it
     * reaches exactly 3.
     */
    private int pageLoadCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag,"onCreate");

        // Pan instead of resize when the keyboard opens, and keep the keyboard hidden when the
        // screen first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // lastUrl starts as the saved homepage; nothing is loaded here, because loading waits for
        // setupWebView once a tab's views are bound.
        lastUrl = SafeBrowserPrefs.getHomepage(this);
        SafeBrowserPrefs.getHomepage(this);

        pageLoadCount = 0;

        setActionBarTitle(getString(R.string.title_safe_browser));
    }

    /**
     * Runs the GET on a new thread and never touches views itself; the result comes back as a
     * message: what 1 with the response text under "json", or what 2 on a non-200 status or any
     * exception. In both cases obj carries callbackUrl, the URL the user asked for.
     */
    public void queryPhishingService(final String url, final String appKey, final String s,
                                     final String timestamp, final String sign, final String callbackUrl) {
        new Thread() {
            public void run() {
                // Parameters are joined as given, so s must already be URL-encoded and sign must
                // be computed over the same appkey, q and timestamp values in this order.
                String queryUrl = url + "?appkey=" + appKey + "&q=" + s + "&timestamp=" + timestamp + "&sign=" + sign;

                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    URL urlConnection = new URL(queryUrl);
                    conn = (HttpURLConnection) urlConnection.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();
                    Message message;

                    if (conn.getResponseCode() == 200) {
                        in = conn.getInputStream();
                        // Lines are concatenated without separators, which is fine for JSON since
                        // line breaks there are only whitespace.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                        String data = "";
                        StringBuilder json = new StringBuilder();
                        while ((data = reader.readLine()) != null) {
                            json.append(data);
                        }

                        message = responseHandler.obtainMessage();
                        message.what = 1;
                        message.obj = callbackUrl;
                        message.getData().putString("json", json.toString());

                        responseHandler.sendMessage(message);
                    } else {
                        message = responseHandler.obtainMessage();
                        message.what = 2;
                        message.obj = callbackUrl;

                        responseHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    // String.valueOf guards against a null exception message, which Log.d would
                    // reject.
                    Log.d(logTag, String.valueOf(e.getMessage()));

                    Message message = responseHandler.obtainMessage();
                    message.what = 2;
                    message.obj = callbackUrl;

                    responseHandler.sendMessage(message);
                } finally {
                    // Closing the stream and disconnecting run on every path, including the
                    // failure paths that already posted what 2.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            Log.d(logTag, "close: " + e.getMessage());
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Timestamp for the phishing request: the current millisecond count with three fixed decimals,
     * e.g. 1234 ms becomes "1234.000".
     */
    public String r() {
        String st = String.valueOf(new DecimalFormat("#.000").format(System.currentTimeMillis()));
        return st;
    };

    public void checkPhishing(String url) {
        Log.d(logTag, "Start phishing check");
        String target;
        // URL_SAFE encoding uses '-' and '_' instead of '+' and '/', but without NO_WRAP it still
        // inserts line breaks, which the next step strips.
        target = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE);
        target = removeWhitespace(target);

        try {
            // The encoded value sent as q and the one put into the signature are the same string,
            // so the server sees matching inputs.
            String target2 = URLEncoder.encode(target, "UTF-8");
            String timeStamp = r();
            // The signature is the MD5 hex of the request path and query, in the same parameter
            // order queryPhishingService uses, with AppUtils.apiKey appended before hashing.
            String apisign = md5Hex(String.format("/warty/phish?appkey=%s&q=%s&timestamp=%s", AppUtils.appCode, target2, timeStamp) + AppUtils.apiKey);

            // The original URL travels as callbackUrl so handlePhishingResponse can load it after
            // the check.
            queryPhishingService(AppUtils.phishUrl, AppUtils.appCode, target2, timeStamp, apisign, url);

        } catch (UnsupportedEncodingException e) {
            Log.d(logTag, "URL Exception: " + e.getMessage());
        }
    }

    /**
     * Removes every newline and whitespace run, e.g. "YWJj\nZA==\n" becomes "YWJjZA=="; null
     * yields an empty string.
     */
    public static String removeWhitespace(String str) {
        return str != null ? Pattern.compile("\n|\\s*").matcher(str).replaceAll("") : "";
    }

    /**
     * Drops a leading U+FEFF byte-order mark so JSONObject parsing starts at the opening brace;
     * null, empty and BOM-free strings come back unchanged.
     */
    public final String stripBom(String json) {
        if (!TextUtils.isEmpty(json) && json.startsWith("\uFEFF")) {
            return json.substring(1);
        }

        return json;
    }

    /**
     * Used for the user agent suffix; falls back to "unKnow" if the package lookup fails.
     */
    private static String getAppVersion(Context context) {
        String appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "unKnow";
        }
        return appVersion;
    }

    /**
     * Looks up the toolbar and WebView inside the given view and makes this activity the click
     * handler for the buttons; must run before setupWebView, which uses webView and the progress
     * bar.
     */
    protected void bindViews(View view){
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);
        urlInput = view.findViewById(R.id.textUrl);
        webIcon = view.findViewById(R.id.webIcon);
        startButton = view.findViewById(R.id.btnStart);
        backButton = view.findViewById(R.id.goBack);
        forwardButton = view.findViewById(R.id.goForward);
        settingsButton = view.findViewById(R.id.goSet);
        bookmarkListButton = view.findViewById(R.id.goBookmark);
        multiTabButton = view.findViewById(R.id.multiTab);
        homeButton = view.findViewById(R.id.goHome);
        tabCountText = view.findViewById(R.id.tabCount);
        deleteUrlButton = view.findViewById(R.id.btnDeleteUrl);
        bookmarkButton = view.findViewById(R.id.btnBookmark);

        startButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        multiTabButton.setOnClickListener(this);

        homeButton.setOnClickListener(this);
        deleteUrlButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        bookmarkListButton.setOnClickListener(this);

        // Back and forward start grey; updateNavigationIcons recolours them after each finished
        // page based on the history.
        backButton.setColorFilter(Color.argb(251, 105, 105, 105));
        forwardButton.setColorFilter(Color.argb(251, 105, 105, 105));

        // btnStart does two jobs: while the box has focus it shows the go icon and the box holds
        // the URL for editing; without focus it shows the refresh icon and the box shows the page
        // title. onClick relies on the same focus test.
        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    deleteUrlButton.setVisibility(View.VISIBLE);
                    urlInput.setText(webView.getUrl());
                    urlInput.setSelection(urlInput.getText().length());
                    webIcon.setImageResource(R.drawable.internet);
                    startButton.setImageResource(R.drawable.go);
                } else {
                    // On losing focus the typed text is replaced by the page title, so any
                    // unsubmitted edit is discarded.
                    deleteUrlButton.setVisibility(View.GONE);
                    urlInput.setText(webView.getTitle());
                    startButton.setImageResource(R.drawable.refresh);
                }
            }
        });

        urlInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the key-down half of Enter submits, so one Enter press does not navigate
                // twice.
                if (i == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // callOnClick needs API 15; on older versions Enter does nothing here.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        startButton.callOnClick();
                        urlInput.clearFocus();
                    }
                }
                // Returning false lets the EditText keep handling the key as well.
                return false;
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView(String url) {
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Appends " mkBrowser/" plus the version name to the default user agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " mkBrowser/" + getAppVersion(context));
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // Low-density screens get CLOSE, medium keeps MEDIUM, and every other density, including
        // all higher ones, gets FAR.
        int currentVersion = getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
        switch (currentVersion) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                break;
            default:
                zoomDensity = ZoomDensity.FAR;
        }

        webSettings.setDefaultZoom(zoomDensity);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, HTTP subresources are blocked on HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Any download the WebView cannot render is handed to the system DownloadManager instead
        // of being shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String
                    contentDisposition, String mimetype,
                                        long contentLength) {
                startDownload(url, contentDisposition, mimetype);
            }
        });

        // The first page goes through openUrl, so it meets the blacklist and phishing check like
        // any other URL.
        lastUrl = url;
        openUrl(url);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startDownload(String url, String contentDisposition, String mimetype) {
        // The request is limited to Wi-Fi and not allowed over metered links, so on mobile data it
        // waits in the queue.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(false);
        request.setVisibleInDownloadsUi(false);
        request.setAllowedOverRoaming(true);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        String fileName;
        // The file name is guessed from the URL, the Content-Disposition header and the MIME type,
        // and the file goes to the public Downloads folder.
        fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        downloadManager.enqueue(request);
    }

    /**
     * Sets the star to selected when BookmarkDao finds at least one entry for this URL, otherwise
     * to unselected.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateBookmarkIcon(BookmarkEntry bookmarkEntry) {
        if (BookmarkDao.searchByUrl(getBaseContext(), bookmarkEntry).size() > 0) {
            bookmarkButton.setBackgroundResource(R.drawable.bookmark_star_selected);
        } else {
            bookmarkButton.setBackgroundResource(R.drawable.bookmark_star_unselect);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent the one onStart reads with getIntent.
        setIntent(intent);

        if (intent.getDataString() != null) {
            AppPreferences phoneSafeSettings = AppPreferences.getInstance(getBaseContext());
            // With no auth code and no premium flag, a URL intent opens the sign-in screen in a
            // cleared task and this activity finishes without loading anything.
            if (TextUtils.isEmpty(phoneSafeSettings.getAuthCode()) && phoneSafeSettings.isNosnPremium() == false) {
                Intent i = new Intent();
                i.setClass(this, OnlineAuthActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("source", getLocalClassName());
                startActivity(i);
                finish();
                return;
            }

            String target = intent.getDataString();
            lastUrl = target;
            openUrl(target);
        } else {
            // Without data, the only handled case is a return from the bookmark list with
            // return_type "bookmark"; the URL comes from the extra keyed by
            // BookmarkDao.bookmarkPage.
            Bundle extras = intent.getExtras();
            if (extras != null && extras.getString("return_type") != null && extras.getString("return_type").equals("bookmark")) {
                String url = extras.getString(BookmarkDao.bookmarkPage);
                BookmarkEntry bookmarkEntry = new BookmarkEntry();
                bookmarkEntry.setName("");
                bookmarkEntry.setUrl(url);

                // The star is updated before loading, since the page load finishing later updates
                // it again from the real URL.
                updateBookmarkIcon(bookmarkEntry);

                openUrl(url);

            }

         }
    }

    // Blacklisted urls show a warning page, all others go through the phishing check
    private void openUrl(String url) {
        // The blacklist lookup uses the normalized URL, while the phishing check receives the URL
        // as given.
        BlacklistEntry blacklistEntry = new BlacklistEntry();
        blacklistEntry.setUrl(BlacklistDao.normalizeUrl(url));

        if (BlacklistDao.searchByUrl(getBaseContext(), blacklistEntry).size() > 0) {
            webView.loadUrl(BlacklistDao.warnBlacklistUrl + AppUtils.getLanguageCode(getBaseContext()));
        } else {
            // Nothing loads at once on this path; the page appears only after responseHandler
            // receives the lookup result.
            checkPhishing(url);
        }
    }

    /**
     * Lower-case hex MD5 of the string's default-charset bytes; an empty or null input returns an
     * empty string, as does a missing MD5 provider.
     */
    public String md5Hex(String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }

        MessageDigest mdDigest = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            mdDigest = MessageDigest.getInstance("MD5");
            byte[] buff = mdDigest.digest(src.getBytes());
            for (byte byt : buff) {
                // Masking with 0xff turns the signed byte into 0..255, e.g. -1 becomes 255 and
                // prints "ff".
                String hexStr = Integer.toHexString(byt & 0x000000ff);
                // Single-digit values are padded, e.g. 10 prints "a" and becomes "0a", so every
                // byte gives two characters.
                if (hexStr.length() == 1) {
                    hexStr = '0' + hexStr;
                }
                stringBuilder.append(hexStr);
            }

            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Turns an intent-scheme or app URL into an Intent and starts it; returns false when parsing
     * fails or no activity accepts it.
     */
    private boolean startIntentUrl(String url) {

        Intent intentCall = null;
        try {
            intentCall = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Log.d(logTag, "URISyntaxException: " + e.getLocalizedMessage());
            return false;
        }

        // Clearing component and selector and adding BROWSABLE means the link cannot name a
        // specific activity and only activities that accept browsable links can receive it.
        intentCall.setComponent(null);
        intentCall.addCategory(Intent.CATEGORY_BROWSABLE);
        intentCall.setSelector(null);

        try {
            startActivity(intentCall);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.d(logTag, "ActivityNotFoundException: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the main
     * looper and may update the WebView that the worker thread must not touch.
     */
    Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Case 1 carries the lookup response; the BOM is stripped before parsing.
                    String json = stripBom(msg.getData().getString("json"));
                    Log.d(logTag, "received json data: " + json);
                    handlePhishingResponse(json, msg.obj.toString());
                    break;
                case 2:
                    // Case 2 means the lookup failed, so the error page in the current language is
                    // shown instead of the requested URL.
                    webView.loadUrl(BlacklistDao.url404Override + AppUtils.getLanguageCode(getBaseContext()));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the final URL from the user's input, then picks what to load from the lookup JSON;
     * any parse failure or missing field ends on the error page.
     */
    private void handlePhishingResponse(String jsonData, String inputUrl) {
        try {
            String targetUrl = inputUrl.toLowerCase();
            if (!targetUrl.startsWith("https://") && !targetUrl.startsWith("http://")) {
                targetUrl = "http://" + inputUrl;
            } else {
                targetUrl = targetUrl.substring(0, targetUrl.indexOf("://")) + inputUrl.substring(inputUrl.indexOf("://"), inputUrl.length());
            }

            JSONObject jsonObject = new JSONObject(jsonData);

            // success is read before the errno test, so a response without it goes to the error
            // page even when errno is present.
            int success = jsonObject.getInt("success");
            // When the service reports errno, the page loads without a verdict.
            if (jsonObject.has("errno")) {
                lastUrl = targetUrl;
                webView.loadUrl(targetUrl);
            } else {
                // All five fields must exist; a missing one throws and leads to the error page,
                // though only phish is used in the decision below.
                int detectResult = jsonObject.getInt("phish");
                int detectType = jsonObject.getInt("type");
                int detectScope = jsonObject.getInt("scope");
                int detectForceAi = jsonObject.getInt("ai");
                int detectRate = jsonObject.getInt("rate");

                // Only success 0 together with phish 1 counts as phishing; any other combination
                // loads the page.
                if (success == 0 && detectResult == 1) {
                    Log.d(logTag, "found phishing site");
                    // The blocked URL is passed to the warning page with ':' and '/' left
                    // unescaped, plus a lang parameter; lastUrl is not changed here.
                    targetUrl = BlacklistDao.warnUrl + Uri.encode(targetUrl, ":/") + "&lang=" + AppUtils.getLanguageCode(getBaseContext());
                    webView.loadUrl(targetUrl);

                } else {
                    Log.d(logTag, "not found phishing site");
                    lastUrl = targetUrl;
                    webView.loadUrl(targetUrl);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // JSON errors and anything else thrown while loading end on the same error page as a
            // failed lookup.
            webView.loadUrl(BlacklistDao.url404Override + AppUtils.getLanguageCode(getBaseContext()));
        }
    }

    /**
     * Blue when the WebView has history in that direction, grey otherwise.
     */
    private void updateNavigationIcons() {
        if (webView.canGoBack()) {
            backButton.setColorFilter(Color.argb(251, 22, 126, 251));
        } else {
            backButton.setColorFilter(Color.argb(251, 105, 105, 105));
        }

        if (webView.canGoForward()) {
            forwardButton.setColorFilter(Color.argb(251, 22, 126, 251));
        } else {
            forwardButton.setColorFilter(Color.argb(251, 105, 105, 105));
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks WebView history first; only with no history left does the exit rule apply.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Exit needs two presses within 2000 ms: a press at 10000 ms records the time, a press
            // at 11500 ms sees 1500 and exits, while one at 13000 ms sees 3000 and only records
            // the time again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Dials pendingCallNumber only when this is our request code and CALL_PHONE is now granted; if
     * denied, the number stays pending and nothing is dialed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("wavemix-info","mem_info, onRequestPermissionsResult permission callback");
        if (requestCode == callPermissionRequestCode
                && ContextCompat.checkSelfPermission(SafeBrowserActivity.this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse(pendingCallNumber));
            startActivity(callIntent);
            pendingCallNumber = "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Repeats the sign-in gate for a URL intent, but here only records the URL in lastUrl without
     * opening it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(logTag, "WebActivity onStart");

        if (getIntent() != null && getIntent().getDataString() != null) {
            AppPreferences phoneSafeSettings = AppPreferences.getInstance(getBaseContext());
            if (TextUtils.isEmpty(phoneSafeSettings.getAuthCode()) && phoneSafeSettings.isNosnPremium() == false) {
                Intent i = new Intent();
                i.setClass(this, OnlineAuthActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("source", getLocalClassName());
                startActivity(i);
                finish();
                return;
            }

            lastUrl = getIntent().getDataString();
        }

        // A homepage changed in settings is opened on return, and the flag is cleared afterwards
        // so it loads once.
        if (SafeBrowserPrefs.isHomepageChanged(getBaseContext())) {
            Log.d(logTag, "reload homepage");
            openUrl(SafeBrowserPrefs.getHomepage(getBaseContext()));
            SafeBrowserPrefs.setHomepageChanged(getBaseContext(), false);
        }
    }

    /**
     * Dispatches toolbar clicks by view id; ids not listed, such as multiTab, do nothing here.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();

        switch (id) {
            case R.id.goHome:
                String homepage = SafeBrowserPrefs.getHomepage(getBaseContext());
                openUrl(homepage);
                break;
            case R.id.btnBookmark:
                BookmarkEntry entry = new BookmarkEntry();
                // Bookmark toggle: the normalized current URL is searched, an existing entry is
                // deleted, otherwise a new one with the page title is added, and the star follows
                // the result.
                String url = BookmarkDao.normalizeUrl(webView.getUrl());

                entry.setUrl(url);
                entry.setName(webView.getTitle());
                if (BookmarkDao.searchByUrl(getBaseContext(), entry).size() > 0) {
                    BookmarkDao.deleteByUrl(getBaseContext(), url);
                    bookmarkButton.setBackgroundResource(R.drawable.bookmark_star_unselect);
                    Toast.makeText(getBaseContext(), R.string.bookmark_finish_deleting, Toast.LENGTH_SHORT).show();
                } else {
                    if (BookmarkDao.addEntry(getBaseContext(), entry, true)) {
                        Toast.makeText(getBaseContext(), R.string.bookmark_finish_adding, Toast.LENGTH_SHORT).show();
                        bookmarkButton.setBackgroundResource(R.drawable.bookmark_star_selected);
                    } else {
                        Toast.makeText(getBaseContext(), R.string.bookmark_failed_adding, Toast.LENGTH_SHORT).show();
                        Log.d(logTag, "failed to add");
                    }
                }
                break;
            case R.id.btnDeleteUrl:
                // Clears the box and hides the clear button; focus and the page are left as they
                // are.
                urlInput.setText("");
                deleteUrlButton.setVisibility(View.GONE);
                break;
            case R.id.btnStart:
                // With focus the box holds typed text to submit; without focus the button is the
                // refresh icon and reloads the page.
                if (urlInput.hasFocus()) {
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(urlInput.getApplicationWindowToken(), 0);
                    }

                    String goUrl = urlInput.getText().toString();
                    goUrl.toLowerCase();
                    // Text that is not a valid URL becomes a search; the whole typed text is
                    // URL-encoded, or sent raw if encoding fails.
                    if (!AppUtils.isValidUrl(goUrl.toLowerCase())) {
                        String keyword = goUrl;
                        try {
                            keyword = URLEncoder.encode(urlInput.getText().toString(), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The search results page is loaded straight into the WebView, without
                        // openUrl's blacklist and phishing steps.
                        String googleSearchUrl = "https://www.google.co.jp/search?q=" + keyword;
                        webView.loadUrl(googleSearchUrl);
                    } else {
                        // Valid URLs go through openUrl and are loaded only after the check.
                        openUrl(goUrl);
                    }
                    urlInput.clearFocus();
                } else {
                    webView.reload();
                }
                break;
            case R.id.goBack:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.goForward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.goSet:
                startActivity(new Intent(this, SafeBrowserSettingActivity.class));
                break;
            case R.id.goBookmark:
                startActivity(new Intent(this, WebBookmarkListActivity.class));
                break;
        }
    }

    /**
     * Keeps every navigation inside the check path: links are not loaded directly but re-routed
     * through openUrl or handed to other apps, and page events drive the toolbar state.
     */
    private class BrowserWebViewClient extends WebViewClient {
        /**
         * Used on API 21 and up. Returning true for every URL stops the WebView's own load, so a
         * followed link appears only after the blacklist and phishing check.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.d(logTag, "MkWebViewClient: shouldOverrideUrlLoading > 21: " + request.getUrl());
            // Goo.gl app search links and the two app schemes are sent out as intents and never
            // loaded in the WebView.
            if (request.getUrl().toString().startsWith("https://search.app.goo.gl/?link=")
                    || request.getUrl().toString().startsWith("baiduboxapp://")
                    || request.getUrl().toString().startsWith("baiduboxlite://")) {
                startIntentUrl(request.getUrl().toString());
                view.stopLoading();
                return true;
            } else {
                if (request.getUrl().toString().startsWith("tel:")) {
                    // Takes the text after the last '/', or the whole URL when there is none, e.g.
                    // "tel:0123" stays "tel:0123" and parses to a dial URI.
                    pendingCallNumber = request.getUrl().toString().substring(request.getUrl().toString().lastIndexOf("/") + 1);
                    Log.e("mobile----------->", pendingCallNumber);

                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.setData(Uri.parse(pendingCallNumber));

                    // Granted: dial now. Not granted and no rationale needed: request the
                    // permission and leave the number pending for onRequestPermissionsResult.
                    // Otherwise dial without waiting.
                    if (ContextCompat.checkSelfPermission(SafeBrowserActivity.this,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                        pendingCallNumber = "";
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(SafeBrowserActivity.this,
                            Manifest.permission.CALL_PHONE)) {
                        ActivityCompat.requestPermissions(SafeBrowserActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
                    } else {
                        startActivity(callIntent);
                        pendingCallNumber = "";
                    }

                    return true;
                }
                // Store links open in whatever activity handles them; with none installed the
                // click is only logged.
                if(request.getUrl().toString().startsWith("market://")){
                    view.stopLoading();
                    Intent mLinkIntent = new Intent("android.intent.action.VIEW");
                    mLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mLinkIntent.setData(Uri.parse(request.getUrl().toString()));
                    try {
                        startActivity(mLinkIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.d(logTag, "ActivityNotFoundException: " + e.getLocalizedMessage());
                    }
                    return true;
                }
                // Every other non-empty URL, including links back to the same site, goes through
                // the check again; an empty URL loads nothing.
                if (!TextUtils.isEmpty(request.getUrl().toString())) {
                    openUrl(request.getUrl().toString());
                }

                return true;
            }
        }

        /**
         * Used below API 21; the same routing as above, except phone links dial at once without a
         * permission check.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(logTag, "MkWebViewClient: shouldOverrideUrlLoading: " + url);
            if (url.startsWith("https://search.app.goo.gl/?link=")
                    || url.startsWith("baiduboxapp://")
                    || url.startsWith("baiduboxlite://")) {
                startIntentUrl(url.toString());
                view.stopLoading();
                return true;
            } else {

                if (url.startsWith("tel:")) {
                    // Same extraction as the newer overload: the text after the last '/', or the
                    // whole URL.
                    String urlNumber = url.substring(url.lastIndexOf("/") + 1);
                    Log.e("mobile----------->", urlNumber);

                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.setData(Uri.parse(urlNumber));
                    startActivity(callIntent);


                    return true;
                }
                if(url.startsWith("market://")){
                    view.stopLoading();
                    Intent mLinkIntent = new Intent("android.intent.action.VIEW");
                    mLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mLinkIntent.setData(Uri.parse(url));
                    try {
                        startActivity(mLinkIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.d(logTag, "ActivityNotFoundException: " + e.getLocalizedMessage());
                    }
                    return true;
                }
                if (!TextUtils.isEmpty(url)) {
                    openUrl(url);
                }
                // As above, true here means the WebView never loads the URL itself.
                return true;
            }
        }

        /**
         * Resets the progress bar and shows the loading text; for a URL ending in ".apk" the title
         * comes back and the bar hides, since the download listener takes over.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(logTag, "MkWebViewClient: onPageStarted");
            super.onPageStarted(view, url, favicon);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            urlInput.setText(getResources().getString(R.string.page_loading));
            webIcon.setImageResource(R.drawable.internet);
            currentPageUrl = url;
            if (url.endsWith(".apk")) {
                urlInput.setText(webView.getTitle());
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Refreshes the box, history buttons and bookmark star from the loaded page, then counts
         * the load.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(logTag, "MkWebViewClient: onPageFinished");
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);

            urlInput.setText(webView.getTitle());
            currentPageUrl = url;
            updateNavigationIcons();

            BookmarkEntry bookmarkEntry = new BookmarkEntry();
            bookmarkEntry.setName(webView.getTitle());
            bookmarkEntry.setUrl(BookmarkDao.normalizeUrl(webView.getUrl()));
            updateBookmarkIcon(bookmarkEntry);
            pageLoadCount++;
            // The test is equality, so the review dialog is shown once per activity instance, on
            // the third finished load.
            if (pageLoadCount == 3) {
                AppUtils.showReviewDialog(SafeBrowserActivity.this);
            }
        }

        /**
         * Only records that a load failed; the page shown is left as it is.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadError = true;
        }

        /**
         * Any HTTP error status on the main page or on a subresource also sets loadError.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            loadError = true;
        }
    }

    /**
     * Feeds page progress and title into the toolbar and the tab switcher.
     */
    private class BrowserChromeClient extends WebChromeClient {

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            Log.d(logTag, "MkWebChromeClient: onReceivedIcon");
            super.onReceivedIcon(view, icon);
        }

        /**
         * Updates the bar value every time; 100 hides the bar, 1 to 99 shows it, and 0 leaves
         * visibility to onPageStarted.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d(logTag, "MkWebChromeClient: onProgressChanged");
            super.onProgressChanged(view, newProgress);

            progressBar.setProgress(newProgress);
            if(newProgress > 0){
                if(newProgress == 100)
                    progressBar.setVisibility(View.INVISIBLE);
                else
                    progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.d(logTag, "MkWebChromeClient: onReceivedTitle");

            super.onReceivedTitle(view, title);
            urlInput.setText(title);
            // Needs tabSwitcher assigned with a selected tab, or this throws on the first title.
            tabSwitcher.getSelectedTab().setTitle(title);
        }
    }
}
