/*
 * Shows the stored call history for one contact from a private database. The contact name, number,
 * contact_id and database name arrive as intent extras. initViews fills the header, runs loadCalls
 * once and binds the resulting row maps to the list through a SimpleAdapter. loadCalls turns each
 * calls row into a map keyed by the three key fields. Tapping any row dials the contact's number
 * when CALL_PHONE is granted; otherwise it shows the splash_tel_auth toast.
 */
package jp.velberia.kmsplus.privacy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.anti.AppUtils;

public class ViewCallsActivity extends Activity
{
    private String dbName;
    /**
     * Map keys are shared by loadCalls, which fills each row, and by the SimpleAdapter, which
     * reads them in the same order as its target view ids.
     */
    private final String dateKey = new String("date");
    private final String durationKey = new String("duration");
    private final String typeIconKey = new String("type_icon");

    private TextView contactView                      = null;
    private TextView phoneView                        = null;
    private ListView listView                         = null;
    /**
     * Backing list owned by this activity; the adapter holds this same list, so loadCalls must
     * refill it in place rather than replace it.
     */
    private ArrayList<HashMap<String, Object>> rows   = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter adapter                     = null;

    private void initViews()
    {
        contactView = (TextView) findViewById(R.id.idActivityPrivacyViewCallsContact);
        phoneView   = (TextView) findViewById(R.id.idActivityPrivacyViewCallsPhone);
        listView    = (ListView) findViewById(R.id.idActivityPrivacyViewCallsListView);

        Intent intent    = getIntent();
        String name      = intent.getStringExtra("name");
        final String phone_num = intent.getStringExtra("phone_num");
        // dbName must be set before loadCalls runs, because that method opens the database by this
        // name.
        dbName           = intent.getStringExtra("dbname");

        contactView.setText(name);
        phoneView.setText(phone_num);

        // Rows are loaded before the adapter is built, so the list starts populated and needs no
        // notifyDataSetChanged; nothing reloads it later.
        loadCalls();

        adapter = new SimpleAdapter(this, rows,
                                    R.layout.layout_privacy_calls_detail_node,
                                    new String[]{dateKey, durationKey, typeIconKey},
                                    new int[]{R.id.idPrivacyCallsDetailNodeDate,
                                    R.id.idPrivacyCallsDetailNodeDuration,
                                    R.id.idPrivacyCallsDetailIcon});

        listView.setAdapter(adapter);
        // Every row dials the same number, the contact's, so pos and id are ignored; phone_num is
        // final so the listener can capture it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                        {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                            // The permission is checked at each tap rather than
                                            // once, so a grant made later takes effect without
                                            // reopening the screen.
                                            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.CALL_PHONE")) {
                                                Toast toast = Toast.makeText(getApplicationContext(), R.string.splash_tel_auth, Toast.LENGTH_SHORT);
                                                toast.show();
                                            } else {
                                                AppUtils.dialNumber(ViewCallsActivity.this, phone_num);
                                            }
                                        }
        });
    }

    private void loadCalls()
    {
        // Clearing first keeps a second call from appending duplicate rows.
        rows.clear();

        Intent intent      = getIntent();
        // Without the extra the query binds -1, which only matches rows stored with that id.
        long contact_id    = intent.getLongExtra("contact_id", -1);

        SQLiteDatabase db   = PrivacyCommon.openDatabase(this, dbName, false);
        // Newest call comes first; the id is bound as a query parameter rather than concatenated
        // into the SQL.
        Cursor       cursor = db.rawQuery("SELECT date,duration,type FROM calls WHERE " +
                                            "privacy_contact_id=?" + " ORDER BY date DESC",
                                            new String[]{String.valueOf(contact_id)});

        int dateIndex     = cursor.getColumnIndex("date");
        int durationIndex = cursor.getColumnIndex("duration");
        int typeIndex     = cursor.getColumnIndex("type");

        // On an empty result isAfterLast is already true, so the loop body never runs and the list
        // stays empty.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            long date            = cursor.getLong(dateIndex);
            long duration        = cursor.getLong(durationIndex);
            long type            = cursor.getLong(typeIndex);
            int  type_icon       = R.drawable.privacy_incoming;
            // kk gives the hour as 1-24, so a call at midnight shows as 24:mm.
            String formattedDate = DateFormat.format("yyyy-MM-dd kk:mm", date).toString();
            String durationNode  = "";

            // Type picks the icon and label. Types 1 and 2 show their call string plus the
            // formatted duration, or a separate string when duration is 0; for example, type 2
            // with duration 0 gives the outgoing icon and strPrivacyNotConnedted. Type 3 always
            // appends the duration, even when it is 0.
            if (1 == type) {
                type_icon = R.drawable.privacy_incoming;

                if (0 != duration) {
                    durationNode = getString(R.string.strPrivacyIncomingCall) + String.valueOf(AppUtils.formatDuration(duration));
                } else {
                    durationNode = getString(R.string.strPrivacyBreakedCall);
                }
            } else if (2 == type) {
                type_icon = R.drawable.privacy_outgoing;

                if (0 != duration) {
                    durationNode = getString(R.string.strPrivacyOutgoingCall) + String.valueOf(AppUtils.formatDuration(duration));
                } else {
                    durationNode = getString(R.string.strPrivacyNotConnedted);
                }
            } else if (3 == type) {
                type_icon    = R.drawable.privacy_missed_call;
                durationNode = getString(R.string.strPrivacyMissedCall) + String.valueOf(AppUtils.formatDuration(duration));
            } else {
                // Any other type is skipped; advancing before continue is required, or the loop
                // would read the same row forever.
                cursor.moveToNext();
                continue;
            }

            HashMap<String, Object> row = new HashMap<String, Object>();

            row.put(dateKey, formattedDate);
            row.put(durationKey, durationNode);
            row.put(typeIconKey, type_icon);

            rows.add(row);

            cursor.moveToNext();
        }

        // Both are closed here because the database is opened for each load rather than held by
        // the activity.
        cursor.close();
        db.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, since findViewById looks its views up in it.
        setContentView(R.layout.activity_privacy_view_calls);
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

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
