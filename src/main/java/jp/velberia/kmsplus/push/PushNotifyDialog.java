/*
 * Shows a modal dialog for one push message with a title, body and two buttons whose labels are
 * given by the caller, and leaves the positive action to a subclass through onPositiveClick. The
 * constructor only stores the values; show validates them, inflates the push_notify_dialog layout,
 * wires the buttons and displays it. Any cancel of the dialog, including the one each button
 * performs, finishes the hosting Activity when the context passed to show is an Activity.
 */
package jp.velberia.kmsplus.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

public abstract class PushNotifyDialog {

	private AlertDialog dialog = null;

	/**
	 * Zero means unset: show refuses to display while it is 0.
	 */
	protected int pushId = 0;

	protected String actionData = null;
	protected Context context = null;
	private String title = null;
	private String content = null;
	private String positiveLabel = null;
	private String negativeLabel = null;

	protected abstract void onPositiveClick(String action_data);

	public PushNotifyDialog(final int push_id, final String action_data, final String title,
			final String content, final String positive_label, final String negative_label) {
		this.pushId = push_id;
		this.actionData = action_data;
		this.title = title;
		this.content = content;
		this.positiveLabel = positive_label;
		this.negativeLabel = negative_label;
	}

	public void show(final Context ctx) {
		// Every text field and the action data must be non-null and the id non-zero, otherwise
		// nothing is shown and only a log entry is written.
		if (title == null || content == null || positiveLabel == null || negativeLabel == null
				|| actionData == null || pushId == 0) {
			Log.e("PushNotifyDialog", "Absence of params.");
			return;
		}
		this.context = ctx;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.push_notify_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		Button negativeBtn = (Button) layout
				.findViewById(R.id.push_notify_dialog_negative_button);
		negativeBtn.setText(negativeLabel);
		negativeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel also fires the cancel listener set below, which finishes an Activity host
				// as well.
				dialog.cancel();
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});

		Button positiveBtn = (Button) layout
				.findViewById(R.id.push_notify_dialog_positive_button);

		positiveBtn.setText(positiveLabel);
		positiveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The subclass action runs first; the cancel that follows closes the dialog and,
				// through the cancel listener, finishes an Activity host.
				onPositiveClick(actionData);
				dialog.cancel();
			}
		});

		TextView titleView = (TextView) layout.findViewById(R.id.push_notify_dialog_title);
		titleView.setText(title);
		TextView contentView = (TextView) layout.findViewById(R.id.push_notify_dialog_content);
		contentView.setText(content);

		builder.setView(layout);
		dialog = builder.create();

		// Outside taps do not cancel, so the dialog closes only through its buttons or another
		// cancel such as the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});

		dialog.show();
	}

}
