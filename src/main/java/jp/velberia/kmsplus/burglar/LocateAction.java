/*
 * Navigator whose launch opens the location screen from the stored context, using a plain intent
 * with no extras or flags.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

class LocateAction implements Navigator {
	private Context context;
	
	public LocateAction(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void launch() {
		Intent intent = new Intent(context, BurglarLocationActivity.class);
		context.startActivity(intent);
	}
}
