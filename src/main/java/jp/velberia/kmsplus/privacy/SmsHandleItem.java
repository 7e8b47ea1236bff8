/*
 * Defines a settings row that shows the current SMS handling method as its right text. A click
 * opens a list dialog of the option labels. The choice is handled by SmsHandleChoiceListener,
 * which stores the chosen index in privacySettings and updates this row's right text from options.
 * The order of options must match the stored indices.
 */
package jp.velberia.kmsplus.privacy;

import android.app.AlertDialog;
import android.content.Context;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.ListItemView;

class SmsHandleItem extends ListItemView {
    final SettingsActivity activity;
    final String[] options;
    final PrivacySettings privacySettings;

    SmsHandleItem(SettingsActivity cast, Context context, String titleStr,
                  String subtitleStr, String rightStr,
                  String[] options, PrivacySettings privacySettings) {
        super(context, titleStr, subtitleStr, rightStr);
        activity = cast;
        this.options = options;
        this.privacySettings = privacySettings;
    }

    @Override
    public void onClick() {
        super.onClick();
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.strPrivacySettingsItemSmsHandleMethod))
                .setItems(options, new SmsHandleChoiceListener(this))
                .show();
    }
}
