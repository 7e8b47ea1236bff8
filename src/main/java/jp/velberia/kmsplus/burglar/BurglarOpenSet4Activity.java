/*
 * Confirms the safe phone number by texting a random four-digit code to it when the screen is
 * created, and enables burglar protection only when the user types that code back. Enabling starts
 * PhoneSafeService, marks the feature opened, records the current SIM info and turns on both
 * SIM-change options. As in the other steps, a getFrom() value of "PhoneExamMainActivity" means a
 * result goes back to the caller; otherwise navigation opens the previous step or
 * BurglarMainActivity.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.PhoneSafeService;

public class BurglarOpenSet4Activity extends BaseBurglarActivity {
	/**
	 * Held only in memory; a new code is generated and texted each time onCreate runs.
	 */
	private String verifyCode;

	private void openBurglar() {
		startService(new Intent(getBaseContext(), PhoneSafeService.class));

		BurglarPrefs.setOpened(getBaseContext(), true);
		SimCardUtils.updateSimInfo(getBaseContext());
		BurglarPrefs.setSimChangeLockScreen(getBaseContext(), true);
		BurglarPrefs.setSimChangeSmsNotification(getBaseContext(), true);

		if (getFrom().equals("PhoneExamMainActivity")) {
			setResult(RESULT_OK, getIntent());

		} else {
			Intent it = new Intent();
			it.setClass(BurglarOpenSet4Activity.this, BurglarMainActivity.class);
			startActivity(it);

		}
		finish();
	}

	@Override
	public void OnClickEvent(View v) {
		if (v.getId() == R.id.open_burglar_button) {
			EditText verifyCodeEdit = (EditText) findViewById(R.id.et_verify_code);
			// The trimmed input must equal the code exactly: for a code "4821", the input " 4821 "
			// matches but "482" does not.
			if (verifyCodeEdit.getText().toString().trim()
					.equals(verifyCode)) {
				openBurglar();
			} else {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.burgel_verify_code_error),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	protected void onBack() {
		super.onBack();
		if (getFrom().equals("PhoneExamMainActivity")) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else {
			Intent it = new Intent(BurglarOpenSet4Activity.this,
					BurglarOpenSet3Activity.class);
			startActivity(it);
			finish();
			this.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	@Override
	protected void onForward() {
		super.onForward();
		// Forward enables nothing here; it only closes, reporting RESULT_CANCELED to a caller, so
		// the feature is turned on only through the button.
		if (getFrom().equals("PhoneExamMainActivity")) {
			setResult(RESULT_CANCELED, getIntent());
		}

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_set);
		inflateContent(R.layout.activity_burglar_open_setting4);
		setupHeader();
		super.onCreate(savedInstanceState);
		verifyCode = AppUtils.randomDigits(4);
		// Sends the code, formatted into the burgel_verify_code string, to the safe number saved
		// by the previous step.
		jp.velberia.kmsplus.anti.AppUtils.sendSms(getApplicationContext(),
				BurglarPrefs.getSafePhoneNumber(getApplicationContext()), String.format(
						getString(R.string.burgel_verify_code), verifyCode), "");
	}

}
