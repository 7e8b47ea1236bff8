/*
 * Lets the user pick three different security questions from a string array and enter an answer
 * for each, then replaces the stored answers with the new three. Three spinner listeners keep
 * question1 to question3 in step with their spinners and undo any pick that matches another
 * spinner's question. The confirm button rechecks that all three questions differ, checks the
 * answers, clears the old rows and inserts the three pairs in order through AppLockDbHelper.
 * Confirm, cancel, the toolbar back listener and the back key all return to AppLockActivity with
 * clear-top and finish this screen.
 */
package jp.velberia.kmsplus.appLock;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.privacy.PrivacySettings;

public class SecurityQuestionSetActivity extends BaseActivity {
    private AppLockDbHelper dbHelper;
    private String question1, question2, question3;
    private EditText answerInput1, answerInput2, answerInput3;
    private Spinner questionSpinner1, questionSpinner2, questionSpinner3;
    private Button confirmButton;
    private Button cancelButton;

    View.OnClickListener backClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.launchActivityClearTop(SecurityQuestionSetActivity.this, AppLockActivity.class);
            finish();
        }
    };

    // Returns true when the question is not already chosen in one of the other spinners.
    private boolean isSelectionDuplicate(String question,int mode) {
        // Mode names the spinner (1 to 3) whose new question is tested against the other two
        // fields; any other mode passes. On a clash the toast is shown here, so callers only need
        // to undo the selection.
        switch (mode) {
            case 1:
                if (question.equals(question2) || question.equals(question3)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.applock_securityquestion_same_selection), Toast.LENGTH_SHORT)
                            .show();
                    return false;
                } else {
                    return true;
                }
            case 2:
                if (question.equals(question1)|| question.equals(question3)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.applock_securityquestion_same_selection), Toast.LENGTH_SHORT)
                            .show();
                    return false;
                } else {
                    return true;
                }
            case 3:
                if (question.equals(question1) || question.equals(question2)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.applock_securityquestion_same_selection), Toast.LENGTH_SHORT)
                            .show();
                    return false;
                } else {
                    return true;
                }
        }
        return true;
    }

    private boolean checkAnswers() {
        // Each empty field gets its own error marker before the overall check, so every empty
        // field is flagged at once, not just the first.
        if (TextUtils.isEmpty(answerInput1.getText().toString().trim())) {
            answerInput1.setError(getString(R.string.applcok_securityquestion_input_answer));
        }
        if (TextUtils.isEmpty(answerInput2.getText().toString().trim())) {
            answerInput2.setError(getString(R.string.applcok_securityquestion_input_answer));
        }
        if (TextUtils.isEmpty(answerInput3.getText().toString().trim())) {
            answerInput3.setError(getString(R.string.applcok_securityquestion_input_answer));
        }
        // Answers are tested after trimming, so an answer made only of spaces counts as empty.
        if (TextUtils.isEmpty(answerInput1.getText().toString().trim()) || TextUtils.isEmpty(answerInput2.getText().toString().trim())
                || TextUtils.isEmpty(answerInput3.getText().toString().trim())) {
            Toast.makeText(getBaseContext(), getString(R.string.applcok_securityquestion_input_answer), Toast.LENGTH_LONG).show();
            return false;
        } else if (answerInput1.getText().toString().trim().length() > 20 || answerInput2.getText().toString().trim().length() > 20
                || answerInput3.getText().toString().trim().length() > 20) {
            // Trimmed answers longer than 20 characters are rejected; for example "  abcdef  "
            // trims to 6 characters and passes.
            Toast.makeText(getBaseContext(), getString(R.string.applcok_securityquestion_check_answer), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean validateSelections() {
        // Repeats the uniqueness check across all three fields at confirm time, on top of the
        // per-spinner listeners.
        if (question1.equals(question2) || question1.equals(question3) || question2.equals(question3)) {
            Toast.makeText(getBaseContext(),
                    getString(R.string.applock_securityquestion_same_selection), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }

    private void initViews() {
        dbHelper = new AppLockDbHelper(getBaseContext());
        PrivacySettings settings =  new PrivacySettings(this);
        dbHelper.getSecurityAnswers();
        answerInput1 = findViewById(R.id.securityAnswer_1);
        answerInput2 = findViewById(R.id.securityAnswer_2);
        answerInput3 = findViewById(R.id.securityAnswer_3);

        // The array needs at least three entries, because the three defaults are taken from
        // indexes 0, 1 and 2.
        final String questions[] = getResources().getStringArray(R.array.app_lock_security_question);
        question1 = questions[0];
        question2 = questions[1];
        question3 = questions[2];

        questionSpinner1 = findViewById(R.id.securityQuestion_1);
        questionSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isSelectionDuplicate(questions[position], 1)){
                    question1 = questions[position];
                }else{
                    // On a clash the spinner is moved back to the position of the question it held
                    // before; that question passes the check, so question1 stays unchanged. For
                    // example, with question2 at index 1, picking index 1 in spinner 1 sends it
                    // back to its old index 0.
                    for(int i=0;i<questions.length;i++) {
                        if(question1.equals(questions[i])) {
                            questionSpinner1.setSelection(i);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        questionSpinner2 = findViewById(R.id.securityQuestion_2);
        // Spinners 2 and 3 start on positions 1 and 2 so they show question2 and question3;
        // spinner 1 stays on position 0, which matches question1.
        questionSpinner2.setSelection(1);
        questionSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isSelectionDuplicate(questions[position], 2)){
                    question2 = questions[position];
                }else{
                    // Same undo as spinner 1, looking up the index of question2.
                    for(int i=0;i<questions.length;i++) {
                        if(question2.equals(questions[i])) {
                            questionSpinner2.setSelection(i);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        questionSpinner3 = findViewById(R.id.securityQuestion_3);
        questionSpinner3.setSelection(2);
        questionSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isSelectionDuplicate(questions[position], 3)){
                    question3 = questions[position];
                }else{
                    // Same undo as spinner 1, looking up the index of question3.
                    for(int i=0;i<questions.length;i++) {
                        if(question3.equals(questions[i])) {
                            questionSpinner3.setSelection(i);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        confirmButton = findViewById(R.id.securityQuestion_ok);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selections are checked before answers, so a duplicate question is reported even
                // when some answers are also empty.
                if (!validateSelections()) return;
                if(!checkAnswers()) return;
                // Old answers are removed first so the table ends up holding only this set; the
                // result is not checked because an empty table also returns false.
                dbHelper.clearSecurityAnswers();
                PackagePair addItem1 = new PackagePair(question1,answerInput1.getText().toString().trim());
                // The inserts run one after another and stop at the first failure, which falls
                // through to the failure toast; rows inserted before that failure stay stored.
                if(dbHelper.addSecurityAnswer(addItem1)) {
                    PackagePair addItem2 = new PackagePair(question2, answerInput2.getText().toString().trim());
                    if(dbHelper.addSecurityAnswer(addItem2)) {
                        PackagePair addItem3 = new PackagePair(question3, answerInput3.getText().toString().trim());
                        if(dbHelper.addSecurityAnswer(addItem3)) {
                            // The flag is set only after all three inserts succeed.
                            settings.putBoolean("securityquestion_flag",true);
                            Toast.makeText(getBaseContext(),
                                    getString(R.string.applock_add_question_success), Toast.LENGTH_LONG)
                                    .show();
                            AppUtils.launchActivityClearTop(SecurityQuestionSetActivity.this, AppLockActivity.class);
                            finish();
                            return;
                        }
                    }
                }
                Toast.makeText(getBaseContext(),
                        getString(R.string.applock_add_question_failed), Toast.LENGTH_LONG)
                        .show();
            }
        });

        cancelButton = findViewById(R.id.securityQuestion_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.launchActivityClearTop(SecurityQuestionSetActivity.this, AppLockActivity.class);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d("SecurityQuestionSet", "backpressed");
        AppUtils.launchActivityClearTop(SecurityQuestionSetActivity.this, AppLockActivity.class);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.app_lock_title);
        inflateContent(R.layout.activity_applock_securityquestion_set);
        setBackClickListener(backClickListener2);
        // initViews runs after super.onCreate because it looks up views from the layout passed to
        // inflateContent.
        super.onCreate(savedInstanceState);
        initViews();
    }
}
