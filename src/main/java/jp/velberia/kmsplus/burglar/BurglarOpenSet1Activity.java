/*
 * First setup step: the user picks an unlock password, which is saved in BurglarPrefs. The screen
 * then moves on to BurglarOpenSet2Activity, or, when opened from PhoneExamMainActivity, returns a
 * result to that screen instead.
 */
package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.ikingsoftjp.onlytablet.R;

public class BurglarOpenSet1Activity extends BaseBurglarActivity {
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    
    /**
     * Finds both password fields and passes them, with the stored unlock password, to
     * syncPasswordFields; the value comes from preferences, not from the intent.
     */
    private void readIntentExtras() {
        passwordEdit = (EditText) findViewById(R.id.unlock_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_unlock_password);
        String password = BurglarPrefs.getUnlockPassword(getBaseContext());
        syncPasswordFields(passwordEdit, confirmPasswordEdit, password);
   }

    @Override
    protected void onBack() {
        super.onBack();
        // A caller coming from the exam screen receives RESULT_CANCELED; in every case this screen
        // closes.
        if (getFrom().equals("PhoneExamMainActivity")) {
            setResult(Activity.RESULT_CANCELED, getIntent());
        }
        finish();
    }

    @Override
    protected void onForward() {
        super.onForward();
        if (validatePasswords(passwordEdit, confirmPasswordEdit)) {
            // Saved trimmed, and only after validatePasswords accepts both fields; otherwise the
            // user stays on this screen.
            BurglarPrefs.setUnlockPassword(this, passwordEdit.getText().toString().trim());
            if (getFrom().equals("PhoneExamMainActivity")) {
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            } else {
                Intent intent = new Intent(this, BurglarOpenSet2Activity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.burglar_set);
        inflateContent(R.layout.activity_burglar_open_setting2);
        setupHeader();
        super.onCreate(savedInstanceState);
        readIntentExtras();
    }
}
