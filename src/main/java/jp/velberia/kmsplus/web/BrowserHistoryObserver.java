/*
 * A ContentObserver holding the history URIs of four browsers, taken from BrowserUris, and five
 * browser package names.
 */
package jp.velberia.kmsplus.web;

import android.database.ContentObserver;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class BrowserHistoryObserver extends ContentObserver {
    private static final List<Uri> BROWSER_HISTORY_URI_LIST = Arrays.asList(
            BrowserUris.chromeHistoryUri,
            BrowserUris.sbrowserHistoryUri,
            BrowserUris.htcHistoryUri,
            BrowserUris.asusHistoryUri
    );
    private static final List<String> BROWSER_PACKAGE_LIST = Arrays.asList(
            "com.android.browser",
            "com.android.chrome",
            "com.sec.android.app.sbrowser",
            "com.htc.sense.browser",
            "com.asus.browser"
    );
    /**
     * Passes a null Handler to ContentObserver.
     */
    protected BrowserHistoryObserver() {
        super(null);
    }

}
