package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Shows the message the portal sent with a lock command to whoever holds the phone.
 */
public class ServerMessageNotifier {
	private Context context;

	public ServerMessageNotifier(Context context) {
		this.context = context;
	}

	public void showMessage(String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
