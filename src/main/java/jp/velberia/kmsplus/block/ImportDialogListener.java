/*
 * Handles the choice made in the import list dialog for one blocked SMS. Item 0 asks for
 * confirmation and then restores the message through ImportConfirmListener; item 1 starts adding
 * its sender to contacts.
 */
package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.SmsMessage2;

class ImportDialogListener implements DialogInterface.OnClickListener {
    final SmsBlockManager manager;
    final SmsMessage2 sms;
    final Activity activity;

    ImportDialogListener(SmsBlockManager manager, SmsMessage2 sms, Activity activity) {
        this.manager = manager;
        this.sms = sms;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("PhoneBlockSmsManager", "import " + sms.address + " selected " + which);
        // Any index other than 0 or 1 only logs the selection.
        switch (which) {
            case 0:
                // restore to the system sms store
                DialogUtils.showTipDialogById(activity, 0, R.string.dialog_enter,
                        R.string.sms_recover_tip, new ImportConfirmListener(this));
                break;
            case 1:
                // add to contacts
                manager.addToContacts(activity, sms);
                break;
        }
    }
}
