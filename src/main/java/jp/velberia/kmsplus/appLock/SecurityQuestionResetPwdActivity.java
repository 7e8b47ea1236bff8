/*
 * Sets a new app lock password after the security question has been answered, without asking for
 * the old one. canSetPassword validates the two fields and reports problems with field errors and
 * toasts. Only when it returns true does the OK handler store the hex MD5 digest of the trimmed
 * new password under "password" in PrivacySettings, the same key and format
 * CheckAppLockPwdActivity checks, and then close.
 */
package jp.velberia.kmsplus.appLock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.privacy.PrivacySettings;

public class SecurityQuestionResetPwdActivity extends BaseActivity {
    EditText newPasswordInput;
    EditText confirmPasswordInput;
    Button okButton;
    Button cancelButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.app_lock_title);
        inflateContent(R.layout.activity_applock_securityquestion_reset_password);
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Validation runs in three stages and stops at the first that fails: both fields non-empty,
     * then both letters and digits only, then equal. Within a stage each failing field gets its
     * own error, so an empty new field and an empty confirm field are both marked before the
     * single toast.
     */
    private boolean canSetPassword(){
        int resId = 0;
        boolean canSetPwd = false;
        if (TextUtils.isEmpty(newPasswordInput.getText().toString().trim())) {
            resId = R.string.app_lock_input_pwd;
            newPasswordInput.setError(getString(resId));
        }
        if (TextUtils.isEmpty(confirmPasswordInput.getText().toString().trim())) {
            resId = R.string.app_lock_input_pwd;
            confirmPasswordInput.setError(getString(resId));
        }
        if (TextUtils.isEmpty(newPasswordInput.getText().toString().trim()) || TextUtils.isEmpty(confirmPasswordInput.getText().toString().trim())) {
            resId = R.string.app_lock_input_pwd;
            Toast.makeText(getBaseContext(), getString(resId), Toast.LENGTH_LONG).show();
            return canSetPwd;
        }

        if (!AppUtils.isAlphanumeric(newPasswordInput.getText().toString().trim())) {
            resId = R.string.strPrivacyPwdAlphanumeric;
            newPasswordInput.setError(getString(resId));
        }
        if (!AppUtils.isAlphanumeric(confirmPasswordInput.getText().toString().trim())) {
            resId = R.string.strPrivacyPwdAlphanumeric;
            confirmPasswordInput.setError(getString(resId));
        }
        // When this is reached, at least one of the two checks above has set resId to the
        // alphanumeric message, so the toast shows that text.
        if (!AppUtils.isAlphanumeric(newPasswordInput.getText().toString().trim()) || !AppUtils.isAlphanumeric(confirmPasswordInput.getText().toString().trim())) {
            Toast.makeText(getBaseContext(), getString(resId), Toast.LENGTH_LONG).show();
            return canSetPwd;
        }

        // Trimmed texts are compared, so trailing spaces in either field do not cause a mismatch.
        if (newPasswordInput.getText().toString().trim().equals(confirmPasswordInput.getText().toString().trim())) {
            canSetPwd = true;
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.strPrivacyPwdConfirmIncorrect), Toast.LENGTH_LONG).show();
            return canSetPwd;
        }
        return canSetPwd;
    }
    private void setupViews(){
        // Created once and captured by the OK listener, so every click writes through the same
        // settings object.
        final PrivacySettings settings = new PrivacySettings(SecurityQuestionResetPwdActivity.this);
        newPasswordInput = (EditText) findViewById(R.id.securityquestion_reset_newpassword);
        confirmPasswordInput = (EditText) findViewById(R.id.securityquestion_reset_confirmpassword);
        okButton = (Button) findViewById(R.id.securityQuestion_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (canSetPassword()) {
                    // md5加密
                    MessageDigest md5 = null;
                    try {
                        md5 = MessageDigest.getInstance("MD5");
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // Hashing the trimmed text's default-charset bytes matches how verifyPassword
                    // in CheckAppLockPwdActivity hashes, so the new password is accepted there.
                    md5.update(newPasswordInput.getText().toString().trim().getBytes());
                    byte[] pwd = md5.digest();
                    String pwdMD5 = HexUtils.toHex(pwd);
                    settings.putString("password", pwdMD5);
                    // Returns to whatever lies below; SecurityQuestionFoundPwdActivity already
                    // finished itself when it opened this screen.
                    finish();

                }
            }
        });
        cancelButton= (Button)findViewById(R.id.securityQuestion_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the stored password as it was.
                finish();
            }
        });

    }
}
