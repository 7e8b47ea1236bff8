/*
 * Callbacks for filling a result row from a value map and handling its click.
 */
package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

interface ScanNotifier {
    void fillRow(Activity context, HashMap<String, Object> args);

    void onRowClick(Context context, Toast toast);
}
