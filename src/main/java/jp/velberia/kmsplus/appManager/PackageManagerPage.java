/*
 * Scans external storage for APK files on a background thread and lists them in a checkable list.
 * Installed packages go at the top and uninstalled ones at the bottom. Scan results reach the UI
 * as Handler messages that add rows and update the count text: code 0 for a found APK, 1 for the
 * file being scanned, 2 for scan completion. The rows are mutable maps shared by the adapter, the
 * select-all box and the delete dialog. Deleting removes the files and rows and adjusts the
 * running count and size. Tapping an uninstalled row launches the installer. The result for
 * request code 3 saves the checked packages by name, clears the list and rescans.
 */
package jp.velberia.kmsplus.appManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.ApkFileSearcher;
import jp.velberia.kmsplus.LogShowScheduler;
import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.anti.AppViewBinder;

public class PackageManagerPage extends ManagerPage{
	private ListView packageList = null;
	private SimpleAdapter adapter = null;
	/**
	 * One map per row, keyed "icon", "desc", "package_name", "package_size", "package_size_byte",
	 * "file_path", "checked" and "install_type"; the adapter, listeners and delete dialog all edit
	 * these same maps.
	 */
	private ArrayList<HashMap<String, Object>> items = null;
	private TextView countText = null;
	private TabBar tabBar = null;
	private Button deleteButton = null;
	private CheckBox selectAllBox = null;
	
	private View rootView = null;
	private Context context = null;
	private Activity activity = null;
	
	/**
	 * Cleared by refreshList when a scan starts; isReady reports it.
	 */
	private boolean idle = true;
	private int foundCount = 0;
	/**
	 * Running total in MB of the listed files, built from sizes already rounded to one decimal.
	 */
	private float totalSize = 0;
	private DecimalFormat sizeFormat;
	
	/**
	 * Package names that were checked before an install round-trip, so a rescan can re-check the
	 * same rows.
	 */
	private ArrayList<String> checkedPackages;
	/**
	 * Select-all state captured when the installer is launched and restored after the rescan.
	 */
	private boolean selectAllChecked;
	
	public PackageManagerPage(Activity activity){
		this.activity = activity;
		// The inflated layout is kept so the host can show it through getRootView.
		this.rootView = activity.getLayoutInflater().inflate(R.layout.activity_package_manager, null);
		this.context = activity.getBaseContext();
		this.checkedPackages =  new ArrayList<String>();
		this.selectAllChecked = false;
		this.initViews();
	}
	
	private void addListItem(AppUtils.AppInfo app){
		
		Log.d("PackageManager","addListItem");
        // Install state decides the row's position and its install_type: 0 for installed, 1 for
        // not installed.
        Boolean isInstalled = AppUtils.isPackageInstalled(this.context, app.packageName);
		
		//向列表中加入扫描到的程序
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("icon", app.icon);
		map.put("desc", app.label);
		map.put("package_name", app.packageName);
    	String value = this.context.getString(R.string.strPackageManagerPackageSize);
        // Bytes become MB with one decimal, e.g. 1363148 / 1048576 ≈ 1.30 gives "1.3". Commas are
        // replaced so Float.valueOf can parse output from locales that use a decimal comma.
        map.put("package_size", String.format(value,Float.valueOf(sizeFormat.format((double) (app.size) / 1048576.0).replace(",", "."))));
        map.put("package_size_byte", app.size);
        map.put("file_path", app.sourcePath);
        // Restores a selection made before the installer was opened, matched by package name.
        map.put("checked",this.checkedPackages.indexOf(app.packageName)!=-1?true:false);
        
        if(isInstalled){
        	map.put("install_type", 0);
        	// Installed packages are inserted at index 0, so they collect at the top in reverse
        	// discovery order; uninstalled ones are appended in discovery order.
        	items.add(0, map);
        }
        else{
        	map.put("install_type", 1);
        	items.add(map);
        }
        
        // Called once per found APK, from the UI-thread handler, so the list grows as the scan
        // runs.
        adapter.notifyDataSetChanged();
	}
	
	
	private void initViews(){
    	Log.d("PackageManager","init");
		sizeFormat = new DecimalFormat(".0");
		tabBar = (TabBar)this.rootView.findViewById(R.id.idPackageManagerTab);
		deleteButton = (Button)this.rootView.findViewById(R.id.idPackageManagerDelete);
		items = new ArrayList<HashMap<String, Object>>();
		packageList = (ListView)this.rootView.findViewById(R.id.idPackageManagerInstalledPackageList);
		
		// The tab bar is hidden on this page.
		tabBar.setVisibility(View.GONE);
		
		// Only icon, label and size text are bound by SimpleAdapter; the checkbox and the install
		// flag are set by hand in PackageAdapter.getView.
		String[] from = {"icon","desc","package_size"};
		int[] to = {R.id.layout_li_mtt_mbt_rcheckbox_limage,R.id.layout_li_mtt_mbt_rcheckbox_mttext,R.id.layout_li_mtt_mbt_rcheckbox_mbtext};
		adapter = new PackageAdapter(this.context, items, R.layout.layout_li_mtt_mbt_rcheckbox, from, to);
		// The view binder is the one that can bind the "icon" value into the row's image view.
		adapter.setViewBinder(new AppViewBinder());
		packageList.setAdapter(adapter);
		countText = (TextView)this.rootView.findViewById(R.id.idPackageManagerPackageCount);
		deleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				deleteSelected();
			}
		});
		
		selectAllBox = (CheckBox)this.rootView.findViewById(R.id.idPackageManagerSelectAllCheckBox);
		selectAllBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				// Copies the select-all state onto every row map, then redraws, so every row
				// checkbox follows the box.
				Iterator<HashMap<String, Object>> iterator = items.iterator();
				while(iterator.hasNext()){
					HashMap<String, Object> map = iterator.next();
					map.put("checked", selectAllBox.isChecked());
				}
				
				adapter.notifyDataSetChanged();
			}
			
		});
    }
    
    
	
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent myIntent) {
		Log.d("PackageManager","onActivityResult "+"nRequestCode:"+nRequestCode);
		
		// Returning from the package installer
		if(nRequestCode == 3){
			
			// Records which packages were checked before the rows are thrown away, because the
			// rescan builds new maps and addListItem re-checks them by name.
			this.checkedPackages.clear();
			Iterator<HashMap<String, Object>> iterator = this.items.iterator();
			while(iterator.hasNext()){
				HashMap<String, Object> map = iterator.next();
				if((Boolean)(map.get("checked"))){
					this.checkedPackages.add(map.get("package_name").toString());
				}
			}
			
			// The list is emptied and redrawn before the rescan, so stale rows do not show while
			// new results arrive.
			this.items.clear();
			adapter.notifyDataSetChanged();
			refreshList();
			// Puts back the select-all state saved when the installer was launched.
			selectAllBox.setChecked(this.selectAllChecked);
		}
	}
	
	@Override
	public boolean isReady(){
		return this.idle;
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public void refreshList() {
		Log.d("PackageManager","refreshList");
		// Reset before each scan, so repeated refreshes do not add to the previous count and size.
		this.idle = false;
		this.foundCount = 0;
		this.totalSize = 0;
		
		// The Handler is bound to the looper of the thread calling refreshList. Views are
		// therefore touched there, never on the scan thread.
		final Handler homeHandler = new Handler(){
			@Override
			public void handleMessage(Message message){
				
				DecimalFormat decimalFormat=new DecimalFormat("#.0");

				switch(message.what){
				// objs[0] is the pre-rounded MB string and objs[1] the AppInfo; see
				// PackageScanner.onApkFound.
				case 0:
					Log.d("PackageManager","MSG_APK_FOUND");
					Object[] objs = (Object[])message.obj;			
					AppUtils.AppInfo app = (AppUtils.AppInfo)objs[1];
					addListItem(app);
					foundCount ++;
					
					// objs[0] is the size in MB already formatted with the sizeFormat pattern, e.g. "1.3".
					String fileSize = objs[0].toString().replace(",", ".");
					// Summing rounded values, e.g. 1.34 MB and 2.26 MB, gives 1.3 + 2.3 = 3.6
					// rather than 3.6 exactly by coincidence; the total can drift from the byte
					// sum.
					totalSize += Float.valueOf(fileSize);
					
					break;
				case 2:
					Log.d("PackageManager","MSG_SCAN_COMPLETED");
					
					// With no results, the select-all box is hidden.
					if(foundCount==0){
						selectAllBox.setVisibility(View.INVISIBLE);
					}
					
					// "#.0" prints one decimal; a zero total prints as ".0".
					String fileSizeTotal = decimalFormat.format(totalSize);
					countText.setText(String.format(context.getString(R.string.package_manager_scan_result), foundCount, fileSizeTotal));
					break;
				// Shows the name of the file being examined while the scan is running.
				case 1:
					Log.d("PackageManager","MSG_SCANNING");
					String fileName = (String)message.obj;
					countText.setText(String.format(context.getString(R.string.strPackageManagerScanning), fileName));
					break;
				default:
					break;
				}
				
			}
		};
		
		// Runs the scan off the UI thread; every result goes through homeHandler.
		Runnable r = new Runnable() {  
            @Override  
            public void run() {
            	// Scan the external storage directory
    			PackageScanner scanner = new PackageScanner(PackageManagerPage.this.context,homeHandler);
    			String downloadPath = Environment.getExternalStorageDirectory().getPath();
    			// searchDirectory runs synchronously here, so the completion message below is sent
    			// only after it returns.
    			scanner.searchDirectory(downloadPath,2,0);
                
                Message message = new Message();
                message.what = 2;
                message.obj = null;
                homeHandler.sendMessage(message);  
            }  
		};
		
		new Thread(r).start();
		
	}
	
	public View getRootView(){
		return this.rootView;
	}
	
	public void deleteSelected(){
		Log.d("PackageManager","onDeleteButtonClick");
		// The dialog is shown only if at least one row is checked; otherwise the click does
		// nothing.
		boolean somePackageToDelete = false;
		Iterator<HashMap<String, Object> > iterator = this.items.iterator();
		while(iterator.hasNext()){
			HashMap<String, Object> map = iterator.next();
			if((Boolean)map.get("checked")){
				somePackageToDelete = true;
				break;
			}
		}
		
		if(somePackageToDelete)
		new AlertDialog.Builder(this.activity)
		.setTitle(this.context.getString(R.string.strPackageManagerDeletePackageTitle))
		.setMessage(this.context.getString(R.string.strPackageManagerDeletePackageContent))
		.setPositiveButton(this.context.getString(R.string.strBtnYes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				ArrayList<HashMap<String, Object> > packageList = items;
				
				         
		        // Rows to drop are collected first and removed in a second loop, so the list is
		        // not changed while it is being iterated.
		        ArrayList<HashMap<String, Object>> tobeRemoved = new ArrayList<HashMap<String, Object>>();  
		        Iterator<HashMap<String, Object>> iter = packageList.iterator();  
		        while(iter.hasNext()){
		        	HashMap<String, Object> map = iter.next();
		        	if((Boolean)map.get("checked")){
		        		File file = new File((String)map.get("file_path"));
		        		// A file that is already gone still counts as removed, so its row is
		        		// dropped as well.
		        		if(file.exists() && !file.delete()){
		        			// A file that could not be deleted keeps its row and is not counted.
		        			continue;
		        		}
		        		tobeRemoved.add(map);
		        	}
		        }
				
		        // Sum in bytes of the removed rows; it is reported to LogShowScheduler at the end.
		        long totalSpaceReleased=0;
		        iter = tobeRemoved.iterator();  
		        while(iter.hasNext()){
		        	HashMap<String, Object> map = iter.next();
		        	packageList.remove(map);
		        	long byteSize=(Long)map.get("package_size_byte");
		        	totalSpaceReleased+=byteSize;
		        	PackageManagerPage.this.foundCount--;
		        	// Subtracts the exact MB value, e.g. 1363148 bytes gives about 1.30. Because
		        	// the total was built from rounded values it can dip below zero, hence the
		        	// clamp.
		        	PackageManagerPage.this.totalSize-=(double)(byteSize)/1048576.0;
		        	if(PackageManagerPage.this.totalSize<=0){
		        		PackageManagerPage.this.totalSize=0;
		        	}
		        	// The count text and the list are updated once for each removed row.
		        	PackageManagerPage.this.countText.setText(String.format(PackageManagerPage.this.context.getString(R.string.strPackageManagerScanCompleted), PackageManagerPage.this.foundCount,PackageManagerPage.this.totalSize));
		        	adapter.notifyDataSetChanged();
		        }
		        
		        if(tobeRemoved.size()-packageList.size()>=2 && !PackageManagerPage.this.activity.isFinishing()){
			        jp.velberia.kmsplus.AppUtils.showReviewDialog(PackageManagerPage.this.activity);
		        }
		        
		        // Runs even when nothing could be deleted, then with zero bytes.
		        LogShowScheduler.addCleanedSpace(context,totalSpaceReleased);
			}
		})
		.setNegativeButton(this.context.getString(R.string.strBtnNo), null)
		.show();
    
	}
	
	/**
	 * Adds checkbox state, row-click behaviour and the installed/uninstalled flag on top of
	 * SimpleAdapter's text and icon binding.
	 */
	private class PackageAdapter extends SimpleAdapter{
		public PackageAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		/**
		 * Returns false for an empty list, so the select-all box is not ticked when there is
		 * nothing to select.
		 */
		private boolean isAllChecked(){
			Iterator<HashMap<String, Object>> allItemsIterator = items.iterator();
            if(items.size()==0){
            	return false;
            }
            while(allItemsIterator.hasNext()){
            	HashMap<String,Object> iterMap = allItemsIterator.next();
            	if((Boolean) iterMap.get("checked")==false){
            		return false;
            	}
            }
			return true;
		}
		
		@Override
		public View getView(int position,View convertView, ViewGroup parent){
	         // super.getView binds icon, label and size text from the row map and may reuse
	         // convertView.
	         View row = super.getView(position, convertView, parent);
	         final CheckBox checkBox = (CheckBox)row.findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox);
	         final HashMap<String, Object> item = (HashMap<String, Object>) this.getItem(position);
	         Boolean checked=(Boolean) item.get("checked");
	         final int  installType = (Integer)item.get("install_type");
	         // The row map is stored on the checkbox before setChecked. A listener left over from
	         // a recycled view then reads this row's map, not the old one.
	         checkBox.setTag(item);
	         checkBox.setChecked(checked);
	         // Writes the new state into the row map. The select-all box is ticked when the last
	         // unchecked row becomes checked, and cleared whenever any row is unchecked.
	         checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					HashMap<String, Object> map = (HashMap<String, Object>)(checkBox.getTag());
					map.put("checked", isChecked);
					
					if(isChecked==true && isAllChecked()){
						PackageManagerPage.this.selectAllBox.setChecked(true);
					}
					if(isChecked==false){
						PackageManagerPage.this.selectAllBox.setChecked(false);
						
					}
				}
	         });
	         row.setBackgroundResource(R.drawable.list_corner_shape);
	        
	         // The row click depends on install_type: installed rows toggle their checkbox,
	         // uninstalled rows open the installer.
	         row.setOnClickListener(new View.OnClickListener(){
	        	 @Override
	        	 public void onClick(View v) {
	        	          if(installType==0){
	        	        	  checkBox.setChecked(!checkBox.isChecked());
	        	        	  item.put("checked",checkBox.isChecked());
	        				  if(checkBox.isChecked()==false && isAllChecked()){
	        					  PackageManagerPage.this.selectAllBox.setChecked(true);
	        				  }
	        				  if(checkBox.isChecked()==false){
	        					  PackageManagerPage.this.selectAllBox.setChecked(false);
	        				  }	        	        	  
	        	          }
	        	          else if(installType==1){
	        	        	  // Request code 3 is the code onActivityResult handles to save the
	        	        	  // selection and rescan.
	        	        	  jp.velberia.kmsplus.AppUtils.installApk(PackageManagerPage.this.activity, (String)item.get("file_path"), 3);
	        	        	  // Saved so onActivityResult can restore the select-all box after the
	        	        	  // rescan.
	        	        	  PackageManagerPage.this.selectAllChecked = PackageManagerPage.this.selectAllBox.isChecked();
	        	          }
	        	 }
	        });
	         
	        TextView flag = (TextView)row.findViewById(R.id.layout_li_mtt_mbt_rcheckbox_flag);
	        flag.setVisibility(View.VISIBLE);
	        if (installType == 0) {
	            // setTextAppearance(int) exists only from API 23; older devices need the Context
	            // overload.
	            if (android.os.Build.VERSION.SDK_INT >= 23) {
	            	flag.setTextAppearance(R.style.myTextApprearence_micro_light);
	            } else {
	            	flag.setTextAppearance(PackageManagerPage.this.context, R.style.myTextApprearence_micro_light);
	            }
	            flag.setText(PackageManagerPage.this.context.getString(R.string.strPackageManagerInstalled));
	        } else if(installType == 1) {
	            if (android.os.Build.VERSION.SDK_INT >= 23) {
	            	flag.setTextAppearance(R.style.myTextApprearence_micro_danger);
	            } else {
	            	flag.setTextAppearance(PackageManagerPage.this.context, R.style.myTextApprearence_micro_danger);
	            }
	            flag.setText(PackageManagerPage.this.context.getString(R.string.strPackageManagerUninstalled));
	        }
	         
	         return row;
	     }
		
	}

	/**
	 * Bridges ApkFileSearcher callbacks to the page's Handler, so they can be called on the scan
	 * thread without touching views.
	 */
	class PackageScanner extends ApkFileSearcher {
		private Handler resultHandler = null;
		
		public PackageScanner(Context context,Handler handler){
			super(context);
			this.resultHandler = handler;
		}
		
		/**
		 * Sends message 1 with the file name for the "scanning" text.
		 */
		@Override
		public void onFileName(String fileName){
			Log.d("PackageManager","scanning");
			Message message = new Message();
	    	message.what = 1;
	    	message.obj = fileName;
			this.resultHandler.sendMessage(message);
		}
		
		@Override
		public  void onApkFound(AppUtils.AppInfo app){
			Log.d("PackageManager","apkFound");
	        // A null result is dropped, so no message is sent for it.
	        if (app == null) {
	            return;
	        }
			Message message = new Message();
	    	message.what = 0;
	    	// Sends the size already formatted as MB with ".0", e.g. "1.3", together with the
	    	// AppInfo, as message 0.
	    	Object[] objs = {new DecimalFormat(".0").format((double) (app.size) / 1048576.0),app};
	    	message.obj = objs;
			this.resultHandler.sendMessage(message);
		}
	}
}
