/*
 * Collects the safe phone number as one step of a setup wizard. The stored number is loaded into
 * the field on each resume and saved on forward only when the trimmed text is non-empty. The
 * getFrom() value decides where the screen goes next: "PhoneExamMainActivity" returns a result to
 * the caller and closes, and anything else opens the previous or next wizard step with a slide
 * animation.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.ikingsoftjp.onlytablet.R;

public class BurglarOpenSet3Activity extends BaseBurglarActivity {
	private EditText safePhoneEdit;

	/**
	 * Trims the field text, so an entry of only spaces counts as empty. It then clears and focuses
	 * the field and shows a toast before returning false.
	 */
	private Boolean isSafePhoneValid() {
		String phone = safePhoneEdit.getText().toString().trim();

		Boolean result = false;
		if (TextUtils.isEmpty(phone)) {
			showToast(R.string.safephone_empty);
			safePhoneEdit.setText("");
			safePhoneEdit.requestFocus();
		} else {
			result = true;
		}

		return result;
	}

	@Override
	protected void onBack() {
		super.onBack();
		if (getFrom().equals("PhoneExamMainActivity")) {
			setResult(RESULT_CANCELED, getIntent());
		} else {
			Intent it = new Intent(BurglarOpenSet3Activity.this,
					BurglarOpenSet2Activity.class);
			startActivity(it);
			finish();
			this.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		
		}
		// Closes the screen in both branches; in the caller branch this delivers the
		// RESULT_CANCELED set above.
		finish();
	}

	@Override
	protected void onForward() {
		super.onForward();
		if (isSafePhoneValid()) {
			// Saves the trimmed text, the same value that isSafePhoneValid found non-empty.
			BurglarPrefs.setSafePhoneNumber(getBaseContext(), safePhoneEdit
					.getText().toString().trim());
			if (getFrom().equals("PhoneExamMainActivity")) {
				setResult(RESULT_OK, getIntent());
				finish();
			} else {
				Intent it = new Intent(BurglarOpenSet3Activity.this,
						BurglarOpenSet4Activity.class);
				startActivity(it);
				finish();
				this.overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_set);
		inflateContent(R.layout.activity_burglar_open_setting3);
		setupHeader();
		super.onCreate(savedInstanceState);
		safePhoneEdit = (EditText) findViewById(R.id.safe_phone);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the stored number on every resume, so an unsaved edit is replaced when the
		// screen returns to the foreground.
		safePhoneEdit.setText(BurglarPrefs.getSafePhoneNumber(this));
	}
}
