package jp.velberia.kmsplus.appManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.anti.AppViewBinder;
import jp.velberia.kmsplus.procesManager.AppSettingsIntents;

/**
 * Page of installed apps: type 0 lists user apps, type 1 system apps, sorted by label. A user app
 * can be uninstalled or shown in the system's app details; a system app opens its details. The
 * list is read again when the user comes back.
 */
public class AppListController extends ManagerPage {
	private static final int REQUEST_APP = 1;

	private Activity activity;
	private int type;
	private ListView listView;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private boolean idle = true;

	public AppListController(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
		listView = new ListView(activity);
		adapter = new SimpleAdapter(activity, items, R.layout.layout_li_mtt_mbt_ri,
				new String[] { "icon", "title", "detail" },
				new int[] { R.id.layout_li_mtt_mbt_ri_limage, R.id.layout_li_mtt_mbt_ri_mttext,
						R.id.layout_li_mtt_mbt_ri_mbtext });
		adapter.setViewBinder(new AppViewBinder());
		listView.setAdapter(adapter);
		listView.setSelector(R.drawable.list_corner_shape);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				showActions((String) item.get("title"), (String) item.get("detail"));
			}
		});
	}

	public View getRootView() {
		return listView;
	}

	private void showActions(String label, final String packageName) {
		if (type == 1) {
			activity.startActivityForResult(AppSettingsIntents.forPackage(packageName), REQUEST_APP);
			return;
		}
		String[] actions = { activity.getString(R.string.clean_uninstall), activity.getString(R.string.clean_app_details) };
		new AlertDialog.Builder(activity).setTitle(label)
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = which == 0
								? new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null))
								: AppSettingsIntents.forPackage(packageName);
						activity.startActivityForResult(intent, REQUEST_APP);
					}
				}).show();
	}

	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent myIntent) {
		if (nRequestCode == REQUEST_APP) {
			refreshList();
		}
	}

	@Override
	public boolean isReady() {
		return idle;
	}

	/**
	 * Reads the installed apps off the UI thread and replaces the rows when done. This app itself
	 * is not listed.
	 */
	@Override
	public void refreshList() {
		idle = false;
		new AsyncTask<Void, Void, List<HashMap<String, Object>>>() {
			@Override
			protected List<HashMap<String, Object>> doInBackground(Void... params) {
				PackageManager pm = activity.getPackageManager();
				List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
				for (ApplicationInfo info : pm.getInstalledApplications(0)) {
					boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
					if (system != (type == 1) || info.packageName.equals(activity.getPackageName())) {
						continue;
					}
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("icon", info.loadIcon(pm));
					item.put("title", info.loadLabel(pm).toString());
					item.put("detail", info.packageName);
					result.add(item);
				}
				Collections.sort(result, new Comparator<HashMap<String, Object>>() {
					@Override
					public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
						return ((String) lhs.get("title")).compareToIgnoreCase((String) rhs.get("title"));
					}
				});
				return result;
			}

			@Override
			protected void onPostExecute(List<HashMap<String, Object>> result) {
				items.clear();
				items.addAll(result);
				adapter.notifyDataSetChanged();
				idle = true;
			}
		}.execute();
	}
}
