/*
 * On confirmation, copies the held message into the system SMS store and then deletes it from
 * block.db, moving it out of the block list.
 */
package jp.velberia.kmsplus.block;

import android.view.View;

class ImportConfirmListener implements View.OnClickListener {
    final ImportDialogListener dialogListener;

    ImportConfirmListener(ImportDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View v) {
        dialogListener.manager.restoreSms(dialogListener.sms);
        dialogListener.manager.deleteSms(dialogListener.sms.id);
    }
}
