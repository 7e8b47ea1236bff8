/*
 * Shows a conversation of stored SMS messages for one contact and lets the user send a new one.
 * Intent extras supply the name, number, contact_id and database name. initViews binds the header
 * and an empty list. loadMessages runs from onStart and after each send, rebuilding the row maps
 * the SimpleAdapter displays. onSendButtonClicked sends the text through AppUtils, records it in
 * the sms table as type 2, then reloads and scrolls to the newest entry.
 */
package jp.velberia.kmsplus.privacy;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.anti.AppUtils;

public class ViewSmsActivity extends Activity
{
    private String dbName;
    /**
     * These keys are shared by loadMessages, which fills each row, and by the adapter's from/to
     * mapping.
     */
    private final String tagKey  = new String("tag");
    private final String bodyKey = new String("body");

    private TextView contactView                    = null;
    private TextView phoneView                      = null;
    private EditText editor                         = null;
    private ListView listView                       = null;
    private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter adapter                   = null;

    private void initViews()
    {
        contactView = (TextView) findViewById(R.id.idActivityPrivacyViewSmsContact);
        phoneView   = (TextView) findViewById(R.id.idActivityPrivacyViewSmsPhone);
        editor      = (EditText) findViewById(R.id.idActivityPrivacySmsEditor);
        listView    = (ListView) findViewById(R.id.idActivityPrivacySmsListView);

        Intent intent    = getIntent();
        String name      = intent.getStringExtra("name");
        String phone_num = intent.getStringExtra("phone_num");
        // dbName is needed by both loadMessages and onSendButtonClicked, which open the database
        // by this name.
        dbName           = intent.getStringExtra("dbname");

        contactView.setText(name);
        phoneView.setText(phone_num);

        // The adapter wraps rows, which is still empty here; onStart fills it before the screen
        // shows.
        adapter = new SimpleAdapter(this, rows,
                                    R.layout.layout_privacy_sms_detail_node,
                                    new String[]{tagKey, bodyKey},
                                    new int[]{R.id.idPrivacySmsDetailNodeTag, R.id.idPrivacySmsDetailNodeBody});

        listView.setAdapter(adapter);
    }

    private void loadMessages()
    {
        rows.clear();

        Intent intent             = getIntent();
        long   contact_id         = intent.getLongExtra("contact_id", -1);
        // This name labels messages of type 1.
        final String strContactMe = intent.getStringExtra("name");

        SQLiteDatabase db   = PrivacyCommon.openDatabase(this, dbName, false);
        // Oldest message comes first, so the newest is the last row, which the scroll calls rely
        // on.
        Cursor       cursor = db.rawQuery("SELECT date,type,body,address FROM sms WHERE " +
                                          "privacy_contact_id=?" + " ORDER BY date",
                                          new String[]{String.valueOf(contact_id)});

        int dateIndex    = cursor.getColumnIndex("date");
        int typeIndex    = cursor.getColumnIndex("type");
        int bodyIndex    = cursor.getColumnIndex("body");
        int addressIndex = cursor.getColumnIndex("address");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            long   date     = cursor.getLong(dateIndex);
            long   type     = cursor.getLong(typeIndex);
            String body     = cursor.getString(bodyIndex);
            String contact  = "";

            // The tag prefix depends on type: 1 uses the contact's name from the intent, 2 uses
            // strPrivacySmsMe, and any other type falls back to the stored address. The full tag
            // is that prefix, a space and the date as yyyy-MM-dd kk:mm.
            if (1 == type) {
                contact = new String(strContactMe);
            } else if (2 == type) {
                contact = new String(getString(R.string.strPrivacySmsMe));
            } else {
                contact = cursor.getString(addressIndex);
            }

            contact += " ";

            contact += DateFormat.format("yyyy-MM-dd kk:mm", date);

            HashMap<String, Object> row = new HashMap<String, Object>();

            row.put(tagKey, contact);
            row.put(bodyKey, body);

            rows.add(row);

            // Unlike the calls screen, no type is skipped here, so every stored row appears.
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_view_sms);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onSendButtonClicked(View button_view)
    {
        Intent intent            = getIntent();
        final String strPhoneNum = intent.getStringExtra("phone_num");
        // Trimming means a message of only spaces counts as empty and is not sent.
        String msg               = editor.getText().toString().trim();

        if (TextUtils.isEmpty(msg)) {
            // The message is empty.
            Toast.makeText(this, getString(R.string.strPrivacySmsEmpty), Toast.LENGTH_SHORT).show();
            return;
        }

        // Send this SMS for real.
        AppUtils.sendSms(this, strPhoneNum, msg, "");

        // Store this SMS to privacy database.
        long contact_id     = intent.getLongExtra("contact_id", -1);
        // Type 2 makes the reload label this row with strPrivacySmsMe. The date is the current
        // time in milliseconds, the same unit the loader formats.
        ContentValues value = new ContentValues();

        value.put("privacy_contact_id", contact_id);
        value.put("body", msg);
        value.put("address", strPhoneNum);
        value.put("person", 0);
        value.put("date", System.currentTimeMillis());
        value.put("protocol", 0);
        value.put("read", 1);
        value.put("status", 0);
        value.put("type", 2);
        value.put("seen", 1);

        // The database is opened with true here, while the loaders pass false, and is closed right
        // after the insert.
        SQLiteDatabase db = PrivacyCommon.openDatabase(this, dbName, true);
        db.insert("sms", null, value);
        db.close();

        // Update this view.
        loadMessages();
        // The list was refilled in place, so the adapter must be told before the new row can show.
        // Selecting getCount() - 1 then scrolls to it, since it is the newest by the ascending
        // date order.
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);
        // Clearing last keeps the typed text in the editor until the message has been stored and
        // shown.
        editor.setText("");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloading on every start fills the list the first time and picks up messages stored
        // while the activity was stopped.
        loadMessages();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Each focus change, gained or lost, jumps the list to the last message, which is the
		// newest.
		listView.setSelection(adapter.getCount() - 1);
	}
}
