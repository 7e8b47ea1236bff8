/*
 * Shows a list dialog of ways to add contacts, with choices that vary by app edition, and turns
 * the tapped row into a start of ChooseContactActivity for result. Every choice opens the same
 * activity and differs only in the "type" extra. Results come back to the wrapped activity's
 * onActivityResult under the request code given at construction. The tap handler re-checks the
 * edition when the row is tapped, so the branches that build the list and the branches that map
 * taps must stay in step.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ikingsoftjp.onlytablet.R;

/**
 * Dialog to add contact(s). It will let user select the way to add contact(s):<br/>
 *   - By input manually.<br/>
 *   - Load from contact list.<br/>
 *   - Load from SMS conversation.<br/>
 *   - Load from call list.<br/>
 *
 * The selected result is delivered to onActivityResult() of 'activity'
 * (a inner reference is held).
 *
 */

public class AddContactDialog {
    /**
     * Base context of the activity, used only as the Intent's context; starting activities still
     * goes through 'activity' so results come back to it.
     */
    private Context context = null;
    private Activity activity = null;
    private int requestCode = 0;

    /**
     * requestCodeBase is used unchanged as the request code for every choice, so the caller cannot
     * tell the choices apart by request code alone.
     */
    public AddContactDialog(Activity activity, int requestCodeBase) {
        this.activity = activity;
        context = activity.getBaseContext();
        requestCode = requestCodeBase;
    }

    public void showContactChooser() {
        final Context cx = activity.getBaseContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Row order differs per edition; the tap handler below depends on this exact order.
        String[] arrayResource;
        if (AppConfig.isEdition300()) {
            arrayResource = new String[] {
                    cx.getString(R.string.strPrivacyAddContactByContact),
                    cx.getString(R.string.strPrivacyAddContactByInput),
            };
        } else if (AppConfig.isStandardEdition()) {
            arrayResource = new String[] {
                    cx.getString(R.string.strPrivacyAddContactByContact),
                    cx.getString(R.string.strPrivacyAddContactBySmsRecord),
                    cx.getString(R.string.strPrivacyAddContactByInput),
            };
        } else if (AppConfig.isEditionGroupA()) {
            arrayResource = new String[] {
                    cx.getString(R.string.strPrivacyAddContactByContact),
                    cx.getString(R.string.strPrivacyAddContactByInput),
            };
        } else {
            arrayResource = new String[] {
                    cx.getString(R.string.strPrivacyAddContactByContact),
                    cx.getString(R.string.strPrivacyAddContactByCallsRecord),
                    cx.getString(R.string.strPrivacyAddContactByInput),
            };
        }
        // 'item' is the row position in the list actually shown, not an index into a fixed list,
        // so it must be remapped before the switch.
        builder.setItems(arrayResource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // map the shown item position to the full list of choices
                if (AppConfig.isEditionGroupA() || AppConfig.isEdition300()) {
                    // Group A and edition 300 show only contacts and manual input, so input at
                    // position 1 becomes full index 3.
                    if (item > 0) item += 2;
                } else {
                    // Editions outside standard, 300 and group A show contact, calls and input, so
                    // positions 1 and 2 are pushed up to cases 2 and 3. Standard edition's three
                    // rows keep their positions and land on cases 0, 1 and 2.
                    if (!AppConfig.isStandardEdition()) {
                        if (item > 0) item += 1;
                    }
                }
                // Any position outside 0 to 3 after remapping matches no case, and the tap only
                // closes the list.
                switch (item) {
                    case 0: {
                        Intent intent = new Intent(context, ChooseContactActivity.class);
                        intent.putExtra("type", 0);
                        activity.startActivityForResult(intent, requestCode);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(context, ChooseContactActivity.class);
                        intent.putExtra("type", 2);
                        activity.startActivityForResult(intent, requestCode);
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(context, ChooseContactActivity.class);
                        intent.putExtra("type", 3);
                        activity.startActivityForResult(intent, requestCode);
                        break;
                    }
                    case 3: {
                        Intent intent = new Intent(context, ChooseContactActivity.class);
                        intent.putExtra("type", 1);
                        activity.startActivityForResult(intent, requestCode);
                        break;
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
