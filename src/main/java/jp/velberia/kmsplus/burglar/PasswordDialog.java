/*
 * Modal prompt for the burglar password, built from a caller-supplied layout that must contain the
 * header, password field, enter and cancel views used here. Enter marks the dialog verified and
 * closes it when no password is stored or the trimmed input equals the stored one; otherwise it
 * shows an error toast. Cancel also closes the dialog, so callers register a dismiss callback and
 * read isVerified to tell the outcomes apart.
 */
package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

public class PasswordDialog {
	interface DismissCallback {
		void onDismissed(PasswordDialog dialog);
	}
	
	private boolean verified = false;
	private AlertDialog dialog;
	private Context context;
	private View dialogView;
	private Toast toast = null;
	
	public PasswordDialog(Activity activity, int layout) {
		// Toasts and preference reads use the base context; only the dialog builder receives the
		// activity.
		context = activity.getBaseContext();		
		dialogView = activity.getLayoutInflater().inflate(layout, null);
		((TextView) dialogView.findViewById(R.id.layout_enter_password_dialog_headertext)).setText(R.string.app_name);
		Button enter = (Button) dialogView.findViewById(R.id.layout_enter_password_dialog_enter);
		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String password = BurglarPrefs.getBurglarPassword(context);
				EditText passwordEdit = (EditText) dialogView.findViewById(R.id.layout_enter_password_dialog_passwordedit);
				String inputPassword = passwordEdit.getText().toString().trim();

				// The comparison is exact and case-sensitive, after trimming, so " 1234 " matches
				// a stored "1234".
				if (password.length() == 0 || password.equals(inputPassword)) {
                    verified = true;
					dialog.cancel();
				} else {
					// One toast is created lazily and reused for both error messages.
					if (null == toast) {
						toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
					}
					
					if (inputPassword.length() == 0) {
						toast.setText(R.string.input_password_empty);
						toast.show();
					} else if (!password.equals(inputPassword)) {
						toast.setText(R.string.password_invalid);
						toast.show();
						passwordEdit.setText("");
					}
				}
			}
		});

		Button cancel = (Button) dialogView.findViewById(R.id.layout_enter_password_dialog_cencer);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		dialog = builder.create();
		// Touching outside does nothing, but the back key can still cancel, leaving verified
		// false.
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * The callback fires on every dismissal, whether from enter, cancel or back.
	 */
	public void setDismissCallback(final DismissCallback callback) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				callback.onDismissed(PasswordDialog.this);
			}
		});
	}
	
	public boolean isVerified() {
		return verified;
	}

	public void show() {
		dialog.show();
	}
}
