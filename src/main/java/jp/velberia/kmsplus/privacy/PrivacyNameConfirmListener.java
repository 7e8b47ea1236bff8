/*
 * Handles the positive button of the privacy-space name dialog: it saves the trimmed text under
 * "privacy_space_show_name", shows a confirmation toast and writes the new name into the item's
 * subtitle through the "current name" format string.
 */
package jp.velberia.kmsplus.privacy;

import android.content.DialogInterface;
import android.widget.EditText;

import com.ikingsoftjp.onlytablet.R;

class PrivacyNameConfirmListener implements DialogInterface.OnClickListener {
    final PrivacyNameItem item;
    final EditText input;

    PrivacyNameConfirmListener(PrivacyNameItem item, EditText input) {
        this.item = item;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        String result = input.getText().toString().trim();
        // A cleared field is saved as an empty string, not removed, so the subtitle then shows an
        // empty name.
        item.privacySettings.putString("privacy_space_show_name", result);
        item.activity.showToast(item.activity.getString(R.string.strPrivacySettingsSetPrivacySpaceNameHint));
        item.setSubtitle(String.format(item.activity.getString(R.string.strPrivacySettingsCurrentName), result));
    }
}
