/*
 * Shows a push notification as a system overlay dialog with a title, text and cancel and confirm
 * buttons. showFromJson parses the message and keeps it only if its version and oemid match this
 * build or are "*". It then stores it through PushDatabase and calls show. show needs the overlay
 * permission; it binds the texts and button actions onto the view inflated once in the
 * constructor, sets the window type, registers finishReceiver and displays the dialog, and every
 * dismissal unregisters the receiver. The confirm button opens an app screen for type 1 or a web
 * URL for type 2 before dismissing.
 */
package jp.velberia.kmsplus.notify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PhoneSafeSetActivity;
import jp.velberia.kmsplus.push.PushDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifyDialog {

    /**
     * Used to start activities; when it is an Activity it is finished after the confirm button's
     * launch attempt.
     */
    private Context context;
    private Dialog dialog;
    /**
     * Inflated once and rebound on each show.
     */
    private View view;

    public PushNotifyDialog(Context context){
        Log.d("WebNotificationDialog", "WebNotificationDialogView");
        this.context = context;
        dialog = new Dialog(context, R.style.Theme_dialog_lock);
        view = View.inflate(context, R.layout.push_notify_dialog, null);

        // finishReceiver is a field initialiser, so it is already set here even though it is
        // declared below. It is registered in show() and unregistered when the dialog is dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                PushNotifyDialog.this.context.getApplicationContext().unregisterReceiver(finishReceiver);
            }
        });
    }

    /**
     * Dismisses the dialog on a "finishView" broadcast, which in turn unregisters this receiver
     * through the dismiss listener.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finishView")) {
                if (dialog != null){
                    dialog.dismiss();
                }
            }
        }
    };

    /**
     * type selects how destination is read; a type other than 1 or 2, or a destination matching
     * nothing, leaves intent null, so confirm only dismisses.
     */
    private void bindContent(View view, final int type, String title, final String destination, String content){
        TextView titleView = view.findViewById(R.id.push_notify_dialog_title);
        titleView.setText(title);

        TextView contentView = view.findViewById(R.id.push_notify_dialog_content);
        contentView.setText(content);
        Button negativeButton = view.findViewById(R.id.push_notify_dialog_negative_button);
        negativeButton.setText(R.string.cancer);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button positiveButton = view.findViewById(R.id.push_notify_dialog_positive_button);
        positiveButton.setText(R.string.enter);
        final int notifyType = type;
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {
                Intent intent = null;
                switch (notifyType) {
                    case 1:
                        // destination names a screen of the app
                        if (destination.equals("dest:set")) {
                            intent = new Intent(context, PhoneSafeSetActivity.class);
                        } else if (destination.equals("dest:update")) {
                            intent = new Intent(context, PhoneSafeSetActivity.class);
                            // Same screen as dest:set, with an "update" extra set to true.
                            intent.putExtra("update", true);
                        } else if (destination.equals("dest:main")) {
                            intent = new Intent(context, NewMainActivity.class);
                        }
                        break;
                    case 2:
                        // destination is a URL to open
                        if (URLUtil.isNetworkUrl(destination)) {
                            // Reached only for http or https URLs; the browsable category limits
                            // the match to activities that accept web links.
                            Uri uri = Uri.parse(destination);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        }
                        break;
                }
                if (intent != null) {
                    // NEW_TASK lets the launch work even when context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // If the launch throws and context is not an Activity, the dialog is dismissed
                    // and the method returns early; whenever context is an Activity, the finally
                    // block finishes it whether or not the launch worked.
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        if (!(context instanceof Activity)) {
                            dialog.dismiss();
                            return;
                        }
                    } finally {
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                }
                dialog.dismiss();
            }
        });
    }
    public void show(int type, String title, String destination, String content){
        if (!AppUtils.canDrawOverlays(context)){
            Log.d("WebNotificationDialog", "no overlay permission");
            return;
        }
        dialog.setContentView(view);
        Log.d("WebNotificationDialog", "show dialog");
        bindContent(view, type, title, destination, content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Outside touches and back both dismiss, so the dismiss listener still unregisters the
        // receiver.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finishView");
        // A "finishView" broadcast dismisses the dialog.
        context.getApplicationContext().registerReceiver(finishReceiver, intentFilter);
        dialog.show();
    }

    /**
     * All seven keys must be present, or getInt/getString throws, the exception is printed and
     * nothing is stored or shown. The notification is stored before show runs, so it is recorded
     * even when show returns for lack of overlay permission.
     */
    public void showFromJson(Context context, String jsonStr){
        if (null == jsonStr){
            return;
        }
        try {
            JSONObject object = new JSONObject(jsonStr);
            int type = object.getInt("type");
            String title = object.getString("title");
            String content = object.getString("content");
            String destination = object.getString("destination");
            String version = object.getString("version");
            String oemid = object.getString("oemid");
            String date = object.getString("date");
            if (content != null && date != null && destination != null && oemid != null
                    && title != null && version != null){
                // "*" matches any version or OEM id
                if (version.equals("*")  || version.equals(AppConfig.VersionInfo.getMajorVersion())){
                    // oemid is compared with the version name, not the major version.
                    if (oemid.equals("*") || oemid.equals(AppConfig.VersionInfo.getVersionName())){
                        PushDatabase.insertNotification(context, type, title, content, destination);
                        show(type, title, destination, content);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

}
