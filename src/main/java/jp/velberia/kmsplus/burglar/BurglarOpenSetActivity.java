/*
 * Single-screen setup for burglar protection. It collects a burglar password, a safe phone number
 * and, on edition 104, an unlock password, checks them in that order and saves each one as it
 * passes. Edition 104 then texts a four-digit code to the safe phone and opens a dialog, and
 * entering that code enables the feature; other editions enable it as soon as the burglar password
 * and phone pass. A single Toast instance is shared by every check, so each new message replaces
 * the last one.
 */
package jp.velberia.kmsplus.burglar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.security.SecureRandom;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.PhoneSafeService;

public class BurglarOpenSetActivity extends BaseActivity {
	/**
	 * Created on the first failed check, reused by every validator, and cancelled in onPause.
	 */
	Toast toast;

	public BurglarOpenSetActivity() {
		new BurglarOpenSetHelper(this);
		toast = null;
	}

	// Builds a numeric code of the given length from the digits 1-9
	private String generateCode(int count) {

		// Nine digits with no zero, so nextInt(9) picks an index from 0 to 8 and every character
		// of the code is 1 to 9.
		char verifyCode[] = { '1', '2', '3', '4', '5', '6', '7', '8', '9' };

		StringBuffer result = new StringBuffer();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < count; i++) {
			// With count 4 this draws four times, giving a code like "7315"; with count 0 it
			// returns an empty string.
			result.append(verifyCode[random.nextInt(9)]);
		}
		return result.toString();
	}

	/**
	 * Trims both fields, then checks the password length, the confirm length and equality in that
	 * order; the first failure shows its message and returns false. The password is saved only
	 * when all three pass, so a false result leaves the stored value unchanged.
	 */
	private Boolean checkBurglarPassword() {
		EditText passwordEdit = (EditText) findViewById(R.id.burglar_password);
		EditText confirmPasswordEdit = (EditText) findViewById(R.id.confirm_burglar_password);

		String password = passwordEdit.getText().toString().trim();
		String confirmpass = confirmPasswordEdit.getText().toString().trim();

		// Length is counted after trimming, so " 12345 " has five characters and fails the minimum
		// of six.
		if (password.length() < 6) {
			if (toast == null) {
				toast = Toast.makeText(getBaseContext(), "",
						Toast.LENGTH_SHORT);
			}
			toast.setText(getString(R.string.password_tip));
			toast.show();
			passwordEdit.requestFocus();
			return false;
		}

		if (confirmpass.length() < 6) {
			if (toast == null) {
				toast = Toast.makeText(getBaseContext(), "",
						Toast.LENGTH_SHORT);
			}
			toast.setText(getString(R.string.password_tip));
			toast.show();
			confirmPasswordEdit.requestFocus();
			return false;
		}

		// A mismatch moves no focus, unlike the two length failures.
		if (!password.equals(confirmpass)) {
			if (toast == null) {
				toast = Toast.makeText(getBaseContext(), "",
						Toast.LENGTH_SHORT);
			}
			toast.setText(getString(R.string.password_inconsistent));
			toast.show();
			return false;
		}

		BurglarPrefs.setBurglarPassword(getBaseContext(), password);

		return true;
	}

	/**
	 * Text of only spaces counts as empty. A non-empty number is saved at once, before any code is
	 * verified.
	 */
	private Boolean checkSafePhone() {
		EditText phoneEdit = (EditText) findViewById(R.id.safe_phone);
		String phone = phoneEdit.getText().toString().trim();

		if (TextUtils.isEmpty(phone)) {
			showToast(R.string.safephone_empty);
			phoneEdit.setText("");
			phoneEdit.requestFocus();
			return false;
		} else {
			BurglarPrefs.setSafePhoneNumber(getBaseContext(), phone);
			return true;
		}
	}

	/**
	 * Applies the same three checks as checkBurglarPassword, plus one more: the unlock password
	 * must differ from the burglar password.
	 */
	private Boolean checkUnlockPassword() {
		EditText passwordEdit = (EditText) findViewById(R.id.unlock_password);
		EditText confirmPasswordEdit = (EditText) findViewById(R.id.confirm_unlock_password);

		String password = passwordEdit.getText().toString().trim();
		String confirmpass = confirmPasswordEdit.getText().toString().trim();

		if (password.length() < 6) {
			if (toast == null) {
				toast = Toast.makeText(getBaseContext(), "",
						Toast.LENGTH_SHORT);
			}
			toast.setText(getString(R.string.password_tip));
			toast.show();
			passwordEdit.requestFocus();
			return false;
		}

		if (confirmpass.length() < 6) {
			if (toast == null) {
				toast = Toast.makeText(getBaseContext(), "",
						Toast.LENGTH_SHORT);
			}
			toast.setText(getString(R.string.password_tip));
			toast.show();
			confirmPasswordEdit.requestFocus();
			return false;
		}

		if (!password.equals(confirmpass)) {
			if (toast == null) {
				toast = Toast.makeText(getBaseContext(), "",
						Toast.LENGTH_SHORT);
			}
			toast.setText(getString(R.string.password_inconsistent));
			toast.show();
			return false;
		}
		// Reuses the local variable for the burglar password field, so entering "abc123" for both
		// passwords is rejected with burgle_pwd_tip.
		passwordEdit=(EditText) findViewById(R.id.burglar_password);
		if (password.equals(passwordEdit.getText().toString().trim())) {
			if (toast == null) {
				toast = Toast.makeText(getBaseContext(), "",
						Toast.LENGTH_SHORT);
			}
			toast.setText(getString(R.string.burgle_pwd_tip));
			toast.show();
			return false;
		}

		// Saved only after all four checks pass.
		BurglarPrefs.setUnlockPassword(getBaseContext(), password);

		return true;
	}

	private void setupButton() {
		Button button = (Button) findViewById(R.id.open_burglar_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppConfig.isEdition104()) {
					// The && chain stops at the first failed check. Each check saves its own value
					// on success, so earlier fields may already be stored when a later one fails.
					if (checkBurglarPassword() && checkUnlockPassword()
							&& checkSafePhone()) {
						// The code lives only in this call and in the dialog's listener, so
						// pressing the button again sends a new SMS with a new code.
						String verifyCode = generateCode(4);
						jp.velberia.kmsplus.anti.AppUtils.sendSms(
								getApplicationContext(), BurglarPrefs
										.getSafePhoneNumber(getApplicationContext()),
								String.format(
										getString(R.string.burgel_verify_code),
										verifyCode), "");
						showVerifyDialog(verifyCode);
					}
				} else {
					// The unlock password is neither checked nor saved on these editions.
					if (checkBurglarPassword() && checkSafePhone()) {
						enableBurglar();
					}
				}
			}
		});
	}
	/**
	 * Fills the phone and burglar password fields from preferences and makes the confirm field
	 * non-focusable by touch. A stored password therefore shows as already confirmed until the
	 * user edits it.
	 */
	private void initBurglarFields(){
		EditText passwordEdit = (EditText) findViewById(R.id.burglar_password);
		EditText confirmPasswordEdit = (EditText) findViewById(R.id.confirm_burglar_password);
		
		String safePhone=BurglarPrefs.getSafePhoneNumber(getBaseContext());
		String password=BurglarPrefs.getBurglarPassword(getBaseContext());
		
		((EditText)findViewById(R.id.safe_phone)).setText(safePhone);
		passwordEdit.setText(password);
		confirmPasswordEdit.setText(password);
		confirmPasswordEdit.setFocusableInTouchMode(false);
		// Any edit to the password field clears the confirm field and makes it touchable again.
		// All three callbacks do the same, so a single keystroke clears it several times.
		passwordEdit.addTextChangedListener(new TextWatcher(){
		
			EditText confirmEdit = (EditText) findViewById(R.id.confirm_burglar_password);
			

			public void afterTextChanged(Editable s) {		
					confirmEdit.setFocusableInTouchMode(true);
					confirmEdit.setText("");
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
					confirmEdit.setFocusableInTouchMode(true);
					confirmEdit.setText("");	
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
					confirmEdit.setFocusableInTouchMode(true);
					confirmEdit.setText("");	
			}
		
			});

	}

	/**
	 * Called only on edition 104; it makes the unlock rows visible and wires them the same way as
	 * initBurglarFields.
	 */
	private void initUnlockFields() {
		findViewById(R.id.ll_unlock).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_unlock_confirm).setVisibility(View.VISIBLE);
		EditText passwordEdit = (EditText) findViewById(R.id.unlock_password);
		EditText confirmPasswordEdit = (EditText) findViewById(R.id.confirm_unlock_password);
		String password=BurglarPrefs.getUnlockPassword(getBaseContext());
		passwordEdit.setText(password);
		confirmPasswordEdit.setText(password);
		confirmPasswordEdit.setFocusableInTouchMode(false);
		passwordEdit.addTextChangedListener(new TextWatcher(){
			
			EditText confirmEdit = (EditText) findViewById(R.id.confirm_unlock_password);
			

			public void afterTextChanged(Editable s) {		
				confirmEdit.setFocusableInTouchMode(true);
				confirmEdit.setText("");
			
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				confirmEdit.setFocusableInTouchMode(true);
				confirmEdit.setText("");	
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				confirmEdit.setFocusableInTouchMode(true);
				confirmEdit.setText("");	
			}
			
			});
	}

	/**
	 * Starts the service, sets the opened flag, records SIM info, turns on both SIM-change options
	 * and closes this activity.
	 */
	private void enableBurglar() {
		startService(new Intent(getBaseContext(), PhoneSafeService.class));

		BurglarPrefs.setOpened(getBaseContext(), true);
		SimCardUtils.updateSimInfo(getBaseContext());
		BurglarPrefs.setSimChangeLockScreen(getBaseContext(), true);
		BurglarPrefs.setSimChangeSmsNotification(getBaseContext(), true);
		finish();
	}

	private void showVerifyDialog(final String code) {
		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = layoutInflater.inflate(
				R.layout.layout_burgle_verify_code, null);

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(dialogView);
		// Touches outside the dialog do not dismiss it.
		dialog.setCanceledOnTouchOutside(false);

		final Button positive_button = (Button) dialogView
				.findViewById(R.id.positive_button);
		positive_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText verifyCodeEdit = (EditText) dialogView
						.findViewById(R.id.et_verify_code);
				// The trimmed entry must equal the code exactly. A wrong entry keeps the dialog
				// open with an error toast, so the user can retry against the same code.
				if (verifyCodeEdit.getText().toString().trim()
						.equals(code)) {
					enableBurglar();
					dialog.dismiss();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.burgel_verify_code_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		final Button negative_button = (Button) dialogView
				.findViewById(R.id.negative_button);
		negative_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling keeps the values the checks already saved, but the feature is not
				// enabled.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_set);
		inflateContent(R.layout.activity_burglar_open_setting);
		super.onCreate(savedInstanceState);
		
		initBurglarFields();
		if (AppConfig.isEdition104()) {
			initUnlockFields();
		}
		setupButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// toast stays null until a check fails.
		if(toast != null){
			toast.cancel();
		}
	}
	
	

}
