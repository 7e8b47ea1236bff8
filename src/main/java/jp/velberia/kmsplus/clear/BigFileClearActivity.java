/*
 * Big-file variant of the shared file-clear screen: it supplies scan type 1, sets its title and
 * layout before the base onCreate runs, then reports the launch by class name.
 */
package jp.velberia.kmsplus.clear;

import android.os.Bundle;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.PurchaseTracker;

public class BigFileClearActivity extends AbsFileClearActivity {
	@Override
	protected int getScanType() {
		// Scan type for the shared file-clear screen; the download screen passes 2.
		return 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.clear_big_file);
		inflateContent(R.layout.activity_big_file_clear);
		super.onCreate(savedInstanceState);
		PurchaseTracker.reportLaunch(getBaseContext(), BigFileClearActivity.class.getSimpleName());
	}
}
