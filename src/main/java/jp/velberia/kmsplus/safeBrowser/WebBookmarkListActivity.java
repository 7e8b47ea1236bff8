package jp.velberia.kmsplus.safeBrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;

import jp.velberia.kmsplus.BaseAppCompatActivity;

/**
 * The bookmarks: a tap reopens the browser on the bookmark, a long press offers edit and delete;
 * Add and Delete all below the list. EditBookmarkActivity answers with result 1001.
 */
public class WebBookmarkListActivity extends BaseAppCompatActivity {
    private static final int EDIT_REQUEST = 1;

    private final ArrayList<BookmarkEntry> bookmarks = new ArrayList<BookmarkEntry>();
    // What the list shows: one row of BlacklistAdapter for each bookmark.
    private final ArrayList<BlacklistEntry> rows = new ArrayList<BlacklistEntry>();
    private BlacklistAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.web_activity_list);
        setActionBarTitle(getString(R.string.browser_bookmark_setting));

        adapter = new BlacklistAdapter(this, rows);
        reload();
        ListView listView = (ListView) findViewById(R.id.web_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WebBookmarkListActivity.this, TabSwitcherWebActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("return_type", "bookmark");
                intent.putExtra(BookmarkDao.bookmarkPage, bookmarks.get(position).getUrl());
                startActivity(intent);
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                String[] actions = {getString(R.string.web_edit), getString(R.string.web_delete)};
                new AlertDialog.Builder(WebBookmarkListActivity.this)
                        .setItems(actions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    openEditor("edit", bookmarks.get(position));
                                } else if (BookmarkDao.deleteEntry(getBaseContext(), bookmarks.get(position))) {
                                    bookmarks.remove(position);
                                    adapter.removeItem(position);
                                }
                            }
                        })
                        .show();
                return true;
            }
        });

        findViewById(R.id.web_list_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor("add", null);
            }
        });
        findViewById(R.id.web_list_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(WebBookmarkListActivity.this)
                        .setMessage(R.string.web_clear_all_confirm)
                        .setPositiveButton(R.string.web_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BookmarkDao.clearAll(getBaseContext());
                                reload();
                            }
                        })
                        .setNegativeButton(R.string.cancer, null)
                        .show();
            }
        });
    }

    private void reload() {
        bookmarks.clear();
        bookmarks.addAll(BookmarkDao.readAll(this));
        rows.clear();
        for (BookmarkEntry bookmark : bookmarks) {
            rows.add(new BlacklistEntry(bookmark.getName(), bookmark.getUrl(), bookmark.getEntryId()));
        }
        adapter.notifyDataSetChanged();
    }

    private void openEditor(String mode, BookmarkEntry entry) {
        Intent intent = new Intent(this, EditBookmarkActivity.class);
        intent.putExtra("mode", mode);
        if (entry != null) {
            intent.putExtra("item", entry);
        }
        startActivityForResult(intent, EDIT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_REQUEST && resultCode == 1001) {
            reload();
        }
    }
}
