/*
 * Edits the day of the month stored as the app log show day in AppPreferences. The constructor
 * inflates the layout and wires its buttons; show() only displays the dialog. Saving parses the
 * field, keeps the result in 1 to 31, stores it, calls the onSaved hook and closes. Cancel closes
 * without storing anything.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ikingsoftjp.onlytablet.R;

public class MonthCheckdayDialog {

    private Activity activity;
    private View view;
    private AlertDialog dialog;

    public MonthCheckdayDialog(Activity activity) {
        this.activity = activity;
        this.view = activity.getLayoutInflater().inflate(R.layout.layout_edit_month_checkday_dialog, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(view);
        this.dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        initViews();
    }

    /**
     * Empty or non-numeric text gives 1; "45" becomes 31 and "0" becomes 1.
     */
    private int getInputDay() {
        String str = ((EditText) view.findViewById(R.id.month_checkday_edit)).getText().toString().trim();
        int day = 1;
        if (!TextUtils.isEmpty(str)) {
            try {
                day = Integer.valueOf(str);
                if (day > 31) {
                    day = 31;
                }
            } catch (NumberFormatException e) {
            }
        }
        if (day == 0) {
            day = 1;
        }
        return day;
    }

    private void initViews() {
        // The stored value is narrowed to int before it is shown.
        int day = (int) AppPreferences.getInstance(activity.getBaseContext()).getAppLogShowDay();
        EditText editText = (EditText)view.findViewById(R.id.month_checkday_edit);
        editText.setText(String.valueOf(day));
        // Puts the cursor after the prefilled value so typing continues from the end.
        editText.setSelection(editText.getText().length());
        // Set after setText, so the limit of two characters applies to later edits.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

        Button positiveButton = (Button)view.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int day = getInputDay();
                AppPreferences.getInstance(activity.getBaseContext()).setAppLogShowDay(day);
                // onSaved runs after the value is stored and before the dialog closes, so
                // overrides can read the new value from preferences.
                onSaved();
                dialog.dismiss();
            }
        });
        Button nagetiveButton = (Button)view.findViewById(R.id.nagetive_button);
        nagetiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /**
     * Empty hook for subclasses to react after a save; it is not called on cancel.
     */
    protected void onSaved() {
    }
}
