/*
 * Scans external storage for APK files on a background thread and lists each one found in one of
 * two lists, installed or not installed. Scanner callbacks become Handler messages, so list
 * changes and status text updates all happen on the main thread. Two tabs switch which list is
 * visible and record the choice in selectedTab. Delete then acts only on the checked rows of that
 * list. Each row's checked flag lives in its data map, which the adapter keeps in step with the
 * checkbox.
 */
package jp.velberia.kmsplus.appManager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.ApkFileSearcher;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.anti.AppViewBinder;

public class PackageManagerActivity extends BaseActivity {

    /**
     * Keys of every row map; KEY_CHECKED always holds a Boolean, starting false, which
     * PackageAdapter updates and confirmDelete reads.
     */
    private static final String KEY_ICON = new String("icon");
    private static final String KEY_DESC = new String("desc");
    private static final String KEY_PACKAGE_NAME = new String("package_name");
    private static final String KEY_PACKAGE_SIZE = new String("package_size");
    private static final String KEY_FILE_PATH = new String("file_path");
    private static final String KEY_CHECKED = new String("checked");

	private ListView installedList = null;
	private ListView uninstalledList = null;
	private SimpleAdapter installedAdapter = null;
	private SimpleAdapter uninstalledAdapter = null;

	private ArrayList<HashMap<String, Object>> installedItems = null;
	private ArrayList<HashMap<String, Object>> uninstalledItems = null;

    private TextView countText = null;
	private TabBar tabBar = null;
	private Button deleteButton = null;

	/**
	 * 0 means the installed list is showing, 1 the uninstalled list; confirmDelete uses it to pick
	 * which list to delete from.
	 */
	private int selectedTab = 0;

    /**
     * Running totals for the completion message, reset at scan start and only changed inside the
     * main-thread handler.
     */
    private int scannedCount = 0;
    private long scannedSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.app_mgr_package_mgr);
		inflateContent(R.layout.activity_package_manager);
		super.onCreate(savedInstanceState);
		initViews();
		startScan();
	}

    /**
     * Called from the handler, so it runs on the main thread where changing adapter data is
     * allowed. The row goes to the installed or uninstalled list depending on whether the package
     * is installed now, and it is inserted at index 0, so the newest find shows on top. Size
     * example: info.size 5242880 bytes gives 5.0 to the size format string.
     */
    private void addPackageItem(jp.velberia.kmsplus.anti.AppUtils.AppInfo info) {
    	Boolean installed = jp.velberia.kmsplus.anti.AppUtils.isPackageInstalled(this, info.packageName);
    	HashMap<String, Object> item = new HashMap<String, Object>();
    	item.put(KEY_ICON, info.icon);
    	item.put(KEY_DESC, info.label);
    	item.put(KEY_PACKAGE_NAME, info.packageName);
    	item.put(KEY_PACKAGE_SIZE, String.format(getString(R.string.strPackageManagerPackageSize), info.size / (1024.0 * 1024.0f)));
    	item.put(KEY_FILE_PATH, info.sourcePath);
    	item.put(KEY_CHECKED, false);

    	ArrayList<HashMap<String, Object>> list;
		SimpleAdapter adapter;
    	if (installed) {
    		list = installedItems;
    		adapter = installedAdapter;
    	} else {
    		list = uninstalledItems;
    		adapter = uninstalledAdapter;
    	}
    	list.add(0, item);
    	adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the scan thread and never touches views: each file name becomes message 1 and each
     * found package becomes message 0 for the main-thread handler. Null infos are dropped here, so
     * case 0 never receives null.
     */
    class PackageScanner extends ApkFileSearcher {
    	private Handler handler = null;
		public PackageScanner(Context context, Handler h) {
			super(context);
			handler = h;
		}
		
		@Override
		public void onFileName (String fileName) {
	    	Message msg = new Message();
	    	msg.what = 1;
	    	msg.obj = fileName;
	    	handler.sendMessage(msg);
		}
		
	    @Override
	    public void onApkFound(jp.velberia.kmsplus.anti.AppUtils.AppInfo info) {
	    	if (info == null) return;
	    	Message msg = new Message();
	    	msg.what = 0;
	    	msg.obj = info;
	    	handler.sendMessage(msg);
	    }
    }

    private void initViews() {
        tabBar = (TabBar) findViewById(R.id.idPackageManagerTab);
        deleteButton = (Button)findViewById(R.id.idPackageManagerDelete);

        installedItems = new ArrayList<HashMap<String, Object>>();
        uninstalledItems = new ArrayList<HashMap<String, Object>>();
        installedList = (ListView)findViewById(R.id.idPackageManagerInstalledPackageList);
        uninstalledList = (ListView)findViewById(R.id.idPackageManagerUninstalledPackageList);

        tabBar.addTab(0, this.getString(R.string.strPackageManagerInstalled));
        tabBar.addTab(1, this.getString(R.string.strPackageManagerUninstalled));

        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
			@Override
			public void onTabClick(int position) {
				if (position == 0) {
					installedList.setVisibility(View.VISIBLE);
					uninstalledList.setVisibility(View.GONE);
				} else if (position == 1) {
					installedList.setVisibility(View.GONE);
					uninstalledList.setVisibility(View.VISIBLE);
				}
				tabBar.setSelect(position);
				selectedTab = position;
			}
        });

        // The checkbox is not bound through from/to; PackageAdapter.getView sets it from
        // KEY_CHECKED.
        String[] from = {KEY_ICON, KEY_DESC, KEY_PACKAGE_SIZE};
        int[] to = {R.id.layout_li_mtt_mbt_rcheckbox_limage, R.id.layout_li_mtt_mbt_rcheckbox_mttext, R.id.layout_li_mtt_mbt_rcheckbox_mbtext};

        // The last argument is the adapter mode: 0 makes a row tap toggle its checkbox, 1 makes it
        // start installing the APK.
        installedAdapter = new PackageAdapter(this, installedItems, R.layout.layout_li_mtt_mbt_rcheckbox, from, to, 0);
        installedAdapter.setViewBinder(new AppViewBinder());
        installedList.setAdapter(installedAdapter);

        uninstalledAdapter = new PackageAdapter(this, uninstalledItems, R.layout.layout_li_mtt_mbt_rcheckbox, from, to, 1);
        uninstalledAdapter.setViewBinder(new AppViewBinder());
        uninstalledList.setAdapter(uninstalledAdapter);

        countText = (TextView) findViewById(R.id.idPackageManagerPackageCount);
	    deleteButton.setOnClickListener(
        	new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	// confirmDelete here opens the delete confirmation dialog.
                	confirmDelete();
                }
        	});
	}

    @SuppressLint("HandlerLeak")
	private void startScan() {
        scannedCount = 0;
        scannedSize = 0;
        // 0: apk found, 1: scanning a file, 2: scan finished
        final Handler handler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		TextView tv;
        		switch (msg.what) {
    	        case 0: {
    	        	jp.velberia.kmsplus.anti.AppUtils.AppInfo info = (jp.velberia.kmsplus.anti.AppUtils.AppInfo)msg.obj;
    	        	addPackageItem(info);
    	        	scannedCount += 1;
    	        	scannedSize += info.size;
    	        	break;
    	        }
    	        case 1: {
    	        	String name = (String)msg.obj;
    	        	tv = countText;
    	        	tv.setText(String.format(getString(R.string.strPackageManagerScanning), name));
    	        	break;
    	        }

    	        case 2: {
    	        	tv = countText;
    	        	// Size example: scannedSize 10485760 bytes shows as 10.0 in the completion
    	        	// text.
    	        	tv.setText(String.format(getString(R.string.strPackageManagerScanCompleted), scannedCount, scannedSize / (1024.0 * 1024.0)));
    	        	break;
    	        }
        		}
        	}
        };
        // The scan blocks, so it runs off the main thread. Message 2 is sent to the same handler
        // only after searchDirectory returns. Since messages from one thread to one handler arrive
        // in order, the completion text follows every find.
        new Thread(new Runnable() {
			@Override
			public void run() {
		    	new PackageScanner(PackageManagerActivity.this, handler).searchDirectory(Environment.getExternalStorageDirectory().getPath(), 2, 0);
		    	Message msg = new Message();
		    	msg.what = 2;
		    	msg.obj = null;
		    	handler.sendMessage(msg);
			}
        }).start();
    }

    /**
     * On Yes, it deletes the file of each checked row in the list for selectedTab, then removes
     * those rows; No just closes the dialog.
     */
    public void confirmDelete(){
    	new AlertDialog.Builder(PackageManagerActivity.this)
			.setTitle(getString(R.string.strPackageManagerDeletePackageTitle))
			.setMessage(getString(R.string.strPackageManagerDeletePackageContent))
			.setPositiveButton(getString(R.string.strBtnYes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SimpleAdapter adapter = null;
					ArrayList<HashMap<String, Object>> list = null;
			    	if (selectedTab == 0) {
			    		list = installedItems;
			    		adapter = installedAdapter;
			    	} else if (selectedTab == 1) {
			    		list = uninstalledItems;
			    		adapter = uninstalledAdapter;
			    	} else {
			    		list = null;
			    		adapter = null;
			    	}
			    	
			    	ArrayList<HashMap<String, Object>> delList = new ArrayList<HashMap<String, Object>>();
					// Rows are collected first and removed in a second loop, because removing from
					// the list while iterating it would throw ConcurrentModificationException.
					for(HashMap<String, Object> item: list) {
						if((Boolean)item.get(KEY_CHECKED)) {
							// A file that could not be deleted keeps its row.
							File f = new File((String)item.get(KEY_FILE_PATH));
							// A row whose file no longer exists is still removed, since only a
							// failed delete of an existing file skips it.
							if(f.exists() && !f.delete())
								continue;
							delList.add(item);
						}
					}
					for(HashMap<String, Object> item: delList) {
						list.remove(item);
						adapter.notifyDataSetChanged();
					}				
				}
			})
			.setNegativeButton(getString(R.string.strBtnNo), null)
			.show();
    }
    
	/**
	 * Adds per-row checkbox handling and row tap behaviour to SimpleAdapter, with mode choosing
	 * between toggling a check and installing.
	 */
	private class PackageAdapter extends SimpleAdapter {

    	private int mode = 0;
		
		public PackageAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to, int mode) {
			super(context, data, resource, from, to);
			this.mode = mode;
		}
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView may hand back a recycled row, so the checkbox state and both listeners
			// are set again from this position's map; otherwise a reused row would show another
			// item's check.
			View v = super.getView(position, convertView, parent);
			final CheckBox checkBox = (CheckBox) v.findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox);
			final HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);
	        checkBox.setChecked((Boolean)item.get(KEY_CHECKED));
	        checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox has already toggled itself by the time this runs, so its new
					// state is copied into the map.
					item.put(KEY_CHECKED, checkBox.isChecked());
				}
	        });
			v.setBackgroundResource(R.drawable.list_corner_shape);
	        v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// In the uninstalled list a row tap installs rather than toggles, so rows
					// there can only be checked through the checkbox itself.
					if (mode == 0) {
						checkBox.setChecked(!checkBox.isChecked());
						item.put(KEY_CHECKED, checkBox.isChecked());
					} else if (mode == 1) {
						AppUtils.installApk(PackageManagerActivity.this, (String)item.get(KEY_FILE_PATH), 0);
					}
				}
	        });
	        return v;
	    }
	}
}
