package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.net.Uri;

/**
 * Deletes the stored search terms from the browser's provider, as the platform's
 * Browser.clearSearches did up to API 22.
 */
class SearchHistoryCleaner {
    static final Uri SEARCHES_URI = Uri.parse("content://browser/searches");

    Context context;

    public SearchHistoryCleaner(Context context) {
        this.context = context;
    }

    public void clearHistory() {
        context.getContentResolver().delete(SEARCHES_URI, null, null);
    }
}
