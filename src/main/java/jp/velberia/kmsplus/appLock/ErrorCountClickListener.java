/*
 * Stores the chosen dialog row index as the password error setting and shows that row's label as
 * the item's right-hand text.
 */
package jp.velberia.kmsplus.appLock;

import android.content.DialogInterface;
import android.util.Log;

class ErrorCountClickListener implements DialogInterface.OnClickListener {
    final ErrorCountItem item;
    ErrorCountClickListener(ErrorCountItem item) {
        this.item = item;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("SettingActivity","which:" + which);
        item.settingActivity.settings.setInvaderPwdError(which);
        item.setRightText(item.options[which]);
    }
}
