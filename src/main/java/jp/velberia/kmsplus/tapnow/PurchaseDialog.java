/*
 * Shows a purchase confirmation dialog with the dialog theme and purchase layout. Its OK and
 * cancel buttons call listeners that the caller supplies, and neither button dismisses the dialog
 * itself, so each listener decides what happens next.
 */
package jp.velberia.kmsplus.tapnow;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ikingsoftjp.onlytablet.R;

public class PurchaseDialog extends Dialog {

	public PurchaseDialog(Context context, View.OnClickListener onOkClick, View.OnClickListener onCancelClick) {
		super(context, R.style.Theme_dialog);
		setContentView(R.layout.dialog_oem4_buy);
		bindButtons(onOkClick,onCancelClick);
	}

	
	private void bindButtons(View.OnClickListener onOkClick, View.OnClickListener onCancelClick){
		Button btClose = (Button) findViewById(R.id.dialog_oem4_buy_btn_ok);
		btClose.setOnClickListener(onOkClick);
		
		Button btCancel=(Button)findViewById(R.id.dialog_oem4_buy_btn_cancel);
		btCancel.setOnClickListener(onCancelClick);
		
		// Taps outside the dialog do not dismiss it.
		setCanceledOnTouchOutside(false);
	}

}
