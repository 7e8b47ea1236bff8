/*
 * Shows a two-button popup as an overlay window above other apps and closes it when a "finishView"
 * broadcast arrives. The constructor inflates the layout and registers the receiver, and
 * dismissing the dialog unregisters it. show registers it again if needed. So the receiver stays
 * registered from construction or show until dismissal or a refused show. Without overlay
 * permission, show drops the receiver and displays nothing.
 */
package jp.velberia.kmsplus.anti;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;

public class NotificationDialog {
    private Dialog dialog;
    private Context context;
    private View view;
    /**
     * Prevents unregistering twice, which would throw, and registering twice.
     */
    private boolean receiverRegistered;
    
    public NotificationDialog(Context context) {
        Log.d("WebNotificationDialog", "WebNotificationDialogView");
        this.context = context;
        dialog = new Dialog(context, R.style.Theme_dialog_lock); 
        
        view = View.inflate(context, R.layout.push_notify_dialog, null);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("finishView");
        context.registerReceiver(receiver, filter);
        receiverRegistered = true;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface d) {
                unregisterFinishReceiver();
            }
        });
    }

    private void unregisterFinishReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * Dismissing here also unregisters this receiver through the dismiss listener.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("finishView")) {
                        if (dialog != null) {
                                dialog.dismiss();
                        }
                }
        }
    };
    
    /**
     * The cancel button only dismisses and is hidden for the scheduled-scan title. The positive
     * button opens the scan screen when bannerType is non-zero and always dismisses. bannerTitle
     * must be non-null.
     */
    private void bindButtons(View popupView, String bannerTitle, final int bannerType, String bannerDetail) {
        TextView dialogContent = (TextView) popupView.findViewById(R.id.push_notify_dialog_content);
        dialogContent.setText(bannerDetail);

        Button cancelButton = (Button) popupView.findViewById(R.id.push_notify_dialog_negative_button);
        cancelButton.setText(R.string.cancer);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (bannerTitle.equals("action_schduling_scan")) {
            // 定时扫描
            cancelButton.setVisibility(View.GONE);
        }
               
        Button enterButton = (Button) popupView.findViewById(R.id.push_notify_dialog_positive_button);
        enterButton.setText(R.string.enter);
        enterButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {
                if (bannerType != 0) {
                    Intent intent = new Intent(context, AntiScanMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK is required when the context starting the activity may not be an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                dialog.dismiss();
            }
        });
    }

    public void show(String bannerTitle, int bannerType, String bannerDetail) {
        // The dismiss listener never runs for a dialog that is not shown, so the receiver is
        // released here.
        if (!AppUtils.canDrawOverlays(context)) {
            Log.d("WebNotificationDialog", "no overlay permission");
            unregisterFinishReceiver();
            return;
        }
        
        dialog.setContentView(view);
        Log.d("WebNotificationDialog", "show dialog");
        
        bindButtons(view, bannerTitle, bannerType, bannerDetail);

        // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use the
        // system alert type.
        if (Build.VERSION.SDK_INT >= 26) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Restores the receiver after an earlier dismissal, so repeated show calls on one instance
        // still react to finishView.
        if (!receiverRegistered) {
            context.registerReceiver(receiver, new IntentFilter("finishView"));
            receiverRegistered = true;
        }
        dialog.show();
    }
}
