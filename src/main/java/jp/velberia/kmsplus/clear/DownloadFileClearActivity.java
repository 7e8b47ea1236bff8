/*
 * Download variant of the shared file-clear screen: it supplies scan type 2, sets its own title
 * and layout before the base onCreate, reports the launch by class name, and answers a tap on a
 * child row by opening the operation dialog for that group and child.
 */
package jp.velberia.kmsplus.clear;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.PurchaseTracker;

public class DownloadFileClearActivity extends AbsFileClearActivity {
	private String tag = "DownloadFileClearActivity";

	@Override
	protected int getScanType() {
		// Scan type for the shared file-clear screen; the big-file screen passes 1.
		return 2;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Log.d(tag, "onChildClick");
		super.showOperationDialog(groupPosition, childPosition);
		// Returning false reports the click as not handled by this listener, so the list's default
		// child-click handling still runs after the dialog is opened.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.clear_download_file);
		inflateContent(R.layout.activity_download_file_clear);
		super.onCreate(savedInstanceState);
		PurchaseTracker.reportLaunch(getBaseContext(), DownloadFileClearActivity.class.getSimpleName());
	}

}
