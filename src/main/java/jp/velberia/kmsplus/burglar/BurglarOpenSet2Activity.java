/*
 * Second setup step: the user picks a burglar password, which must differ from the unlock password
 * chosen in step one. Back returns to step one, and forward saves the password and opens
 * BurglarOpenSet3Activity. A caller from PhoneExamMainActivity instead receives RESULT_CANCELED or
 * RESULT_OK and this screen closes.
 */
package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

public class BurglarOpenSet2Activity extends BaseBurglarActivity {
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    
   private void readIntentExtras() {
        passwordEdit = (EditText) findViewById(R.id.burglar_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_burglar_password);
        // Fills both fields through syncPasswordFields, using the burglar password already stored
        // in preferences.
        String password = BurglarPrefs.getBurglarPassword(getBaseContext());
        syncPasswordFields(passwordEdit, confirmPasswordEdit, password);
   }

    @Override
    protected void onBack() {
        super.onBack();
        if (getFrom().equals("PhoneExamMainActivity")) {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        } else {
            // Outside the exam flow, back reopens step one and closes this screen, sliding
            // left-to-right, the opposite of the forward animation.
            Intent intent = new Intent(this, BurglarOpenSet1Activity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    @Override
    protected void onForward() {
        super.onForward();
        String password = passwordEdit.getText().toString().trim();
        if (validatePasswords(passwordEdit, confirmPasswordEdit)) {
            // A password equal to the stored unlock password is rejected with a tip toast and
            // nothing is saved. For example, unlock "1234" with burglar "1234" keeps the user
            // here, while burglar "5678" is saved and the flow continues.
            if (BurglarPrefs.getUnlockPassword(this).equals(password)) {
                String pwd_tip = getString(R.string.burgle_pwd_tip);
                Toast pwd_login_tip = Toast.makeText(this, pwd_tip, Toast.LENGTH_SHORT);
                pwd_login_tip.show();
            } else {
                BurglarPrefs.setBurglarPassword(this, password);
                if (getFrom().equals("PhoneExamMainActivity")) {
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                } else {
                    Intent intent = new Intent(this, BurglarOpenSet3Activity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.burglar_set);
        inflateContent(R.layout.activity_burglar_open_setting1);
        setupHeader();
        super.onCreate(savedInstanceState);
        // The fields are looked up only after super.onCreate, once the base class has run its
        // setup.
        readIntentExtras();
   }
}
