/*
 * Shows five fixed permission groups (location, device, dial, contacts, accounts), each with the
 * number of installed apps that request any of its permissions. loadGroups builds the groups once.
 * refreshList then fills each group's package list on a background thread and posts message 1 to a
 * Handler, which redraws the list and sets the finished title. Tapping a group launches its intent
 * with request code 6. The result for that code triggers another refreshList.
 */
package jp.velberia.kmsplus.appManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionManagerPage extends ManagerPage{

	private static String TAG = "PermissionsManager";
	Context context = null;
	/**
	 * Built by loadGroups with exactly five entries, in a fixed order that refreshList indexes by
	 * position.
	 */
	ArrayList<PermissionGroup> groups = null;
	
	View rootView = null;
	ListView permissionList = null;
	PermissionAdapter adapter = null;
	TextView titleText = null;
	
	/**
	 * The context must be an Activity, because item clicks cast it back to start the detail
	 * screen.
	 */
	public PermissionManagerPage(Activity activity) {
		this.context = activity;
		this.initViews();
	}
	
	private void initViews() {
    	// Groups must exist before the adapter is created, since getCount reads them.
    	loadGroups();

    	this.rootView = LayoutInflater.from(this.context).inflate(R.layout.layout_permission_manager, null);
    	this.titleText = (TextView)this.rootView.findViewById(R.id.layout_permission_manager_textview);
    	this.permissionList = (ListView)this.rootView.findViewById(R.id.layout_permission_manager_listview);
		this.adapter = new PermissionAdapter();
		this.permissionList.setAdapter(this.adapter);
		this.permissionList.setSelector(R.drawable.list_corner_shape);
		// The group intent is launched only when it exists and its "pkgs" list is not empty;
		// request code 6 is the code onActivityResult answers with a refresh.
		this.permissionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id){
				Intent i = ((PermissionGroup)parent.getItemAtPosition(position)).intent;
				if(i==null||i.getStringArrayListExtra("pkgs").size()==0){
					return ;
				}
				((Activity)(PermissionManagerPage.this.context)).startActivityForResult(i, 6);
			}
		});
    }
	
	private void loadGroups(){
		this.groups = new ArrayList<PermissionGroup>();

		// The loop runs for i = 0 through 4, one group per case; the default branch is never
		// reached.
		for (int i = 0; i < 0+5; i++) {
			PermissionGroup itemGroup = new PermissionGroup(this.context);
		    switch(i) {
		        case 0:
		        	itemGroup.name = this.context.getString(R.string.permission_location);
		        	itemGroup.intro = this.context.getString(R.string.permission_location_intro);
		        	itemGroup.iconResId = R.drawable.p_loc;
		            itemGroup.permissions.add(Permissions.ACCESS_COARSE_LOCATION);
		            itemGroup.permissions.add(Permissions.ACCESS_FINE_LOCATION);
		            itemGroup.permissions.add(Permissions.ACCESS_MOCK_LOCATION);
		            break;
		        case 1:
		        	itemGroup.name = this.context.getString(R.string.permission_device);
		        	itemGroup.intro = this.context.getString(R.string.permission_device_intro);
		        	itemGroup.iconResId = R.drawable.p_device;		        	
		            itemGroup.permissions.add(Permissions.READ_PHONE_STATE);
		            
		            break;
		        case 2:
		        	itemGroup.name = this.context.getString(R.string.permission_dial);
		        	itemGroup.intro = this.context.getString(R.string.permission_dial_intro);
		        	itemGroup.iconResId = R.drawable.p_dial;
		            itemGroup.permissions.add(Permissions.CALL_PHONE);
		            itemGroup.permissions.add(Permissions.CALL_PRIVILEGED);
		            
		            break;
		        case 3:
		        	itemGroup.name = this.context.getString(R.string.permission_contacts);
		        	itemGroup.intro = this.context.getString(R.string.permission_contacts_intro);
		        	itemGroup.iconResId = R.drawable.p_contact;		        	
		            itemGroup.permissions.add(Permissions.READ_CONTACTS);
		            itemGroup.permissions.add(Permissions.WRITE_CONTACTS);
		            
		            break;
		        case 4:
		        	itemGroup.name = this.context.getString(R.string.permission_account);
		        	itemGroup.intro = this.context.getString(R.string.permission_account_intro);
		        	itemGroup.iconResId = R.drawable.p_account;		        	
		    		itemGroup.permissions.add(Permissions.AUTHENTICATE_ACCOUNTS);
		    		itemGroup.permissions.add(Permissions.ACCOUNT_MANAGE);
		    		itemGroup.permissions.add(Permissions.GET_ACCOUNTS);
		    		itemGroup.permissions.add(Permissions.MANAGE_ACCOUNTS);
		    		
		        	break;
		        default:
		        	break;
		    }
		    
			// Every group's intent gets its display name and intro as extras, whichever case
			// filled them.
			itemGroup.intent.putExtra("name", itemGroup.name);
			itemGroup.intent.putExtra("intro", itemGroup.intro);
		    groups.add(itemGroup); 		
		}
	}
	
	/**
	 * Any other request code is ignored.
	 */
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent myIntent) {
		// Returning from the permission detail screen
		if(nRequestCode == 6){
			this.refreshList();
		}
	}
	
	@Override
	public boolean isReady(){
		// The page can always be shown, whether or not a scan is running.
		return true;
	}
	
	@Override
	public void refreshList() {
		// Bound to the looper of the thread calling refreshList, so the adapter and title are
		// updated there and not on the scan thread.
		final Handler homeHandler = new Handler() {
			 @Override
			 public void handleMessage(Message msg) {
				 if(msg.what == 1){
					 PermissionManagerPage.this.adapter.notifyDataSetChanged();
					 PermissionManagerPage.this.titleText.setText(context.getString(R.string.app_mgr_permission_scan_finish));
				 }
			 }
		};
		
		Runnable r = new Runnable() {  
            @Override  
            public void run() {
            	
            	int version = android.os.Build.VERSION.SDK_INT;
            	PackageManager pm = context.getPackageManager();
            	
            	List<ApplicationInfo> appinfos = pm.getInstalledApplications(8192);
            	
            	// Each group's package list is emptied under its own lock before counting starts
            	// again.
            	for (PermissionGroup item : groups) {
            		try {
            			synchronized(item.packages){
            				item.packages.clear();
            			}
	    	         }catch(ArrayIndexOutOfBoundsException e){  
	    	             Log.d(TAG, e.getMessage());  
	    	         }  
				}
            	
            	// Any exception for one app is caught below, so a package that cannot be read is
            	// skipped and the scan goes on.
            	for (ApplicationInfo appinfo : appinfos) {
            		try{
            			// FLAG_SYSTEM is bit 1, so this keeps only apps without the system flag;
            			// this app itself is skipped next.
            			if ((appinfo.flags&ApplicationInfo.FLAG_SYSTEM)!=1){
		            		if(context.getPackageName().equals(appinfo.packageName)){
		            			continue;
		            		}
		            		
		            		int flags = PackageManager.GET_PERMISSIONS;
		            		// GET_PERMISSIONS fills requestedPermissions, which is null for an app
		            		// that requests none.
		            		PackageInfo pinfo = pm.getPackageInfo(appinfo.packageName, flags);					    		
			    	        String[] premission = pinfo.requestedPermissions;
			    	        
			    	        if (premission != null && premission.length > 0) {
				    	        for (String p : premission) {
				    	        	// Each requested permission is checked against every
				    	        	// permission of all five groups. An app requesting two
				    	        	// location permissions is still added to the location group
				    	        	// once, because contains blocks duplicates.
				    	        	for (int j = 0; j < 0+5; j++) {
				    	        		PermissionGroup group = groups.get(j);
							    		for (int i = 0; i < group.permissions.size(); i++) {
							    			synchronized(group.packages){
								    			try {
									    			// The match ignores case, against the names in
									    			// Permissions.
									    			if (p.equalsIgnoreCase(group.permissions.get(i))) {
									    				if (!group.packages.contains(appinfo.packageName)) {
									    					group.packages.add(appinfo.packageName);
									    				}
									    			}
								    			}catch(ArrayIndexOutOfBoundsException e){   
								    	             Log.d(TAG, e.getMessage());  
								    	            }
							    			}
										}
				    	        	}
				    	        }
			    	        }
            			}
			        }catch (Exception e) {
                        e.printStackTrace();
                    }
				}

            	// Completion is posted after all apps are processed, so the counts appear all at
            	// once.
            	Message message = new Message();  
                message.what= 1; 
                message.obj= null;  
                homeHandler.sendMessage(message);  
            }			
		};
		
		new Thread(r).start();
	}
	
	public View getRootView(){
		return this.rootView;
	}
	
    /**
     * Serves the shared groups list directly: getItem returns the group and the item id is its
     * position.
     */
    class PermissionAdapter extends BaseAdapter{
		public int getCount() {
			return groups.size();
		}
		public PermissionGroup getItem(int position) {
			return groups.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View v = LayoutInflater.from(context).inflate(R.layout.listitem_permission,null);
			
			PermissionGroup item = getItem(position);
			TextView name  = (TextView) v.findViewById(R.id.tv_name);
			name.setText(item.name);
			TextView desc = (TextView)v.findViewById(R.id.tv_desc);
			// The row text is the number of matching packages, e.g. "3".
			desc.setText(""+item.packages.size());
        	ImageView img = (ImageView) v.findViewById(R.id.iv_icon);
        	img.setBackgroundResource(item.iconResId);
			
			return v;
		}
	}	
}
