/*
 * Dialog for choosing the day of the month on which the monthly traffic count is checked.
 * setupViews prefills the field from TrafficDefenseConfig and limits it to two characters. OK
 * passes the text through readCheckDay, stores the result, broadcasts the month_check_day action
 * and dismisses. Cancel only dismisses, and every dismissal runs the overridable onDismissed hook.
 */
package jp.velberia.kmsplus.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ikingsoftjp.onlytablet.R;

public class MonthCheckDayDialog {

    private AlertDialog dialog;
    private View view;
    private Activity activity;

    public MonthCheckDayDialog(Activity a) {
        activity = a;
        view = a.getLayoutInflater().inflate(R.layout.layout_edit_month_checkday_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        setupViews();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });
    }

    /**
     * Empty or unparsable text falls back to 1, values above 31 are capped at 31, and 0 becomes 1.
     * For example, "45" yields 31 and "" yields 1.
     */
    private int readCheckDay() {
        String str = ((EditText) view.findViewById(R.id.month_checkday_edit)).getText().toString().trim();
        int checkday = 1;

        if (!TextUtils.isEmpty(str)) {
            try {
                checkday = Integer.valueOf(str);
                if (checkday > 31) {
                    checkday = 31;
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
        if (checkday == 0) {
            checkday = 1;
        }

        return checkday;
    }

    private void setupViews() {
        int monthCheckday = TrafficDefenseConfig.getMonthCheckday(activity);
        EditText edit = (EditText) view.findViewById(R.id.month_checkday_edit);
        edit.setText(String.valueOf(monthCheckday));
        edit.setSelection(edit.getText().length());
        // Allows at most two characters, so no typed value exceeds 99 before readCheckDay caps it.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

        Button okBtn = (Button) view.findViewById(R.id.positive_button);
        okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int checkday = readCheckDay();
                        // Saving first means the config already holds the new day when the
                        // broadcast is sent.
                        TrafficDefenseConfig.setMonthCheckday(activity, checkday);
                        activity.sendBroadcast(new Intent("jp.velberia.kmsplus.traffic.month_check_day"));
                        dialog.dismiss();
                    }
                }
        );
        Button cancelBtn = (Button) view.findViewById(R.id.nagetive_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
    }

    protected void onDismissed() { }

    public void show() {
        dialog.show();
    }
}
