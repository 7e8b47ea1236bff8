/*
 * Builds a modal dialog from a custom layout that shows one file's formatted size and its path,
 * with Cancel and Open buttons. Open passes the same FileInfo to the optional listener and then
 * dismisses the dialog; Cancel only dismisses it. The listener field is read at click time, so
 * setOpenListener can be called after construction, as long as it happens before the user taps
 * Open.
 */
package jp.velberia.kmsplus.clear;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

public class FilePropertyDialog {
	
	private FileInfo fileInfo;
	private Dialog dialog;
	private TextView sizeText;
	OnOpenListener openListener;
	
	
	public FilePropertyDialog(Activity activity, FileInfo info){
		this.fileInfo = info;
		LayoutInflater inflater = activity.getLayoutInflater();
		View content = inflater.inflate(R.layout.dialog_file_property, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(content);
		dialog  = builder.create();
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);

		TextView titleText = (TextView)content.findViewById(R.id.title);
		titleText.setText(R.string.file_property_dialog_title);

		sizeText = (TextView)content.findViewById(R.id.file_dialog_text);
		
		// The path is HTML-escaped before the string goes through Html.fromHtml, so a path
		// containing < or & is shown literally rather than read as markup. The byte count is
		// turned into a readable unit for display.
		Spanned spanned = Html.fromHtml(activity.getString(R.string.file_property_dialog_des,
				Formatter.formatFileSize(activity, fileInfo.fileSize),
				TextUtils.htmlEncode(fileInfo.filePath)));
		sizeText.setText(spanned);
		
		Button btnCancel = (Button)content.findViewById(R.id.file_dialog_btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button btnOpen = (Button)content.findViewById(R.id.file_dialog_btn_open);
		btnOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open also works without a listener; the dialog then simply closes.
				if (openListener != null) {
					openListener.onOpen(fileInfo);
				}
				
				dialog.dismiss();
			}
		});
	}
	
	public void show(){
		dialog.show();
	}
	
	public void setOpenListener(OnOpenListener listener){
		this.openListener = listener;
	}

	public static interface OnOpenListener{
		void onOpen(FileInfo fileInfo);
		
	}
}
