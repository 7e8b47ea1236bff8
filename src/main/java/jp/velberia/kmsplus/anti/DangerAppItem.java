/*
 * Supplies the danger-app row of the scan screen. fillRow puts a label, the danger count, an arrow
 * icon and this item as Tag into the row map, and colours the count with the danger colour when it
 * is nonzero and the normal colour at zero. onRowClick opens DangerAppActivity when the count is
 * nonzero and otherwise shows a toast. Both methods cast their argument to AntiScanMainActivity.
 */
package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.HashMap;

import jp.velberia.kmsplus.TextViewBinder;

class DangerAppItem implements ScanNotifier {
    /**
     * The callback is accepted but not stored.
     */
    public DangerAppItem(AntiScanMainActivity.ScanCallback callback){
    }
    @Override
    public void fillRow(Activity a, HashMap<String, Object> item) {
        AntiScanMainActivity activity = (AntiScanMainActivity) a;
        int count = activity.getDangerCount();
        item.put("Desc", activity.getString(R.string.scan_danger_app));
        if (count != 0) {
        	item.put("Info", new TextViewBinder(
        			String.valueOf(count), 
                    ContextCompat.getColor(activity, R.color.danger)));
        } else {
        	item.put("Info", new TextViewBinder(
        			String.valueOf(count),
                    ContextCompat.getColor(activity, R.color.normal)));
        }
        item.put("Goto", R.drawable.arrow_right);
        item.put("Tag", this);
    }

    @Override
    public void onRowClick(Context context, Toast toast) {
        AntiScanMainActivity activity = (AntiScanMainActivity) context;
        int count = activity.getDangerCount();
        if (count != 0) {
            Intent intent = new Intent();
            // CLEAR_TOP reuses an existing DangerAppActivity in the back stack and drops the
            // activities above it, instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(context, DangerAppActivity.class);
            context.startActivity(intent);
        } else {
            toast.setText(context.getString(R.string.no_finded_danger_app));
            toast.show();
        }
    }
}
