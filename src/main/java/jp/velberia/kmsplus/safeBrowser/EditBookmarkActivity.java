/*
 * Adds or edits a browser bookmark with a required name and a URL, chosen by the "mode" extra.
 * onCreate inflates the layout and wires the views. In "edit" mode it loads the serialized
 * BookmarkEntry from the intent and fills both fields. On OK the name is checked, the URL is
 * cleaned, validated and normalized through BookmarkDao, and the entry is updated or added after a
 * duplicate-URL check. The saved entry and the mode are returned with result code 1001 before
 * finishing.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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

public class EditBookmarkActivity extends BaseAppCompatActivity {
    private TextView hintView = null;
    private EditText urlInput = null;
    private EditText nameInput = null;
    private Button cancelButton = null;
    private Button okButton = null;

    /**
     * Replaced in onCreate by the intent extra; only "edit" (exact case) takes the update path,
     * and everything else adds a new bookmark.
     */
    private String mode = "Add";
    /**
     * Used only in edit mode, where the intent's entry replaces it and is then modified in place.
     */
    private BookmarkEntry item = new BookmarkEntry();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_safe_browser_add_bookmark);
        setActionBarTitle(getString(R.string.browser_bookmark_setting));
        initViews();
        // Must follow initViews, because the edit branch fills the fields that initViews finds.
        mode = getIntent().getStringExtra("mode");
        if (mode.equals("edit")) {
            item = (BookmarkEntry) getIntent().getSerializableExtra("item");
            urlInput.setText(item.getUrl());
            nameInput.setText(item.getName());
        }
    }

    public void initViews() {
        hintView = (TextView) findViewById(R.id.idAddBookmarkURLHint);
        urlInput = (EditText) findViewById(R.id.idAddBookmarkURL);
        nameInput = (EditText) findViewById(R.id.idAddBookmarkName);
        cancelButton = (Button) findViewById(R.id.idAddBookmarkCancelButton);
        okButton = (Button) findViewById(R.id.idAddBookmarkOkButton);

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
                // The name is checked first, so with both fields empty the user sees the name
                // toast rather than the URL hint.
                String name = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getBaseContext(), R.string.bookmark_check_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                String url = urlInput.getText().toString().trim();
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                // Checked after slash removal, so an input of just "/" counts as empty.
                if (url.equals("")) {
                    hintView.setText(getString(R.string.input_url));
                    hintView.setVisibility(View.VISIBLE);
                    return;
                }
                if (!AppUtils.isValidUrl(url)) {
                    Toast.makeText(getBaseContext(), R.string.bookmark_check_url, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Edit keeps the entry's identity and replaces both its URL and its name with the
                // new input.
                if (mode.equals("edit")) {
                    url = BookmarkDao.normalizeUrl(url);
                    item.setUrl(url);
                    item.setName(name);
                    // A failed update is only logged; no toast is shown and the screen stays open.
                    if (!BookmarkDao.updateEntry(getBaseContext(), item)) {
                        Log.d("EditBookmarkActivity", "failed to update");
                        return;
                    }
                    Toast.makeText(getBaseContext(), R.string.bookmark_finish_updating, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("item", item);
                    intent.putExtra("mode", "edit");
                    setResult(1001, intent);
                    finish();
                } else {
                    BookmarkEntry plugin = new BookmarkEntry();
                    url = BookmarkDao.normalizeUrl(url);
                    plugin.setUrl(url);
                    plugin.setName(name);
                    // Duplicates are found by normalized URL alone, so a second bookmark with the
                    // same URL but a different name is refused.
                    if (BookmarkDao.searchByUrl(getBaseContext(), plugin).size() > 0) {
                        Toast.makeText(getBaseContext(), R.string.bookmark_url_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Unlike the update path, a failed add also tells the user with a toast.
                    if (!BookmarkDao.addEntry(getBaseContext(), plugin, true)) {
                        Toast.makeText(getBaseContext(), R.string.bookmark_failed_adding, Toast.LENGTH_SHORT).show();
                        Log.d("EditBookmarkActivity", "failed to add");
                        return;
                    }
                    Toast.makeText(getBaseContext(), R.string.bookmark_finish_adding, Toast.LENGTH_SHORT).show();
                    // Returns the stored entry read back through searchByUrl rather than the local
                    // object; this assumes the entry just added is found at index 0.
                    BookmarkEntry added = (BookmarkEntry) BookmarkDao.searchByUrl(getBaseContext(), plugin).get(0);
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
                // Typing in the URL field clears the empty-URL hint; INVISIBLE keeps the layout
                // stable.
                hintView.setVisibility(View.INVISIBLE);
            }
        });
    }
}
