/*
 * Clears the clipboard by replacing the primary clip with an empty plain-text clip, using the
 * context given at construction.
 */
package jp.velberia.kmsplus.clear;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

class ClipboardHelper {
    Context context;

    public ClipboardHelper(Context context) {
        this.context = context;
    }

    public void clearClipboard() {
        ClipboardManager cpMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cpMgr.setPrimaryClip(ClipData.newPlainText("", ""));
    }
}
