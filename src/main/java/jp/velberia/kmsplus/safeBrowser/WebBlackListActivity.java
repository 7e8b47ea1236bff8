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
 * The blacklist: a tap edits an entry, a long press deletes it; Add and Delete all below the
 * list. EditBlackListActivity answers with result 1001.
 */
public class WebBlackListActivity extends BaseAppCompatActivity {
    private static final int EDIT_REQUEST = 1;

    private final ArrayList<BlacklistEntry> entries = new ArrayList<BlacklistEntry>();
    private BlacklistAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.web_activity_list);
        setActionBarTitle(getString(R.string.browser_blacklist_setting));

        entries.addAll(BlacklistDao.readAll(this));
        adapter = new BlacklistAdapter(this, entries);
        ListView listView = (ListView) findViewById(R.id.web_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEditor("edit", entries.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(WebBlackListActivity.this)
                        .setMessage(R.string.web_delete_confirm)
                        .setPositiveButton(R.string.web_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<String> ids = new ArrayList<String>();
                                ids.add(String.valueOf(entries.get(position).getEntryId()));
                                if (BlacklistDao.deleteByIds(getBaseContext(), ids)) {
                                    adapter.removeItem(position);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancer, null)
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
                new AlertDialog.Builder(WebBlackListActivity.this)
                        .setMessage(R.string.web_clear_all_confirm)
                        .setPositiveButton(R.string.web_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BlacklistDao.clearAll(getBaseContext());
                                entries.clear();
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancer, null)
                        .show();
            }
        });
    }

    private void openEditor(String mode, BlacklistEntry entry) {
        Intent intent = new Intent(this, EditBlackListActivity.class);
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
            entries.clear();
            entries.addAll(BlacklistDao.readAll(this));
            adapter.notifyDataSetChanged();
        }
    }
}
