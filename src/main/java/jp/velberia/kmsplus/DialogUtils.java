/*
 * Builds and shows the app's dialogs: a progress spinner that is returned unshown, two-button and
 * one-button tip dialogs inflated from layout_tip_dialog, a plain item list, and a license tip
 * that may add a clickable link. The tip dialogs share one pattern. Click handlers are attached to
 * the buttons first, the AlertDialog is created after that, and each button then gets that dialog
 * as its tag so the handler can read it back and dismiss it. The *ById variants only resolve a
 * string resource and delegate to the String versions.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

public class DialogUtils {
	/**
	 * Returns the dialog without showing it, so the caller controls show and dismiss. Neither
	 * branch lets Back cancel it, which leaves the button wired to cancelClickListener as the only
	 * way out for the user.
	 */
	public static Dialog createProgressDialog(Activity act, int resid, DialogInterface.OnClickListener cancelClickListener)
	{
		Dialog progressDialog = null;
		// Below Android O the platform ProgressDialog is used. From O on, an AlertDialog with an
		// inflated spinner layout takes its place, and its cancel button sits in the positive slot
		// rather than the negative one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			progressDialog = new ProgressDialog(act);
			((ProgressDialog)progressDialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
			((ProgressDialog)progressDialog).setMessage(act.getString(resid));// 设置提示信息
			((ProgressDialog)progressDialog).setIndeterminate(false);// 设置进度条是否为不明确
			((ProgressDialog)progressDialog).setCancelable(false);// 设置进度条是否可以按退回键取消
			((ProgressDialog)progressDialog).setCanceledOnTouchOutside(false);
			((ProgressDialog)progressDialog).setButton(DialogInterface.BUTTON_NEGATIVE, act.getString(R.string.cancer), cancelClickListener);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			View progressDialogView = LayoutInflater.from(act).inflate(R.layout.layout_text_progressbar_circle, null);
			TextView message = progressDialogView.findViewById(R.id.layout_text_progressbar_text);
			// resid is a string resource id, so the TextView resolves it itself here, while the
			// older branch calls getString.
			message.setText(resid);
			builder.setView(progressDialogView);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.cancer, cancelClickListener);
			progressDialog = builder.create();
		}

		return progressDialog;
	}
	public static void showTipDialogById(Activity act, int iconid, int titileId, int contentId, View.OnClickListener confirmClickListener)
	{
		// A contentId of 0 means no content. The empty string then makes showTipDialog skip the
		// content TextView, which keeps the layout's own text.
		String content = "";
		if (contentId != 0)
		{
			content = act.getString(contentId);
		}
		showTipDialog(act, iconid, titileId, content, confirmClickListener);
	}
	public static void showTipDialog(Activity act, int iconid, int titileId,
									 String content, View.OnClickListener confirmClickListener)
	{
		LayoutInflater inflater = (LayoutInflater) act.getLayoutInflater();
		View layout = inflater.inflate(R.layout.layout_tip_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(act);

		// A titleId of 0 leaves the title view as it was inflated.
		if (titileId != 0)
		{
			TextView title = (TextView)layout.findViewById(R.id.title);
			title.setText(titileId);
		}

		if (!TextUtils.isEmpty(content))
		{
			TextView text = (TextView)layout.findViewById(R.id.content);
			text.setText(content);
		}

		Button nagetiveButton = (Button) layout.findViewById(R.id.nagetive_button);
		// The dialog is read from the button tag at click time because the dialog does not exist
		// yet when this listener is attached.
		nagetiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((AlertDialog)view.getTag()).dismiss();
			}
		});
		Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (confirmClickListener != null)
				{
					confirmClickListener.onClick(view);
				}
				((AlertDialog)view.getTag()).dismiss();
			}
		});

		builder.setView(layout);
		AlertDialog dialog = builder.create();
		// Both handlers cast these tags back to AlertDialog, so the tags are set before the dialog
		// is shown.
		nagetiveButton.setTag(dialog);
		positiveButton.setTag(dialog);
		dialog.show();
	}

	public static void showListDialog(Activity act, int iconid, int titileId,
									  String[] items, DialogInterface.OnClickListener clickListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		// Zero icon or title ids leave the builder defaults. A tap on an item calls clickListener
		// with that item's index, and the list dialog then closes.
		if (iconid != 0)
		{
			builder.setIcon(iconid);
		}
		if (titileId != 0)
		{
			builder.setTitle(titileId);
		}
		builder.setItems(items, clickListener);
		builder.create().show();
	}
	public static void showSingleButtonTipDialogById(Activity act, int iconid, int titileId,
													 int contentId, View.OnClickListener confirmClickListener)
	{
		String content = "";
		if (contentId != 0)
		{
			content = act.getString(contentId);
		}
		showSingleButtonTipDialog(act, iconid, titileId, content, confirmClickListener);
	}
	public static void showSingleButtonTipDialog(Activity act, int iconid, int titileId,
												 String content, View.OnClickListener confirmClickListener)
	{
		LayoutInflater inflater = (LayoutInflater) act.getLayoutInflater();
		View layout = inflater.inflate(R.layout.layout_tip_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(act);

		if (titileId != 0)
		{
			TextView title = (TextView)layout.findViewById(R.id.title);
			title.setText(titileId);
		}

		if (!TextUtils.isEmpty(content))
		{
			TextView text = (TextView)layout.findViewById(R.id.content);
			text.setText(content);
		}
		Button nagetiveButton = (Button) layout.findViewById(R.id.nagetive_button);
		// Uses the same layout as showTipDialog, with the negative button hidden so that confirm
		// is the only button.
		nagetiveButton.setVisibility(View.GONE);
		Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (confirmClickListener != null)
				{
					confirmClickListener.onClick(view);
				}
				((AlertDialog)view.getTag()).dismiss();
			}
		});

		builder.setView(layout);
		AlertDialog dialog = builder.create();
		nagetiveButton.setTag(dialog);
		positiveButton.setTag(dialog);
		dialog.show();
	}
	public static void showLicenseTipDialog(Activity act, int iconid, int titileId,
											String content, View.OnClickListener confirmClickListener)
	{
		LayoutInflater inflater = (LayoutInflater) act.getLayoutInflater();
		View layout = inflater.inflate(R.layout.layout_tip_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(act);

		if (titileId != 0)
		{
			TextView title = (TextView)layout.findViewById(R.id.title);
			title.setText(titileId);
		}

		if (!TextUtils.isEmpty(content))
		{
			TextView text = (TextView)layout.findViewById(R.id.content);
			text.setText(content);
		}
		// Unless the edition check holds, the second content view is made visible and shows an
		// HTML anchor to the Apache License 2.0 page, with the open_license string as its text.
		// LinkMovementMethod makes the anchor open when tapped.
		if (!AppConfig.isEdition108Check()) {
			Spanned spanned = Html.fromHtml("<a href='http://www.apache.org/licenses" +
					"/LICENSE" +
					"-2.0'>" + layout.getResources().getString(R.string.open_license) + "</a>");
			final TextView textView = (TextView) layout.findViewById(R.id.content2);
			textView.setVisibility(View.VISIBLE);
			textView.setText(spanned);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		Button nagetiveButton = (Button) layout.findViewById(R.id.nagetive_button);
		nagetiveButton.setVisibility(View.GONE);
		Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (confirmClickListener != null)
				{
					confirmClickListener.onClick(view);
				}
				((AlertDialog)view.getTag()).dismiss();
			}
		});

		builder.setView(layout);
		AlertDialog dialog = builder.create();
		nagetiveButton.setTag(dialog);
		positiveButton.setTag(dialog);
		dialog.show();
	}
}
