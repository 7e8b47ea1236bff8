/*
 * Runs the privacy password screen in one of three modes, chosen in onCreate from the "show_type"
 * extra: first-time setup, unlock, or reset. The real password is kept in PrivacySettings under
 * "password" as a hex MD5 digest. verifyPassword hashes the typed text and compares it to that
 * digest; when the fake space switch is on, it also accepts the fake password as plain text. On
 * success the screen opens PrivacyMainActivity with a "show_mode" extra, 0 for the real space and
 * 1 for the fake one, or opens AppLockActivity on some editions. onCreate must bind every view
 * before a mode is set up, because the mode setup methods attach listeners to those views and
 * change their visibility.
 */
package jp.velberia.kmsplus.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.appLock.AppLockActivity;

public class CheckPwdActivity extends BaseActivity {

	private EditText passwordInput = null;
	private EditText confirmInput = null;
	private EditText prevPasswordInput = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private TextView hintView = null;
	private String logTag = "CheckPwdActivity";

	/**
	 * Checks the real password first and the fake one second. The fake one is compared to the
	 * stored text directly, because SettingsActivity saves it unhashed. The hint is cleared on a
	 * real match and set to the "incorrect" message on -1. A fake match (1) leaves the hint as it
	 * was.
	 */
	private int verifyPassword(String inPwd) {
		// return: -1 incorrect, 0 correct, 1 right fake password

		PrivacySettings privacySettings = new PrivacySettings(this);
		String currentPassword = privacySettings.getString(
				"password", null);
		boolean fakeActive = privacySettings.getBoolean(
				"fake_space_switch", false);
		String fakePassword = privacySettings.getString(
				"fake_space_password", "");
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException neve) {
			neve.printStackTrace();
		}
		messageDigest.update(inPwd.getBytes());
		if (currentPassword.equals(HexUtils.toHex(messageDigest.digest()))) {
			showHint(null);
			return 0;
		} else if (fakeActive
				&& inPwd.equals(fakePassword)) {
			// 启用了伪装密码，且输入的密码等于伪装密码
			return 1;
		} else {
			showHint(getString(R.string.strPrivacyPwdIncorrect));
		}
		return -1;

	}

	/**
	 * Trims both fields, so "abc " and "abc" count as a match. The checks run in order: empty,
	 * then alphanumeric, then confirmation. The first one that fails sets the message, so an empty
	 * password with confirmation "x" reports "empty", not "mismatch". On success the new digest
	 * overwrites any stored password.
	 */
	private boolean savePassword() {
		// 设置密码时保存密码，成功返回true
		PrivacySettings privacySettings = new PrivacySettings(this);
		// -1 means no validation error; any other value is the string resource shown as the hint.
		int prompt = -1;
		String password = passwordInput.getText().toString().trim();
		String passwordConfirm = confirmInput.getText().toString().trim();
		if (password.equals("")) {
			prompt = R.string.strPrivacyPwdCannotBeEmpty;
		} else if (!AppUtils.isAlphanumeric(password)) {
			prompt = R.string.strPrivacyPwdAlphanumeric;
		} else if (!password.equals(passwordConfirm)) {
			prompt = R.string.strPrivacyPwdConfirmIncorrect;
		}
		if (prompt == -1) {
			MessageDigest messageDigest = null;
			try {
				messageDigest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException neve) {
				neve.printStackTrace();
			}
			messageDigest.update(password.getBytes());
			privacySettings.putString("password",
					HexUtils.toHex(messageDigest.digest()));

			return true;
		}
		showHint(getString(prompt));
		return false;
	}

	/**
	 * A stored password puts the screen in unlock mode: the confirm field is hidden and the input
	 * is verified. With no password stored, the screen is in setup mode: the input and its
	 * confirmation are saved.
	 */
	private void setupPrimaryButton() {
		String savedPassword = new PrivacySettings(this).getString(
                "password", null);
		if (savedPassword != null) {
			confirmInput.setVisibility(View.GONE);
			passwordInput.setHint(getString(R.string.strPrivacyInputPassword));
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(CheckPwdActivity.this,
							PrivacyMainActivity.class);
					String password = passwordInput.getText().toString().trim();
					// Empty input only shows the prompt and never reaches verifyPassword, so no
					// "incorrect" hint appears.
					if (TextUtils.isEmpty(password)) {
						showHint(getString(R.string.strPrivacyInputPassword));
						return;
					}
					int result = verifyPassword(password);
					// A result of -1 does nothing here; verifyPassword has already shown the
					// "incorrect" hint.
					switch (result) {
					case 0:
						intent.putExtra("show_mode", 0);
						// After a real login this screen is left under PrivacyMainActivity. The
						// fake-login case below finishes it instead.
						startActivity(intent);
						break;
					case 1:
						intent.putExtra("show_mode", 1);
						startActivity(intent);
						finish();
						break;
					}
				}
			});
		} else {
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (savePassword()) {
						Intent intent;
						// On editions 107, 103 and 310, the first password setup leads to
						// AppLockActivity instead of the privacy space.
						if (AppConfig.isEdition107() || AppConfig.isEdition103() || AppConfig.isEdition310()) {
							Log.d(logTag, "password setting finished");
							intent = new Intent(CheckPwdActivity.this,
									AppLockActivity.class);

						} else {
							intent = new Intent(CheckPwdActivity.this,
									PrivacyMainActivity.class);
						}
						startActivity(intent);
						CheckPwdActivity.this.finish();
					}
				}
			});
		}
	}

	/**
	 * Shows the previous-password field. Only a result of 0 from verifyPassword lets the new
	 * password be saved. The fake password (1) returns without any hint, because verifyPassword
	 * sets none for it. The confirm field stays visible here, since setupPrimaryButton is not
	 * called in this mode.
	 */
	private void setupResetMode() {
		prevPasswordInput.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int result = verifyPassword(prevPasswordInput.getText()
						.toString().trim());
				if (result != 0) {
					return;
				}
				if (savePassword()) {
					showToast(R.string.strPrivacyResetPasswordSuccess);
					// Only editions 107 and 103 go on to AppLockActivity after a reset; edition
					// 310 is not part of this check, unlike in setup mode.
					if(AppConfig.isEdition107() || AppConfig.isEdition103()) {
						Intent intent = new Intent(CheckPwdActivity.this,
								AppLockActivity.class);

						startActivity(intent);
					}
					finish();
				}
			}
		});
	}

	public void showHint(String hint) {
		// INVISIBLE rather than GONE keeps the hint's space in the layout, so the fields do not
		// move when the hint appears or goes away.
		if (hint != null) {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(hint);
		} else {
			hintView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(AppConfig.isEdition107() || AppConfig.isEdition103() || AppConfig.isEdition310() ?
                R.string.app_lock_title :  R.string.title_secret_protect);
		inflateContent(R.layout.activity_privacy_set_privacy_pwd);
		super.onCreate(savedInstanceState);
		passwordInput = (EditText) findViewById(R.id.idPrivacyPwd);
		confirmInput = (EditText) findViewById(R.id.idPrivacyConfirmPwd);
		prevPasswordInput = (EditText) findViewById(R.id.idPrivacyPrevPwd);
		okButton = (Button) findViewById(R.id.idPrivacyOkButton);
		cancelButton = (Button) findViewById(R.id.idPrivacyCancelButton);
		hintView = (TextView) findViewById(R.id.idPrivacyHint);
		Intent intent = getIntent();
		// A missing extra means mode 0. Any value other than 0 or 1 leaves okButton with no
		// listener.
		int showType = intent.getIntExtra("show_type", 0);
		switch (showType) {
		case 0:
			setupPrimaryButton();
			break;
		case 1:
			setupResetMode();
			break;
		}
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckPwdActivity.this.finish();
			}
		});
		AppUtils.hideOnTextChange(passwordInput, hintView);
		AppUtils.hideOnTextChange(confirmInput, hintView);
		AppUtils.hideOnTextChange(prevPasswordInput, hintView);
		AppUtils.restrictToAlphanumeric(passwordInput);
		AppUtils.restrictToAlphanumeric(confirmInput);
		AppUtils.restrictToAlphanumeric(prevPasswordInput);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the main password field is cleared on pause; the confirm and previous-password
		// fields keep their text.
		if (passwordInput != null) {
			passwordInput.setText("");
		}
	}
}
