/*
 * Lists rows of the defenselog table in anti_scan_db and lets the user delete them. LogLoadTask
 * reads the table in id order on a background thread, turns each row into a map of icon, app name,
 * state label and time label, and publishes rows one at a time; onProgressUpdate appends them to
 * logEntries, the list backing the adapter. Tapping a row opens a tip dialog whose click listener
 * runs deleteEntry, which removes matching rows from both table and list. onPause cancels an
 * unfinished load and onResume restarts it from an empty list.
 */
package jp.velberia.kmsplus.anti;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.TextViewBinder;

public class DefenseLogActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    CornerListView listView;
    SimpleAdapter adapter;
    /**
     * Backing list of the adapter; it is changed only on the main thread, by onProgressUpdate,
     * deleteEntry and onResume.
     */
    List<HashMap<String, Object>> logEntries;
    /**
     * The current load; onPause and onResume look at its status to decide whether to cancel or
     * restart it.
     */
    LogLoadTask loadTask;

    /**
     * Deletes by actiontime, not by id, so every table row sharing that time value is removed.
     */
    private void deleteLog(String logid) {
        AntiScanDbHelper dbHelper = new AntiScanDbHelper(this, "anti_scan_db", null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("defenselog", "actiontime=?", new String[]{logid});
        db.close();
    }

    private void setupList() {
        logEntries = new ArrayList<HashMap<String, Object>>();

        // Keys map in order to views: Icon to image1, AppName to text1, InstalledTime to text2,
        // State to text3. Icon holds either a Drawable or a drawable resource id, so AppViewBinder
        // does the binding.
        this.adapter = new SimpleAdapter(this, logEntries, R.layout.layout_li_mtt_mbt_rt_ri,
                new String[]{"Icon", "AppName", "InstalledTime", "State"},
                new int[]{R.id.image1, R.id.text1, R.id.text2, R.id.text3});
        adapter.setViewBinder(new AppViewBinder());

        this.listView = (CornerListView) findViewById(R.id.anti_scan_defense_log_listview);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * InstalledTime was built as the app_installed_time label, a space, then the raw actiontime.
     * Stripping that prefix gives back the key deleteLog matches on. Every list entry with the
     * same InstalledTime is removed too, so the list and the table stay in step.
     */
    private void deleteEntry(int pos) {
        HashMap<String, Object> item = logEntries.get(pos);
        String label = (String) item.get("InstalledTime");
        // Example: with an app_installed_time label of "Installed:" and actiontime 1700, the label
        // "Installed: 1700" becomes "1700".
        String timestamp = label.replace(getString(R.string.app_installed_time) + " ", "");

        //delete the item from database
        deleteLog(timestamp);

        //delete the items from list
        for (int i = logEntries.size() - 1; i >= 0; i--) {
            // The loop walks backwards so removing an entry does not shift the indexes still to be
            // visited.
            if (label.equals(logEntries.get(i).get("InstalledTime"))) {
                logEntries.remove(i);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.app_defense_log_titile);
        inflateContent(R.layout.activity_anti_scan_defense_log);

        super.onCreate(savedInstanceState);

        // The list and adapter must exist before the load starts, since onProgressUpdate adds to
        // logEntries and notifies the adapter.
        setupList();

        this.loadTask = new LogLoadTask();
        this.loadTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        DialogUtils.showTipDialogById(this, 0, R.string.delete_defenselog_dialog_title,
                R.string.delete_defenselog_dialog_msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs from the dialog's click listener with the position tapped when the
                        // dialog was opened.
                        deleteEntry(position);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (null != this.loadTask && this.loadTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            // cancel(false) does not interrupt the thread; the read loop sees isCancelled at its
            // next check and stops, leaving already published rows in the list.
            this.loadTask.cancel(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null != this.loadTask && this.loadTask.isCancelled()) {
            // Rows published before the cancel are still in the list, so it is cleared before the
            // reload to avoid showing them twice.
            this.logEntries.clear();
            this.adapter.notifyDataSetChanged();
            this.loadTask = new LogLoadTask();
            this.loadTask.execute();
        }
    }

    //defense log load task
    class LogLoadTask extends android.os.AsyncTask<Void, HashMap<String, Object>, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            AntiScanDbHelper dbHelper = new AntiScanDbHelper(DefenseLogActivity.this,
                    "anti_scan_db", null, 2);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("defenselog", null, null, null, null, null, "id asc");

            PackageManager pm = getPackageManager();

            int idIdx = cursor.getColumnIndex("id");
            int packageNameIdx = cursor.getColumnIndex("packagename");
            // The column is named "sate"; InstallDefenseDetector writes the state under the same
            // name.
            int stateIdx = cursor.getColumnIndex("sate");
            int actiontimeIdx = cursor.getColumnIndex("actiontime");
            int appnameIdx = cursor.getColumnIndex("appName");

            cursor.moveToFirst();
            // Stops at the end of the cursor or once the task is cancelled; an empty table leaves
            // the cursor after the last row at once, so nothing is published.
            while (!cursor.isAfterLast() && !this.isCancelled()) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("id", cursor.getInt(idIdx));
                item.put("AppName", cursor.getString(appnameIdx));
                item.put("PackageName", cursor.getString(packageNameIdx));

                String pkg = cursor.getString(packageNameIdx);
                // getApplicationIcon throws NameNotFoundException when the package is no longer
                // installed; that case gets a fallback icon resource id and the uninstalled label.
                try {
                    //set Icon
                    Drawable icon = pm.getApplicationIcon(pkg);
                    item.put("Icon", icon);

                    int state = cursor.getInt(stateIdx);

                    // State 3 is shown as danger, 2 as safe and 1 as unknown; any other value
                    // leaves State unset for the row.
                    if (state == 3) {
                        String danger = getString(R.string.app_danger);
                        int color = androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.danger);
                        TextViewBinder binder = new TextViewBinder(danger, color);
                        item.put("State", binder);
                    } else if (state == 2) {
                        String safe = getString(R.string.app_safe);
                        int color = androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.normal);
                        TextViewBinder binder = new TextViewBinder(safe, color);
                        item.put("State", binder);
                    } else if (state == 1) {
                        String safe = getString(R.string.app_unknown);
                        int color = androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.normal);
                        TextViewBinder binder = new TextViewBinder(safe, color);
                        item.put("State", binder);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    //have been uninstalled, set the resId of Icon and state
                    Log.d("defenselog", "show failed: " + pkg);
                    item.put("Icon", (Integer) (R.drawable.appmgr_installed));

                    String uninstalled = getString(R.string.app_uninstalled);
                    int color = androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.normal);
                    TextViewBinder binder = new TextViewBinder(uninstalled, color);
                    item.put("State", binder);
                }

                String uninstall = getString(R.string.app_installed_time);
                // deleteEntry relies on this exact form, the label, one space, then the raw
                // actiontime, to recover the delete key.
                item.put("InstalledTime", uninstall + " " + cursor.getString(actiontimeIdx));
                // Rows are handed to the main thread one by one, so logEntries is never touched
                // from this background thread.
                this.publishProgress(item);
                cursor.moveToNext();
            }

            cursor.close();
            db.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // AsyncTask skips onPostExecute for a cancelled task, so the loading indicator is
            // hidden and the empty view attached only after a full read.
            DefenseLogActivity.this.hideLoading();
            //set empty view
            DefenseLogActivity.this.listView.setEmptyView(findViewById(R.id.anti_scan_defense_log_empty_view));
        }

        @Override
        protected void onProgressUpdate(HashMap<String, Object>... values) {
            super.onProgressUpdate(values);
            DefenseLogActivity.this.logEntries.add(values[0]);
            DefenseLogActivity.this.adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DefenseLogActivity.this.showLoading();
        }

    }
}
