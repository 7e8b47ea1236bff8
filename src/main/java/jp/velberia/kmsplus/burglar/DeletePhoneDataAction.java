/*
 * Navigator whose launch opens the delete-phone-data screen from the stored context, using a plain
 * intent with no extras or flags.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

class DeletePhoneDataAction implements Navigator {
	private Context context;
	
	public DeletePhoneDataAction(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void launch() {
		Intent intent = new Intent(context, BurglarDeletePhoneDataActivity.class);
		context.startActivity(intent);
	}
}
