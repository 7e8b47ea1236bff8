/*
 * Supplies the defense-log row of the scan screen. fillRow shows the number of rows in the
 * defenselog table in the normal colour. onRowClick opens DefenseLogActivity when that table has
 * at least one row, and otherwise shows a toast. Each call opens the database, queries the table
 * and closes it again, so the count is read fresh every time.
 */
package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.HashMap;

import jp.velberia.kmsplus.TextViewBinder;

class DefenseLogItem implements ScanNotifier {
    private int countDefenseLog(Context context) {
        AntiScanDbHelper helper = new AntiScanDbHelper(context, "anti_scan_db", null, 2);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only the row count is used; ordering by id does not change it.
        Cursor cursor = db.query("defenselog", null, null, null, null, null, "id asc");
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    @Override
    public void fillRow(Activity activity, HashMap<String, Object> item) {
        int count = countDefenseLog(activity.getApplicationContext());
        item.put("Desc", activity.getString(R.string.app_defense));
        item.put("Info", new TextViewBinder(
                String.valueOf(count),
                ContextCompat.getColor(activity, R.color.normal)));
        item.put("Goto", R.drawable.arrow_right);
        item.put("Tag", this);
    }
    @Override
    public void onRowClick(Context context, Toast toast) {
        int count = countDefenseLog(context);
        if (count != 0) {
            Intent intent = new Intent();
            intent.setClass(context, DefenseLogActivity.class);
            context.startActivity(intent);
        } else {
            toast.setText(context.getString(R.string.no_defense_app_installed));
            toast.show();
        }
    }

}
