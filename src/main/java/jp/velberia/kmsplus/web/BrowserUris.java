/*
 * Holds, as static constants, content URIs for browser bookmark, history and search providers,
 * plus a list of browser package names.
 */
package jp.velberia.kmsplus.web;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowserUris {
    private static final List<String> unusedVariable = new ArrayList<>();

    private static String browserPackage = "com.android.browser";

    public static final Uri bookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");
    public static final Uri chromeHistoryUri = Uri.parse("content://com.android.chrome.browser/history");
    private static Uri emptyUri = null;

    public static final Uri miuiHistoryUri = Uri.parse("content://com.miui.browser/history");

    public static final Uri sbrowserHistoryUri = Uri.parse("content://com.sec.android.app.sbrowser.browser/history");
    public static final Uri htcHistoryUri = Uri.parse("content://com.htc.sense.browser/history");
    public static final Uri asusHistoryUri = Uri.parse("content://com.asus.browser/history");
    /**
     * emptyUri is still null when this runs, so unsetUri starts as null.
     */
    private static Uri unsetUri = emptyUri;

    private static final Uri sbrowserSearchesUri = Uri.parse("content://com.sec.android.app.sbrowser.browser/searches");

    /**
     * Static fields initialise in declaration order; browserPackage is declared earlier, so
     * getBrowserPackage() already returns "com.android.browser" here.
     */
    private static final String[] browserPackages = new String[]{
            "com.android.chrome",
            "com.ksmobile.cb",
            getBrowserPackage()
    };

    /**
     * Arrays.asList gives a fixed-size list backed by browserPackages.
     */
    private static final List<String> BROWSER_PACKAGE_LIST = Arrays.asList(BrowserUris.browserPackages);


    public static String getBrowserPackage(){
        return browserPackage;
    }
}
