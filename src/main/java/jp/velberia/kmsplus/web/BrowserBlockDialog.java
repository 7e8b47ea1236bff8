/*
 * Shows a message in a system overlay dialog that back and outside touches cannot cancel; both
 * buttons only dismiss it. The view is inflated once in the constructor. show binds the text and
 * click handlers, picks the overlay window type for the SDK level and displays the dialog. It does
 * nothing when the overlay permission is missing.
 */
package jp.velberia.kmsplus.web;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;

public class BrowserBlockDialog {

    private Context context;
    private Dialog dialog;
    private View contentView;

    public BrowserBlockDialog(Context context){
        Log.d("WebNotificationDialog", "WebNotificationDialogView");
        this.context = context;
        dialog = new Dialog(context, R.style.Theme_dialog_lock);
        contentView = View.inflate(context, R.layout.layout_browser_block_dialog, null);
    }

    /**
     * title goes into the content TextView; this layout has no separate title view.
     */
    private void bindContent(View view, String title){
        TextView titleView = view.findViewById(R.id.browser_block_dialog_content);
        titleView.setText(title);
        Button negativeButton = view.findViewById(R.id.browser_block_dialog_negative_button);
        negativeButton.setText(R.string.cancer);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button positiveButton = view.findViewById(R.id.browser_block_dialog_positive_button);
        positiveButton.setText(R.string.enter);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void show(String title){
        if (!AppUtils.canDrawOverlays(context)){
            Log.d("WebNotificationDialog", "no overlay permission");
            return;
        }
        dialog.setContentView(contentView);
        Log.d("WebNotificationDialog", "show dialog");
        bindContent(contentView, title);
        // Android O and later require TYPE_APPLICATION_OVERLAY for overlay windows; older versions
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // With both disabled, the buttons are the only way to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

}
