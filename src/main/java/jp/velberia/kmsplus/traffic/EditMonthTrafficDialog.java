/*
 * Shows a modal dialog for editing a monthly traffic allowance and reports the result through
 * OnTrafficSetListener. The constructor inflates the layout and calls populate once. populate
 * fills the field in the caller's unit and wires both buttons and the dismiss hook. The OK handler
 * reads the field, converts a GB entry back to MB and passes that amount with the unit code to the
 * listener. Cancel only dismisses, and both paths end in onDismissed.
 */
package jp.velberia.kmsplus.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ikingsoftjp.onlytablet.R;

public class EditMonthTrafficDialog {
    private AlertDialog dialog;
    private View view;
    private OnTrafficSetListener listener;

    public EditMonthTrafficDialog(Activity a, long month_traffic_mb, int unit, OnTrafficSetListener l) {
        listener = l;
        view = a.getLayoutInflater().inflate(R.layout.layout_edit_month_traffic_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        populate(month_traffic_mb, unit);
    }

    private void populate(long month_traffic_mb, int unit) {
        EditText editText = (EditText) view.findViewById(R.id.month_traffic_edit);

        // Unit code 2 means GB and any other value means MB. The GB value is truncated, so 1536 MB
        // becomes 1.5 and is shown as 1.
        if (2 == unit) {
            long gb = (long)(month_traffic_mb / 1024f);
            editText.setText(String.valueOf(gb));
            ((RadioButton) (view.findViewById(R.id.unit_GB))).setChecked(true);
        } else {
            editText.setText(String.valueOf(month_traffic_mb));
            ((RadioButton) (view.findViewById(R.id.unit_MB))).setChecked(true);
        }

        // Moves the cursor after the prefilled number so typing appends to it instead of inserting
        // before it.
        editText.setSelection(editText.getText().length());
        Button okBtn = (Button) view.findViewById(R.id.positive_button);
        okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty or non-numeric input yields 0, and that 0 is still passed to the
                        // listener.
                        long traffic = readTraffic();
                        int unit = 1;
                        int checked_id = ((RadioGroup) view.findViewById(R.id.unit_radioGroup)).getCheckedRadioButtonId();

                        if (checked_id == R.id.unit_GB) {
                            unit = 2;
                        }
                        // 换算成MB
                        if (unit == 2) {
                            // The listener always receives MB, so an entry of 3 with GB checked is
                            // sent as 3072 with unit 2.
                            traffic = traffic * 1024;
                        }

                        if (listener != null) {
                            listener.onTrafficSet(traffic, unit);
                        }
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
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });
    }

    private long readTraffic() {
        String trafficStr = ((EditText) view.findViewById(R.id.month_traffic_edit)).getText().toString().trim();
        long traffic = 0;

        if (TextUtils.isEmpty(trafficStr)) {
            return traffic;
        }

        try {
            traffic = Long.valueOf(trafficStr);
        } catch (NumberFormatException e) {
            // ignored
        }

        return traffic;
    }

    /**
     * Hook for subclasses that runs after every dismissal, whether it came from OK or Cancel.
     */
    protected void onDismissed() { }

    public void show() {
        dialog.show();
    }

    public interface OnTrafficSetListener {
        void onTrafficSet(long month_traffic_mb, int unit);
    }
}
