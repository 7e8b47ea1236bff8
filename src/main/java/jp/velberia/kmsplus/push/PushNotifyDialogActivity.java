/*
 * Shows a push notification as a dialog. startDialog packs type, title, destination and content
 * into extras and starts this activity in a new task. onCreate reads them back and shows a
 * PushParser.PushDialogAction with localized open and close labels.
 */
package jp.velberia.kmsplus.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ikingsoftjp.onlytablet.R;

public class PushNotifyDialogActivity extends Activity {
	
	public static final void startDialog(Context context, int type, String title, String action, String content) {
		Intent i = new Intent();
		// FLAG_ACTIVITY_NEW_TASK lets callers start the dialog from a non-activity context, such
		// as PushParser.handlePush running from a service.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setClass(context, PushNotifyDialogActivity.class);
		
		i.putExtra("title", title);
		i.putExtra("content", content);
		// The destination is stored under "action"; onCreate reads it back under the same key and
		// passes it as the dialog's action.
		i.putExtra("action", action);
		i.putExtra("type", type);
		context.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (null == intent) {
			finish();
		}
		
		int type = intent.getIntExtra("type", 0);
		String destination = intent.getStringExtra("action");
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		// Button labels come from this activity's resources, unlike
		// ShowNotifyDialogWhenNotifyClicked, which takes them from intent extras.
		PushParser.PushDialogAction action = 
				new PushParser.PushDialogAction(type, destination, title, content, 
						getString(R.string.dialog_open_button), 
						getString(R.string.dialog_close_button));
		action.show(this);
	}
}
