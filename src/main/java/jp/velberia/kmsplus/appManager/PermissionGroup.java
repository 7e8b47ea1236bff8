package jp.velberia.kmsplus.appManager;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the permission manager: the permissions it covers and the packages that request any
 * of them. The intent opens PermissionActivity and carries the packages list itself as "pkgs", so
 * it always holds the latest scan.
 */
public class PermissionGroup {
	public String name;
	public String intro;
	public int iconResId;
	public List<String> permissions = new ArrayList<String>();
	public ArrayList<String> packages = new ArrayList<String>();
	public Intent intent;

	public PermissionGroup(Context context) {
		intent = new Intent(context, PermissionActivity.class);
		intent.putStringArrayListExtra("pkgs", packages);
	}
}
