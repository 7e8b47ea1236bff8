/*
 * Lists cached dangerous apps and APK files from scan results and lets the user uninstall or
 * delete them. onCreate takes the ScanResultCache singleton, shows loading, and setupList starts a
 * background thread. That thread turns each ScanItem into a row map through fillItem and posts
 * rows in batches to the main-thread handler, which appends them to the adapter's list. A click
 * starts an uninstall (request 0) or deletes the file, falling back to a document-tree picker
 * (request 1). onActivityResult uses pendingPosition to find that row, then updates it and the
 * cache.
 */
package jp.velberia.kmsplus.anti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.TextViewBinder;

@SuppressLint("HandlerLeak")
public class DangerAppActivity extends BaseActivity {

	private ListView listView;
	private ScanResultCache resultCache;
	private boolean paused;
	private SimpleAdapter adapter;
	private List<HashMap<String, Object>> items;
	private Uri documentUri=null;
	private int pendingPosition;

	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
				case 1:
					addItems((List<HashMap<String, Object>>) msg.obj);
					hideLoading();
					break;
				case 2:
					hideLoading();
					// Message 2 also arrives when the last batch was already sent, for example
					// with exactly 11 rows, but the ListView shows its empty view only while the
					// adapter has no rows.
					listView.setEmptyView(findViewById(R.id.danger_app_empty_view));
					break;
			}
			super.handleMessage(msg);
		};
	};
	// Returns 0 when the archive cannot be read, 1 when the item is already handled, otherwise 2.
	private int fillItem(HashMap<String, Object> item, ScanItem scanItem) {
		item.put("filepath", scanItem.path);
		if (scanItem.installed) {
			// An installed item whose package is gone is marked as uninstalled, so the checks
			// below return 1 and its path is purged from the cache.
			if (!isInstalled(scanItem.packageName)) {
				scanItem.result.operator = PsOperatorStatus.ePSOperator_UnInstalled;
			}
			item.put("state", getString(R.string.installed_process));
			item.put("AppIcon", getAppIcon(scanItem.packageName));
			item.put("AppName", getAppName(scanItem.packageName));
		} else {
			item.put("state", getString(R.string.apk_file));
			ApplicationInfo info = getArchiveInfo(scanItem.path);
			// An unreadable archive returns 0, so scanInBackground skips the row and drops the
			// path from the cache.
			if (info == null) {
				return 0;
			}
			item.put("AppIcon", loadIcon(info));
			item.put("AppName", getAppLabel(info));
		}
		// The operator picks the action label and colour. An action that is already done returns
		// 1, so the row is still shown but its cache entry is removed.
		if (scanItem.result.operator == PsOperatorStatus.ePSOperator_UnInstall) {
			item.put("AppOperator", new TextViewBinder(getString(R.string.uninstall_danger_app), ContextCompat.getColor(this, R.color.danger)));
		} else if (scanItem.result.operator == PsOperatorStatus.ePSOperator_Delete){
			item.put("AppOperator", new TextViewBinder(getString(R.string.delete_danger_app), ContextCompat.getColor(this, R.color.danger)));
		} else if (scanItem.result.operator == PsOperatorStatus.ePSOperator_UnInstalled) {
			item.put("AppOperator", new TextViewBinder(getString(R.string.uninstalled_danger_app), ContextCompat.getColor(this, R.color.normal)));
			return 1;
		} else if (scanItem.result.operator == PsOperatorStatus.ePSOperator_Deleted) {
			item.put("AppOperator", new TextViewBinder(getString(R.string.deleted_danger_app), ContextCompat.getColor(this, R.color.normal)));
			return 1;
		} else {
			// Any other operator gives a row with no AppOperator entry.
			return 2;
		}
		return 2;
	}
	private Drawable loadIcon(ApplicationInfo info) {
		return info.loadIcon(getPackageManager());
	}
	private void addItems(List<HashMap<String, Object>> items) {
		this.items.addAll(items);
		adapter.notifyDataSetChanged();
	}
	private String getAppLabel(ApplicationInfo info) {
		try {
			// If the label lookup throws, the package name is shown instead.
			return getPackageManager().getApplicationLabel(info).toString();
		} catch (Exception e) {
			return info.packageName;
		}
	}
	private Drawable getAppIcon(String packageName) {
		try {
			return getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// When the package is not found, the system default app icon is used, loaded through the
		// API 21 method where it is available.
		if (Build.VERSION.SDK_INT >= 21)
			return getDrawable(android.R.drawable.sym_def_app_icon);
		else 
			return getResources().getDrawable(android.R.drawable.sym_def_app_icon);
	}
	private String getAppName(String packageName) {
		try {
			return getPackageManager().getApplicationLabel(
					getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageName;
	}
	private ApplicationInfo getArchiveInfo(String archiveFilePath) {
		int flag = PackageManager.GET_ACTIVITIES;
		PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(archiveFilePath, flag);
		if (packageInfo == null) {
			return null;
		}
		ApplicationInfo applicationInfo = packageInfo.applicationInfo;
		// Pointing both source dirs at the archive lets the PackageManager load the icon and label
		// from an APK that is not installed.
		applicationInfo.sourceDir = archiveFilePath;
		applicationInfo.publicSourceDir = archiveFilePath;
		return applicationInfo;
	}
	private void setupList() {
		listView = findViewById(R.id.danger_app_listview);
		items = new ArrayList<HashMap<String,Object>>();
		// The keys and view ids pair up by position, so both arrays must keep the same order and
		// length.
		String[] scr = new String[] {"AppIcon","AppName","state","AppOperator"};
		int[] des = new int[] { R.id.image1,  R.id.text1, R.id.text2,R.id.text3};
		adapter = new SimpleAdapter(this, items, R.layout.layout_li_mtt_mbt_rt_ri, scr, des);
		adapter.setViewBinder(new AppViewBinder());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				String path = (String) item.get("filepath");
				// A path missing from the cache was already uninstalled or deleted, so only a
				// toast is shown.
				ScanItem scanItem = resultCache.getResults().get(path);
				if (scanItem == null) {
					showToast(R.string.danger_app_has_uninstalled);
					return;
				}
				if (scanItem.result.operator == PsOperatorStatus.ePSOperator_UnInstall) {
					// The position is kept so onActivityResult can find this row again.
					pendingPosition = position;
					Uri packageUri = Uri.fromParts("package", scanItem.packageName, null);
					Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
					startActivityForResult(intent, 0);
				} else if (scanItem.result.operator == PsOperatorStatus.ePSOperator_Delete) {
					pendingPosition = position;
					try {
						File f=new File(scanItem.path);
						// A direct delete is tried first. If it fails on API 21 or later, the user
						// is asked for a document tree and the deletion continues under request 1.
						if (f.delete()) {
							scanItem.result.operator = PsOperatorStatus.ePSOperator_Deleted;
							item.put("AppOperator", new TextViewBinder(getString(R.string.deleted_danger_app), ContextCompat.getColor(DangerAppActivity.this, R.color.normal)));
							adapter.notifyDataSetChanged();
							resultCache.remove(scanItem.path);
						} else if(Build.VERSION.SDK_INT >= 21)
						{
							Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							startActivityForResult(intent,1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Scanning runs off the main thread; rows reach the list only through handler messages.
		Thread thread = new Thread() {
			public void run() {
				scanInBackground();
			}
		};
		thread.start();
	}
	private void scanInBackground() {
		// Clears any earlier pause so a new scan is not stopped at once.
		paused = false;
		Map<String, ScanItem> items = resultCache.getResults();
		// The cache map is locked for the whole pass so that other code locking the same map
		// waits. Removals are collected and applied only after iteration ends.
		synchronized (items) {
			List<HashMap<String, Object>> result = null;
			List<String> uninstalled = new ArrayList<String>();
			for (String path : items.keySet()) {
				if (paused) {
					break;
				}
				if (result == null) {
					result = new ArrayList<HashMap<String,Object>>();
				}
				ScanItem scanItem = items.get(path);
				HashMap<String, Object> item = new HashMap<String, Object>();
				int status = fillItem(item, scanItem);
				if (status == 0) {
					uninstalled.add(scanItem.path);
					continue;
				} else if (status == 1) {
					uninstalled.add(scanItem.path);
				}
				result.add(item);
				// Deliver the list in batches
				if (result.size() > 10) {
					handler.sendMessage(Message.obtain(handler, 1, result));
					result = null;
				}
			}
			// Paths with status 0 or 1 are removed together here rather than during the keySet
			// loop.
			resultCache.removeAll(uninstalled);
			if (result == null || result.size() == 0) {
				handler.sendMessage(Message.obtain(handler, 2, null));
			} else {
				handler.sendMessage(Message.obtain(handler, 1, result));
			}
		}
	}
	private boolean isInstalled(String packageName) {
		try {
			PackageManager pm = getPackageManager();
			// Only the absence of NameNotFoundException matters; the returned info is unused.
			PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	@SuppressLint("WrongConstant")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Activity.RESULT_OK == resultCode && 1 == requestCode && Build.VERSION.SDK_INT >= 21) {
				HashMap<String,Object> item = (HashMap<String, Object>) adapter.getItem(pendingPosition);
				String path = (String) item.get("filepath");
				// Removes the storage volume prefix. Example: "/storage/emulated/0/Download/a.apk"
				// becomes "Download/a.apk".
				String regex = "/storage/(emulated/[0-9]+|([A-z0-9]|-)+)/";
				Pattern reg = Pattern.compile(regex);
				Matcher mat = reg.matcher(path);
				String relPath = mat.replaceAll("");
				// Persisting the grant keeps access to the chosen tree after this activity ends.
				getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
				documentUri=data.getData();
				// The document id is the tree id's volume part before ':' joined to the relative
				// path. Example: tree "primary:Download" with "Download/a.apk" gives
				// "primary:Download/a.apk".
				Uri uri= DocumentsContract.buildDocumentUriUsingTree(documentUri, DocumentsContract.getTreeDocumentId(documentUri).split(":")[0]+":"+relPath);
				// Only edition 107 deletes through the tree; elsewhere the row stays undeleted.
				boolean failed = !AppConfig.isEdition107();
				if(AppConfig.isEdition107()) {
					try {
						DocumentsContract.deleteDocument(getContentResolver(), uri);
					} catch (Exception e) {
						e.printStackTrace();
						failed = true;
					}
				}
				// Only a successful deletion marks the item deleted, relabels the row and removes
				// the cache entry.
				if (!failed) {
				ScanItem scanItem = resultCache.getResults().get(path);
				scanItem.result.operator=PsOperatorStatus.ePSOperator_Deleted;
				item.put("AppOperator", new TextViewBinder(getString(R.string.deleted_danger_app), ContextCompat.getColor(this, R.color.normal)));
				adapter.notifyDataSetChanged();
				resultCache.remove(scanItem.path);
				}
		}
		// For request 0 the result code is not checked; the row is marked uninstalled only when
		// the file at the item's path no longer exists.
		if (requestCode == 0) {
			HashMap<String,Object> item = (HashMap<String, Object>) adapter.getItem(pendingPosition);
			String path = (String) item.get("filepath");
			ScanItem scanItem = resultCache.getResults().get(path);
			File file = new File(scanItem.path);
			if (!file.exists()) {
				item.put("AppOperator", new TextViewBinder(getString(R.string.uninstalled_danger_app), ContextCompat.getColor(this, R.color.normal)));
				adapter.notifyDataSetChanged();
				resultCache.remove(scanItem.path);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	protected void onCreate(android.os.Bundle savedInstanceState) {
		setTitleRes(R.string.danger_app_list_title);
		inflateContent(R.layout.activity_anti_scan_danger_app);
		super.onCreate(savedInstanceState);
		resultCache = ScanResultCache.getInstance(getApplicationContext());
		showLoading();
		setupList();
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
	};
	@Override
	protected void onPause() {
		super.onPause();
		// The background loop stops at its next item, and the rows gathered so far are still
		// delivered by the final send.
		paused = true;
	}
}
