/*
 * Lets the user recover the app lock by answering a stored security question. Question and answer
 * pairs come from AppLockDbHelper.getSecurityAnswers. The spinner lists the question texts, and
 * its listener keeps selectedQuestion in step with the choice. On OK, the trimmed answer is
 * compared with the answer of each pair whose question matches, and a match opens
 * SecurityQuestionResetPwdActivity and closes this screen.
 */
package jp.velberia.kmsplus.appLock;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;

public class SecurityQuestionFoundPwdActivity extends BaseActivity {
    private EditText answerInput;
    private Button okButton, cancelButton;
    private Spinner questionSpinner;
    /**
     * Holds the question text, not an index, so the OK handler finds pairs by string equality.
     */
    private String selectedQuestion = "";
    private AppLockDbHelper questionStore;
    ArrayList<PackagePair> questions;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.app_lock_title);
        inflateContent(R.layout.activity_applock_securityquestion_found_password);
        super.onCreate(savedInstanceState);
        setupQuestionSpinner();
    }

    private void setupQuestionSpinner(){
        questionStore=new AppLockDbHelper(SecurityQuestionFoundPwdActivity.this.getBaseContext());
        answerInput = (EditText)findViewById(R.id.securityAnswer_1);
        questions = questionStore.getSecurityAnswers();
        // Starts at the first pair so OK works before any selection event. This needs
        // getSecurityAnswers to return at least one pair, otherwise get(0) throws.
        selectedQuestion = questions.get(0).getFirst();
        List<String> questionList = new ArrayList<String>();
        for (int i = 0; i < questions.size(); i++) {
            questionList.add(questions.get(i).getFirst());
        }
        questionSpinner = (Spinner) findViewById(R.id.securityQuestion_1);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, questionList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questionSpinner.setAdapter(dataAdapter);
        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView < ?> arg0, View arg1, int position, long id) {
                selectedQuestion = questions.get(position).getFirst();
            }

            @Override
            public void onNothingSelected(AdapterView < ?> arg0) {
            }
        });
        okButton= (Button)findViewById(R.id.securityQuestion_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or all-space answer sets an error on the field and shows a toast
                // instead of comparing.
                if (!TextUtils.isEmpty(answerInput.getText().toString().trim())) {
                // Every pair is visited. If two pairs shared the same question text, each would be
                // checked, so one could open the reset screen while the other shows the
                // wrong-answer toast.
                for (int i = 0; i < questions.size(); i++) {
                    if (questions.get(i).getFirst().equals(selectedQuestion)) {
                            // The comparison is exact and case-sensitive, and only the typed
                            // answer is trimmed. So "Tokyo " matches a stored "Tokyo", but "tokyo"
                            // does not.
                            if (questions.get(i).getSecond().equals(answerInput.getText().toString().trim())) {
                                Intent intent = new Intent(SecurityQuestionFoundPwdActivity.this.getBaseContext(),
                                        SecurityQuestionResetPwdActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(SecurityQuestionFoundPwdActivity.this.getBaseContext(), getString(R.string.applock_securityquestion_wrong_answer), Toast.LENGTH_LONG).show();
                            }
                    }

                }
            }else {
                answerInput.setError(getString(R.string.applcok_securityquestion_input_answer));
                Toast.makeText(SecurityQuestionFoundPwdActivity.this.getBaseContext(), getString(R.string.applcok_securityquestion_input_answer), Toast.LENGTH_LONG).show();
            }
            }
        });
        cancelButton= (Button)findViewById(R.id.securityQuestion_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen without changing anything.
                finish();
            }
        });
    }


}
