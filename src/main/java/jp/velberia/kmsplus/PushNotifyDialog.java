/*
 * Wraps an AlertDialog around a custom layout with a title, body text and two buttons, set through
 * the setter methods. The view is built in the constructor, so setters work before show(). The
 * negative button cancels the dialog unless replaced. The positive button has no listener until
 * one is set.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

/**
 * 公共对话框
 */

public class PushNotifyDialog {

    private View rootView;
    private TextView titleView, contentView;
    private Button positiveButton, negativeButton;
    private AlertDialog dialog;
    private Activity activity;

    public PushNotifyDialog(Activity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view is attached only when show() sets it as the
        // dialog's content.
        rootView = inflater.inflate(R.layout.show_oem12_start_dialog, null);
        titleView = (TextView) rootView.findViewById(R.id.push_notify_dialog_title);
        contentView = (TextView) rootView.findViewById(R.id.push_notify_dialog_content);
        contentView.setGravity(Gravity.LEFT);
        negativeButton = (Button)rootView.findViewById(R.id.push_notify_dialog_negative_button);
        positiveButton = (Button)rootView.findViewById(R.id.push_notify_dialog_positive_button);

        // Created without a view; show() attaches rootView.
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(false);

        negativeButton.setText(activity.getString(R.string.back));
        positiveButton.setText(activity.getString(R.string.enter));

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() rather than dismiss(), so any cancel listener set on the dialog also
                // fires.
                dialog.cancel();
            }
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Replaces the default cancel handler; the new listener must close the dialog itself if it
     * should close.
     */
    public void setNegativeClickListener(View.OnClickListener l) {
        negativeButton.setOnClickListener(l);
    }

    public void setNegativeText(String text){
        negativeButton.setText(text);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void show() {
        dialog.show();
        // Must come after show(), because AlertDialog installs its own layout on first show and
        // would replace a view set earlier.
        dialog.setContentView(rootView);
    }

    /**
     * No default handler exists; a listener that should close the dialog has to call dismiss().
     */
    public void setPositiveClickListener(View.OnClickListener l) {
        positiveButton.setOnClickListener(l);
    }

    public void setContentText(String text) {
        contentView.setText(text);
    }

    public void setCanceledOnTouchOutside(boolean target) {
        dialog.setCanceledOnTouchOutside(target);
    }

    public void setPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

}
