/*
 * Stores the tapped SMS handling option's index and shows that option's label on the row's right
 * side.
 */
package jp.velberia.kmsplus.privacy;

import android.content.DialogInterface;

class SmsHandleChoiceListener implements DialogInterface.OnClickListener {
    final SmsHandleItem item;

    SmsHandleChoiceListener(SmsHandleItem item) {
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // arg1 is the position of the tapped entry in the options array. It is the same index
        // SettingsActivity later reads back to choose the label.
        item.privacySettings.putInt("sms_handle_method", arg1);
        item.setRightText(item.options[arg1]);
    }
}
