/*
 * Lists the apps named in the "pkgs" intent extra, showing icon and label and sorted by label,
 * under a header from "name" and an intro text from "intro". Tapping a row opens the settings
 * screen for that package with request code 1. When that screen returns, the row is dropped if the
 * package is no longer installed.
 */
package jp.velberia.kmsplus.appManager;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.procesManager.AppSettingsIntents;

public class PermissionActivity extends BaseActivity {
	
	String appName;
	ListView listView;
	SimpleAdapter adapter;
	Intent intent;
	ArrayList<HashMap<String, Object>> items;
	/**
	 * The row last tapped; onActivityResult uses it to check whether that package was removed
	 * while its settings screen was open.
	 */
	HashMap<String, Object> selectedItem;
	ArrayList<String> packageNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		intent = getIntent();
		// "pkgs" must be present, because setupAppList iterates it without a null check.
		packageNames = intent.getStringArrayListExtra("pkgs");
		appName = intent.getStringExtra("name");
		setHeaderTitle(appName);
		inflateContent(R.layout.activity_permission);
		super.onCreate(savedInstanceState);
		setupAppList();
	}
	
	private void setupAppList() {
		((TextView) findViewById(R.id.tv_introduce)).setText(intent.getStringExtra("intro"));
		listView = (ListView) findViewById(R.id.lv_activity_permission);
		PackageManager packageManager = getPackageManager();
		String name;
		Drawable icon;
		items = new ArrayList<HashMap<String,Object>>();
		// A package that cannot be resolved still gets a row, with an empty name and a null icon;
		// the empty name sorts before every other label.
		for (String pkg : packageNames){
			icon = null;
			name = "";
			try {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkg, 0);
				icon = packageManager.getApplicationIcon(applicationInfo);
				name = applicationInfo.loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", name);
			item.put("icon", icon);
			item.put("pkg", pkg);
			items.add(item);
		}
		// String.compareTo is case-sensitive, so "Zoo" sorts before "alpha" because 'Z' (90) is
		// less than 'a' (97).
		Collections.sort(items, new Comparator<HashMap<String,Object>>() {
			public int compare(HashMap<String,Object> lhs, HashMap<String,Object> rhs) {
				return ((String)lhs.get("name")).compareTo(((String)rhs.get("name")));
			}
		});
		adapter = new SimpleAdapter(getApplicationContext(), items, R.layout.listitem_permission1,
				new String[]{"name", "icon"}, new int[]{R.id.tv_name, R.id.iv_icon});
		listView.setAdapter(adapter);
		// Handles Drawable-to-ImageView binding itself and returns false for everything else, so
		// SimpleAdapter's default binding still sets the name text.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {			
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view instanceof ImageView 
						&& data instanceof Drawable) {
					ImageView iv = (ImageView) view;
					iv.setImageDrawable((Drawable) data);
					return true;
				} else return false; 
			}
		});
		listView.setSelector(R.drawable.list_corner_shape);

		listView.setOnItemClickListener(
				new ListView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// getItem returns the same map object stored in items, which lets
						// items.remove(selectedItem) later find and drop exactly this row.
						HashMap<String,Object> item = (HashMap<String,Object>) adapter.getItem(position);
						String pkgName = (String) item.get("pkg");
						selectedItem = item; 
						startActivityForResult(AppSettingsIntents.forPackage(pkgName), 1);
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
   		// Code 1 matches the startActivityForResult call above. The row is removed only if the
   		// package is gone, for example after an uninstall from the settings screen.
   		if (requestCode == 1) {
			if (selectedItem != null){
				String pkgName = (String) selectedItem.get("pkg");
				if (!AppUtils.isPackageInstalled(this, pkgName)){
					items.remove(selectedItem);
					adapter.notifyDataSetChanged(); 
				}
			}
   		}
	}
}
