/*
 * Defines a settings row that opens a dialog for editing the display name of the privacy space.
 * The dialog's EditText is prefilled with the stored name and limited to 18 characters. The OK
 * button is handled by PrivacyNameConfirmListener, which uses this item's activity and
 * privacySettings fields to save the name, show a toast and refresh the subtitle. Cancel closes
 * the dialog without changes.
 */
package jp.velberia.kmsplus.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.ListItemView;

class PrivacyNameItem extends ListItemView {
    /**
     * Package-visible so that PrivacyNameConfirmListener can reach the activity for toasts and
     * string resources.
     */
    final SettingsActivity activity;
    final PrivacySettings privacySettings;

    PrivacyNameItem(SettingsActivity cast, Context context, String titleStr,
                    String subtitleStr,
                    String rightStr, PrivacySettings privacySettings) {
        super(context, titleStr, subtitleStr, rightStr);
        activity = cast;
        this.privacySettings = privacySettings;
    }

    @Override
    public void onClick() {
        super.onClick();
        String privacyName = privacySettings.getString("privacy_space_show_name", null);
        final EditText nameInput = new EditText(activity);
        // A missing name leaves the field empty, not filled with "null".
        if(privacyName!= null) {
            nameInput.setText(privacyName);
        }
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.strPrivacySettingsInputPrivacyName))
                .setView(nameInput)
                .setNegativeButton(activity.getString(R.string.strPrivacyCancelButton), null)
                .setPositiveButton(activity.getString(R.string.strPrivacyOkButton),
                        new PrivacyNameConfirmListener(this, nameInput))
                .show();
    }
}
