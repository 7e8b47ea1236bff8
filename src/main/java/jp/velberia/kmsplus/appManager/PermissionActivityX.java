package jp.velberia.kmsplus.appManager;

import android.content.Intent;
import android.os.Bundle;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.BaseActivity;

/**
 * Permission manager screen opened from the main screen. It shows PermissionManagerPage, scans on
 * start and hands results back to the page, which rescans after a group's app list.
 */
public class PermissionActivityX extends BaseActivity {
	private PermissionManagerPage page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.app_mgr_permission_mgr);
		page = new PermissionManagerPage(this);
		setContentLayout(page.getRootView());
		super.onCreate(savedInstanceState);
		page.refreshList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		page.onActivityResult(requestCode, resultCode, data);
	}
}
