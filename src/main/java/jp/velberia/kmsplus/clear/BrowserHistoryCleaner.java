package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.net.Uri;

/**
 * Deletes the visited-page rows (those that are not bookmarks) from the browser's provider, as the
 * platform's Browser.clearHistory did up to API 22.
 */
class BrowserHistoryCleaner {
    static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

    Context context;

    public BrowserHistoryCleaner(Context context) {
        this.context = context;
    }

    public void clearHistory() {
        context.getContentResolver().delete(BOOKMARKS_URI, "bookmark = ?", new String[] { "0" });
    }
}
