/*
 * Sets or changes the unlock password and turns burglar protection on in a single step, with no
 * phone-number or SMS check. When a password is already stored, the old-password row is shown and
 * its entry must match; when none is stored, the row is hidden and the old entry is ignored. On
 * success the screen saves the trimmed new password, enables the feature and both SIM-change
 * options, records SIM info, registers the burglar alarm and closes.
 */
package jp.velberia.kmsplus.burglar;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;

public class BurglarOpenSet5Activity extends BaseBurglarActivity {
	private TextView oldPasswordLabel;
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;

	@Override
	public void OnClickEvent(View v) {
		if (v.getId() == R.id.open_burglar_button) {
			String currentPassword = BurglarPrefs
					.getUnlockPassword(getBaseContext());

			// An empty stored password skips the old-password check. Otherwise the old entry is
			// compared untrimmed, so a stray trailing space fails the match.
			if (currentPassword.equals("")
					|| currentPassword.equals(oldPasswordEdit.getText()
							.toString())) {
				// validatePasswords is inherited; when it returns false, nothing is saved and the
				// screen stays open.
				if (validatePasswords(newPasswordEdit, confirmPasswordEdit)) {
					BurglarPrefs.setUnlockPassword(this, newPasswordEdit
							.getText().toString().trim());

					BurglarPrefs.setOpened(getBaseContext(), true);
					BurglarPrefs.setSimChangeLockScreen(getBaseContext(), true);
					BurglarPrefs.setSimChangeSmsNotification(getBaseContext(),
							true);

					SimCardUtils.updateSimInfo(getBaseContext());
					AppUtils.registerBurglarAlarm(getBaseContext());

					finish();
				}
			} else {
				Toast.makeText(getBaseContext(),
						R.string.burglar_compare_password, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	protected void onBack() {
		super.onBack();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_set);
		inflateContent(R.layout.activity_burglar_open_setting5);
		setupHeader();
		super.onCreate(savedInstanceState);
		
		oldPasswordLabel = (TextView) findViewById(R.id.old_unlock_password_text);
		oldPasswordEdit = ((EditText) findViewById(R.id.old_unlock_password));
		newPasswordEdit = ((EditText) findViewById(R.id.unlock_password));
		confirmPasswordEdit = ((EditText) findViewById(R.id.confirm_unlock_password));

		// Hides the old-password label and field together when no unlock password is stored,
		// matching the skip in OnClickEvent.
		int visibility = BurglarPrefs.getUnlockPassword(getBaseContext())
				.equals("") ? View.GONE
				: View.VISIBLE;
		oldPasswordLabel.setVisibility(visibility);
		oldPasswordEdit.setVisibility(visibility);
		syncPasswordFields(newPasswordEdit, confirmPasswordEdit, "");
	}
}
