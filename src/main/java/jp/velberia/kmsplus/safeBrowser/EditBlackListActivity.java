/*
 * Lets the user add a new blacklist URL or edit an existing one, depending on the "mode" extra.
 * onCreate inflates the layout and wires the buttons through initViews. In "edit" mode it then
 * loads the serialized entry from the intent and fills the URL field. On OK the URL is cleaned,
 * validated and normalized through BlacklistDao, then either updated or added after a duplicate
 * check. The saved entry and the mode are returned to the caller with result code 1001, and every
 * saved entry gets the fixed name "blacklist".
 */
package jp.velberia.kmsplus.safeBrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseAppCompatActivity;

public class EditBlackListActivity extends BaseAppCompatActivity {
    private TextView hintView = null;
    private EditText urlInput = null;
    private EditText nameInput = null;
    private Button cancelButton = null;
    private Button okButton = null;

    /**
     * Overwritten in onCreate by the intent extra; only the exact, case-sensitive string "edit"
     * selects the update path, and any other value takes the add path.
     */
    private String mode = "Add";
    /**
     * In edit mode this is replaced by the entry passed in the intent and updated in place; the
     * add path builds its own fresh entry and never uses it.
     */
    private BlacklistEntry item = new BlacklistEntry();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_safe_browser_add_blacklist);
        setActionBarTitle(getString(R.string.browser_blacklist_setting));
        initViews();
        // Must run after initViews, because the edit branch writes into the input fields that
        // initViews looks up.
        mode = getIntent().getStringExtra("mode");
        if (mode.equals("edit")) {
            item = (BlacklistEntry) getIntent().getSerializableExtra("item");
            urlInput.setText(item.getUrl());
            nameInput.setText(item.getName());
        }
        // Hidden in both modes; whatever the loaded name was, saving always overwrites it with a
        // constant.
        nameInput.setVisibility(View.GONE);
    }

    public void initViews() {
        hintView = (TextView) findViewById(R.id.idAddBlackListURLHint);
        urlInput = (EditText) findViewById(R.id.idAddBlackListURL);
        nameInput = (EditText) findViewById(R.id.idAddBlackListName);
        cancelButton = (Button) findViewById(R.id.idAddBlackListNameCancelButton);
        okButton = (Button) findViewById(R.id.idAddBlackListNameOkButton);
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
                String url = urlInput.getText().toString().trim();
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                if (url.equals("")) {
                    hintView.setText(getString(R.string.input_url));
                    hintView.setVisibility(View.VISIBLE);
                    return;
                }
                // Validation runs on the slash-stripped URL before normalization, so an invalid
                // URL is rejected without touching the DAO.
                if (!AppUtils.isValidUrl(url)) {
                    Toast.makeText(getBaseContext(), R.string.blacklist_check_url, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mode.equals("edit")) {
                    // The URL is normalized before saving so stored entries share one form.
                    url = BlacklistDao.normalizeUrl(url);
                    item.setUrl(url);
                    item.setName("blacklist");
                    // If the update fails, the failure is only logged and the screen stays open
                    // with no message to the user.
                    if (!BlacklistDao.updateEntry(getBaseContext(), item)) {
                        Log.d("EditBlackListActivity", "failed to update");
                        return;
                    }
                    Toast.makeText(getBaseContext(), R.string.blacklist_finish_updating, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // The updated entry and the "edit" mode go back together, so the caller can
                    // tell an update from an add; both paths use result code 1001.
                    intent.putExtra("item", item);
                    intent.putExtra("mode", "edit");
                    setResult(1001, intent);
                    finish();
                } else {
                    BlacklistEntry plugin = new BlacklistEntry();
                    url = BlacklistDao.normalizeUrl(url);
                    plugin.setUrl(url);
                    plugin.setName("blacklist");
                    // The duplicate check searches by the normalized URL, so two inputs that
                    // normalize to the same string count as duplicates.
                    if (BlacklistDao.searchByUrl(getBaseContext(), plugin).size() > 0) {
                        Toast.makeText(getBaseContext(), R.string.blacklist_url_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!BlacklistDao.addEntry(getBaseContext(), plugin, true)) {
                        Log.d("EditBlackListActivity", "failed to add");
                        Toast.makeText(getBaseContext(), R.string.blacklist_failed_adding, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(getBaseContext(), R.string.blacklist_finish_adding, Toast.LENGTH_SHORT).show();
                    // Re-reads the stored entry instead of returning the local object, so the
                    // caller gets the entry as the DAO holds it. This relies on the search finding
                    // the row that was just added.
                    BlacklistEntry added = (BlacklistEntry) BlacklistDao.searchByUrl(getBaseContext(), plugin).get(0);
                    Intent intent = new Intent();
                    intent.putExtra("item", added);
                    intent.putExtra("mode", "add");
                    setResult(1001, intent);
                    finish();
                }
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
                // Any change to the URL hides the hint again; INVISIBLE keeps its space in the
                // layout so the form does not shift.
                hintView.setVisibility(View.INVISIBLE);
            }
        });
    }
}
