/*
 * Activity that shows a traffic-limit warning as a system overlay dialog each time it resumes, but
 * only when overlay drawing is permitted. showWarningDialog reads the launching intent: a true
 * "daylimit" extra selects the daily message, and any other extras select the monthly one.
 * dialogType records which of the two the checkbox writes to. The negative button, Back and the
 * settings button all close the dialog and finish the activity, and the settings button first
 * opens TrafficSettingActivity. onPause dismisses the dialog so that the next onResume builds a
 * fresh one.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.text.DecimalFormat;

import jp.velberia.kmsplus.AppUtils;

public class TrafficWarningMonthDialog extends Activity {


    private AlertDialog dialog;
    /**
     * Holds 1 for the monthly warning and 2 for the daily one. It is reset on each call of
     * showWarningDialog and read by the checkbox listener.
     */
    int dialogType;

    private void showWarningDialog() {
        // Without overlay permission no dialog is built, and this method does not finish the
        // activity.
        if (!AppUtils.canDrawOverlays(TrafficWarningMonthDialog.this)) return;
        dialogType = 1;
        String formatinfo = "";

        View vlayout = getLayoutInflater().inflate(
                R.layout.layout_traffic_warning_dialog, null);

        Intent intent = getIntent();
        DecimalFormat df = new DecimalFormat("0.00");
        TextView traficExceedText = (TextView) vlayout
                .findViewById(R.id.trafic_exceed_notifi);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.getBoolean("daylimit")) {
                dialogType = 2;
                double todaytrafic = bundle.getDouble("todaytrafic");
                long daylimittrafic = bundle.getLong("daylimittrafic");

                // The over-limit amount is today's usage minus the daily limit, so usage of 120
                // against a limit of 100 reports 20 over.
                formatinfo = String.format(getString(R.string.trafic_day_limit_notify),
                        AppUtils.formatSizeCompact(daylimittrafic),
                        AppUtils.formatSizeCompact(todaytrafic),
                        AppUtils.formatSizeCompact(todaytrafic-daylimittrafic));
                traficExceedText.setText(formatinfo);

            } else if (bundle != null) {
                double monthTrafic = bundle.getDouble("monthTraffic");
                double baseTraffic = bundle.getDouble("baseTraffic");
                double maxTraffic = bundle.getDouble("maxTraffic");

                // Monthly usage includes the base traffic. With monthTraffic 900, baseTraffic 200
                // and maxTraffic 1000, the message shows 1100 used and 100 over.
                formatinfo = String.format(getString(R.string.trafic_month_limit_notify),
                        AppUtils.formatSizeCompact(maxTraffic),
                        AppUtils.formatSizeCompact(monthTrafic+baseTraffic),
                        AppUtils.formatSizeCompact(monthTrafic+baseTraffic - maxTraffic));

                traficExceedText.setText(formatinfo);
            }
        }

        CheckBox cb = (CheckBox) vlayout
                .findViewById(R.id.cb_traffic_warn_dlg);
        cb.setVisibility(View.VISIBLE);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Checking the box stores the flag for the current type together with the time it
                // was checked. Unchecking only clears the flag and leaves the stored time
                // unchanged.
                switch (dialogType) {
                    case 1:
                        TrafficDefenseConfig.setMonthWarnCb(
                                TrafficWarningMonthDialog.this, isChecked);
                        if (isChecked)
                            TrafficDefenseConfig.setMonthWarnCbTime(
                                    TrafficWarningMonthDialog.this,
                                    System.currentTimeMillis());
                        break;
                    case 2:
                        TrafficDefenseConfig.setDayWarnCb(
                                TrafficWarningMonthDialog.this, isChecked);
                        if (isChecked)
                            TrafficDefenseConfig.setDayWarnCbTime(
                                    TrafficWarningMonthDialog.this,
                                    System.currentTimeMillis());
                        break;
                }
            }
        });

        AlertDialog.Builder altDialog = new AlertDialog.Builder(this);

        Button btnCancel = (Button) vlayout.findViewById(R.id.negative_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                TrafficWarningMonthDialog.this.finish();
            }
        });

        Button btnStartSetting = (Button) vlayout
                .findViewById(R.id.positive_button);
        btnStartSetting.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), TrafficSettingActivity.class);
                startActivity(intent);

                dialog.cancel();
                TrafficWarningMonthDialog.this.finish();
            }
        });

        dialog = altDialog.create();
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O onwards and
        // TYPE_SYSTEM_ALERT before it. The type is set before show so the window is added with it.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        dialog.getWindow().setType(windowType);

        dialog.setCanceledOnTouchOutside(false);
        // Back closes the dialog and finishes the activity together, so no empty activity is left
        // behind. Other keys return false and fall through to the default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();
                        TrafficWarningMonthDialog.this.finish();
                        return true;
                }
                return false;
            }
        });
        dialog.show();
        // The builder was given no view, so the inflated layout is placed into the window after
        // show and replaces the dialog's default content.
        dialog.getWindow().setContentView(vlayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests a window without a title bar, which has to happen before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Dismissing here keeps dialogs from stacking, because onResume builds a new one every
        // time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        showWarningDialog();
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
