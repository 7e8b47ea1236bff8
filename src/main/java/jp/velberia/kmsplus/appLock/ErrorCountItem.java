/*
 * A settings row that shows the password error count; tapping it opens a list dialog of the given
 * options, and ErrorCountClickListener handles the choice through this row's settingActivity and
 * options fields.
 */
package jp.velberia.kmsplus.appLock;

import android.app.AlertDialog;
import android.content.Context;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.ListItemView;

class ErrorCountItem extends ListItemView {
    final SettingActivity settingActivity;
    final String[] options;
    ErrorCountItem(SettingActivity settingActivity, Context context, String label, String subLabel, String rightText, final String[] options) {
        super(context, label, subLabel, rightText);
        this.settingActivity = settingActivity;
        this.options = options;
    }
    @Override
    public void onClick() {
        super.onClick();
        new AlertDialog.Builder(settingActivity)
                .setTitle(settingActivity.getString(R.string.applock_setting_pwd_error_count))
                .setItems(options, new ErrorCountClickListener(this))
                .show();
    }

}
