/*
 * Shows an over-limit traffic warning as a system overlay dialog hosted by an activity with no
 * content of its own. Each onResume rebuilds the dialog from the launching intent's extras: a
 * daily-limit message when the daylimit flag is set, a monthly one otherwise. Each onPause
 * dismisses it. A checkbox stores, per warning type, whether it is ticked and when it was ticked.
 * The positive button opens TrafficSettingActivity; either button, or Back, closes the dialog and
 * finishes the activity.
 */
package jp.velberia.kmsplus.traffic;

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

public class TrafficWarningDialog extends Activity {
    private AlertDialog dialog;
    /**
     * 1 means monthly and 2 means daily. It is set while the message is built and read later by
     * the checkbox listener.
     */
    int warnType;

    private void showWarningDialog() {
        // Without overlay permission, the method returns before building anything and the activity
        // stays open showing nothing.
        if(!AppUtils.canDrawOverlays(this)){
            return;
        }
        // Monthly is the default; it switches to 2 only when the extras carry daylimit as true.
        warnType = 1;
        final View contentView = this.getLayoutInflater().inflate(R.layout.layout_traffic_warning_dialog, null);
        final Intent intent = getIntent();
        DecimalFormat df = new DecimalFormat("0.00");
        TextView msg = (TextView) contentView.findViewById(R.id.trafic_exceed_notifi);
        // With no intent or no extras, the message keeps whatever text the layout gives it.
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null && b.getBoolean("daylimit")) {
                warnType = 2;
                double todayTraffic = b.getDouble("todaytrafic");
                long dayLimitTraffic = b.getLong("daylimittrafic");

                String msgstr = getString(R.string.trafic_day_limit_notify);
                // The format arguments are the limit, today's use and the excess, which is use
                // minus limit; for example, a limit of 100 and use of 130 give an excess of 30.
                msgstr = String.format(msgstr, AppUtils.formatSizeCompact((double) dayLimitTraffic), AppUtils.formatSizeCompact(todayTraffic), AppUtils.formatSizeCompact(todayTraffic - (double)dayLimitTraffic));
                msg.setText(msgstr);
            } else if (b != null) {
                // Use is monthTraffic plus baseTraffic, and the excess is that sum minus
                // maxTraffic. Missing keys read as 0 through Bundle.getDouble's default.
                double lSetTraffic = b.getDouble("monthTraffic");
                double lBaseTraffic = b.getDouble("baseTraffic");
                double dMonthLimitTraffic = b.getDouble("maxTraffic");
                String msgstr = getString(R.string.trafic_month_limit_notify);
                msgstr = String.format(msgstr, AppUtils.formatSizeCompact(dMonthLimitTraffic),
                        AppUtils.formatSizeCompact(lSetTraffic + lBaseTraffic),
                        AppUtils.formatSizeCompact(lSetTraffic + lBaseTraffic - dMonthLimitTraffic));
                msg.setText(msgstr);
            }
        }

        final CheckBox cb = ((CheckBox) contentView.findViewById(R.id.cb_traffic_warn_dlg));
        cb.setVisibility(View.VISIBLE);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Ticking stores the flag and the current time under the keys for the current
                // type. Unticking stores only false, leaving the earlier time in place.
                switch (warnType) {
                    case 1:
                        TrafficDefenseConfig.setMonthWarnCb(TrafficWarningDialog.this, arg1);
                        if (arg1) {
                            TrafficDefenseConfig.setMonthWarnCbTime(TrafficWarningDialog.this,
                                    Long.valueOf(System.currentTimeMillis()));
                        }
                        break;
                    case 2:
                        TrafficDefenseConfig.setDayWarnCb(TrafficWarningDialog.this, arg1);
                        if (arg1) {
                            TrafficDefenseConfig.setDayWarnCbTime(TrafficWarningDialog.this,
                                    System.currentTimeMillis());
                        }
                    default:
                        break;
                }
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Button btn = (Button) contentView.findViewById(R.id.negative_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons close the dialog and then finish the host activity, so no blank
                // activity stays behind.
                dialog.cancel();
                finish();
            }
        });
        btn = (Button) contentView.findViewById(R.id.positive_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(getApplicationContext(), TrafficSettingActivity.class);
                startActivity(it);
                dialog.cancel();
                finish();
            }
        });

        dialog = builder.create();
        // From API 26, app overlays must use TYPE_APPLICATION_OVERLAY; earlier releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= 26)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(false);
        // Back dismisses the dialog, finishes the activity and consumes the key; other keys get
        // default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                    return true;
                } else {
                    return false;
                }
            }
        });

        dialog.show();
        // The content is set on the window after show. Showing runs the dialog's own content setup
        // first, which would replace a view set earlier.
        dialog.getWindow().setContentView(contentView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but before any content is set, which window features
        // require.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Because onResume builds a new dialog each time, dismissing here keeps a pause and resume
        // cycle from stacking two dialogs.
        if (null != dialog && dialog.isShowing()) {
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
