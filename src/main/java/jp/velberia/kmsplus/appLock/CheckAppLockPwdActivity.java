/*
 * Lets the user set the app lock password in one of two modes, chosen by the "show_type" extra.
 * Mode 1 asks for the current password before accepting a new one; mode 2 sets a new one without
 * the old one and then opens AppLockPwdActivity. In both modes savePassword validates the two
 * new-password fields and stores the hex MD5 digest under "password" in PrivacySettings, and
 * verifyPassword hashes typed text the same way to compare against it. showType is read once in
 * onCreate and later decides both which OK listener is installed and what back and cancel do.
 */
package jp.velberia.kmsplus.appLock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.privacy.PrivacySettings;

public class CheckAppLockPwdActivity extends BaseActivity {

    private EditText passwordInput = null;
    private EditText confirmPasswordInput = null;
	private EditText previousPasswordInput=null;
	private Button okButton = null;
    private Button cancelButton = null;
    private TextView hintText = null;
	private TextView titleText=null;
	private TextView descriptionText=null;
	private static final String TAG="CheckAppLockPwd";
	/**
	 * Read from the "show_type" extra. Values other than 1 or 2 set up neither mode, and
	 * handleBackAction then has no matching case and does nothing.
	 */
	int showType =0;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
        inflateContent(R.layout.activity_app_lock_set_pwd);
        setTitleRes(R.string.app_lock_title);
        super.onCreate(savedInstanceState);
        passwordInput = (EditText) findViewById(R.id.idAppLockPwd);
        confirmPasswordInput = (EditText) findViewById(R.id.idAppLockConfirmPwd);
		previousPasswordInput = (EditText) findViewById(R.id.idAppLockPrevPwd);
        okButton = (Button) findViewById(R.id.idAppLockSetPwdOkButton);
        cancelButton = (Button) findViewById(R.id.idAppLockCancelButton);
        hintText = (TextView) findViewById(R.id.idAppLockHint);
		titleText = (TextView) findViewById(R.id.idSetPaswordTitle);
		descriptionText = (TextView) findViewById(R.id.idSetPaswordDesccription);
		//数据传递
		Intent intent = getIntent();
		showType = intent.getIntExtra("show_type", 0) ;
		if(showType == 1) {
			setupResetMode();
		}
		else if(showType ==2 ){
			setupVerifiedMode();
		}


		findViewById(R.id.activity_base_header).findViewById(R.id.layout_header_backbutton_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				handleBackAction();

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				handleBackAction();
            }
        });
		AppUtils.restrictToAlphanumeric(passwordInput);
		AppUtils.restrictToAlphanumeric(confirmPasswordInput);
		AppUtils.restrictToAlphanumeric(previousPasswordInput);
	}

	//设置密码的响应事件
	private void setupResetMode(){
		previousPasswordInput.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		descriptionText.setVisibility(View.GONE);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a result of 0 (the old password hash matches) lets the new one be saved.
				// The fake-space result 1 does nothing here and shows no hint.
				if (verifyPassword(previousPasswordInput.getText().toString().trim()) == 0) {
					if (savePassword()) {
						showToast(R.string.strPrivacyResetPasswordSuccess);
						// Leaves the screen the way back does: for mode 1 that means
						// SettingActivity and then finish().
						handleBackAction();
					}
				}
			}
		});
	}

	private void setupVerifiedMode(){
		previousPasswordInput.setVisibility(View.GONE);
		titleText.setVisibility(View.VISIBLE);
		descriptionText.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (savePassword()) {
					// Hides the soft keyboard of this window before switching to
					// AppLockPwdActivity, and finish() keeps this screen off the back stack.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(confirmPasswordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					Intent intent = new Intent(CheckAppLockPwdActivity.this, AppLockPwdActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}

    /**
     * A null hint hides the label with INVISIBLE, so it keeps its space and the layout does not
     * shift.
     */
    public void showHint(String hint) {
        if (hint != null) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(hint);
        } else {
            hintText.setVisibility(View.INVISIBLE);
        }
    }

	//设置密码
    protected boolean savePassword() {
        final PrivacySettings settings = new PrivacySettings(CheckAppLockPwdActivity.this);
        String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        int msgId;
        if (password.equals("")) {
            msgId = R.string.app_lock_input_pwd;
        }else if (!AppUtils.isValidLength(passwordInput.getText().toString().trim())){
			msgId =  R.string.applock_password_check_format;
		}else if (!AppUtils.isAlphanumeric(password)) {
            msgId = R.string.strPrivacyPwdAlphanumeric;
        }
        else if (password.equals(confirmPassword)) {
			MessageDigest md5 = null;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// The digest is over the default-charset bytes of the trimmed password, hashed the
			// same way as in verifyPassword and SecurityQuestionResetPwdActivity, so their stored
			// values compare equal.
			md5.update(password.getBytes());
			String pwd = HexUtils.toHex(md5.digest());
			settings.putString("password", pwd);
			return true;
        } else {
            msgId = R.string.strPrivacyPwdConfirmIncorrect;
        }
        showHint(getString(msgId));
        return false;
    }

	/**
	 * Returns 0 when the MD5 hex of the input equals the stored "password". Returns 1 when the
	 * fake-space switch is on and the input equals "fake_space_password" as typed, not hashed.
	 * Otherwise returns -1. Only 0 clears the hint, only -1 shows the incorrect-password hint, and
	 * 1 leaves the hint unchanged. A stored "password" is required, since it is read with a null
	 * default and then dereferenced.
	 */
	private int verifyPassword(String password) {
		PrivacySettings settings = new PrivacySettings(CheckAppLockPwdActivity.this);
		String pwd = settings.getString("password",null);
		boolean useFakeSpaceSwitch = settings.getBoolean("fake_space_switch", false);
		String fakePassword = settings.getString("fake_space_password", "");
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md5.update(password.getBytes());
		if (pwd.equals(HexUtils.toHex(md5.digest()))) {
			showHint(null);
			return 0;
		} else if (useFakeSpaceSwitch && password
				.equals(fakePassword)) {
			return 1;
		} else {
			showHint(getString(R.string.strPrivacyPwdIncorrect));
			return -1;
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		handleBackAction();
	}

	private void handleBackAction(){
		// Case 1 has no break, so after launching SettingActivity with clear-top it also reaches
		// finish(); case 2 only finishes.
		switch (showType) {
			case 1:
				AppUtils.launchActivityClearTop(CheckAppLockPwdActivity.this, SettingActivity.class);
			case 2:
				finish();
				break;
		}

	}
}
