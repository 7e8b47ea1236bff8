/*
 * On each content-change callback, starts the SMS backup routine of PrivacyCommon for the
 * "privacy.db" database.
 */
package jp.velberia.kmsplus.privacy;

import android.content.Context;

import jp.velberia.kmsplus.core.ContentChangeCallback;

public class PrivacyDbInitializer extends ContentChangeCallback {
    @Override
    public void onContentChanged(Context context) {
        PrivacyCommon.startSmsBackup("privacy.db", context);
    }
}
