/*
 * Edits the browser homepage URL kept in SafeBrowserPrefs. The URL field starts with the saved
 * homepage. Picking a radio button overwrites the field with one of three preset URLs held as
 * constants in BlacklistDao. OK validates the field, saves it, raises the homepage-changed flag
 * and shows a confirmation dialog. The activity stays open after saving, and only Cancel finishes
 * it.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseAppCompatActivity;
import jp.velberia.kmsplus.SafeBrowserPrefs;

public class EditHomepageActivity extends BaseAppCompatActivity {
    private TextView hintView = null;
    private EditText urlInput = null;
    private EditText nameInput = null;
    private Button cancelButton = null;
    private Button okButton = null;
    private RadioGroup selectionGroup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_safe_browser_edit_homepage);
        setActionBarTitle(getString(R.string.browser_homepage_setting));
        initViews();
    }

    public void initViews() {
        hintView = (TextView) findViewById(R.id.idAddHomepageHint);
        urlInput = (EditText) findViewById(R.id.idAddHomepageURL);
        nameInput = (EditText) findViewById(R.id.idAddHomepageName);
        cancelButton = (Button) findViewById(R.id.idAddHomepageCancelButton);
        okButton = (Button) findViewById(R.id.idAddHomepageOkButton);

        // Only a URL is edited here, so the name field is hidden.
        nameInput.setVisibility(View.GONE);
        // Runs before the TextWatcher is attached below, so this initial fill does not go through
        // afterTextChanged.
        urlInput.setText(SafeBrowserPrefs.getHomepage(getBaseContext()));
        selectionGroup = (RadioGroup) findViewById(R.id.homepageSelection);
        selectionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the checked id from the group instead of the checkedId argument. Any id
                // not listed falls back to the home URL, the same as the start-home button.
                int id = group.getCheckedRadioButtonId();
                Log.d("EditHomepageActivity", "id: " + id);
                switch (id) {
                    case R.id.homepageStarthome:
                        // setText fires the TextWatcher, so choosing a preset also hides the
                        // empty-URL hint.
                        urlInput.setText(BlacklistDao.homeUrl);
                        break;
                    case R.id.homepageYahoo:
                        urlInput.setText(BlacklistDao.yahooUrl);
                        break;
                    case R.id.homepageGoogle:
                        urlInput.setText(BlacklistDao.googleUrl);
                        break;
                    default:
                        urlInput.setText(BlacklistDao.homeUrl);
                        break;
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("HandlerLeak")
            @Override
            public void onClick(View v) {
                // The homepage is saved as trimmed input only, with no trailing-slash removal or
                // normalization, and an empty value shows the inline hint.
                String url = urlInput.getText().toString().trim();
                if (url.equals("")) {
                    hintView.setText(getString(R.string.input_url));
                    hintView.setVisibility(View.VISIBLE);
                    return;
                }
                if (!AppUtils.isValidUrl(url)) {
                    Toast.makeText(getBaseContext(), R.string.blacklist_check_url, Toast.LENGTH_SHORT).show();
                    return;
                }
                // After a valid entry the value is saved before the dialog appears. The changed
                // flag is set to true on every save, even when the URL equals the previous
                // homepage.
                SafeBrowserPrefs.setHomepage(getBaseContext(), url);
                AppUtils.showMessageDialog(EditHomepageActivity.this, getString(R.string.browser_homepage_setting), getString(R.string.browser_homepage_set_finish));
                SafeBrowserPrefs.setHomepageChanged(getBaseContext(), true);
            }
        });
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit of the URL, typed or set by a preset, hides the hint; INVISIBLE keeps
                // its space.
                hintView.setVisibility(View.INVISIBLE);
            }
        });
    }
}
