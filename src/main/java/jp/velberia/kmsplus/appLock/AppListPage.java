/*
 * Builds one page of an app-lock screen. The page lists launcher apps that are not yet locked
 * (mode 0) or are locked (mode 1), and each row's button locks or releases that app through
 * AppLockDbHelper. reload clears the list and starts a background scan. The scan hands its results
 * to the main thread only as messages to a Handler created for that scan, and a generation number
 * makes messages from older scans be dropped. Row clicks and the end of a scan both refresh the
 * summary text through the same handler case, which reads the shared count fields.
 */
package jp.velberia.kmsplus.appLock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.PushNotifyDialog;
import jp.velberia.kmsplus.Toaster;

public class AppListPage extends BaseAppLockPage{
	
	/**
	 * Map keys for each row: the label shown as text, the icon Drawable, and the package name used
	 * when locking or releasing.
	 */
	private static final  String  labelKey   = new  String ("app_name");
	private static final  String  iconKey    = new  String ("app_icon");
	private static final  String  packageKey = new  String ("package_name");
	/**
	 * Mode 0 lists unlocked apps with a lock button; mode 1 lists locked apps with a release
	 * button.
	 */
	private int                   mode       = 0;
	/**
	 * These counters are set on the main thread from the latest scan and read by the handler. totalCount leaves out
	 * the excluded packages. Example: 10 apps, 2 excluded and 3 locked gives total 8; mode 0 shows
	 * 3 and 5, and mode 1 also shows 3 and 5.
	 */
	private int                   totalCount    = 0;
	private int                   unlockedCount = 0;
	private int                   lockedCount   = 0;
	/**
	 * Package of the default launcher, which the scan leaves out of the list and out of
	 * totalCount.
	 */
	private String                defaultPackage;
	
	private Context    context;
	private Activity   activity = null;
	private Handler    handler;
	/**
	 * Raised by each reload; handlers and posted runnables compare their captured value with it,
	 * so a superseded scan stops touching the list.
	 */
	private int        scanGeneration = 0;

	
 	View rootView = null;
	private AppLockDbHelper lockStore;

	ListView listView = null;
	private TextView summaryText = null;
	
	SimpleAdapter adapter = null;
	final private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private ArrayList<String> lockedPackages = new ArrayList<String>();	

	
	/**
	 *  construct
	 *  
	 * **/
	public  AppListPage (Activity parent , int mOde ){
		
		mode = mOde;
		activity = parent;
		// Inflated with no parent, so the caller attaches the view returned by getRootView.
		rootView = activity.getLayoutInflater().inflate(R.layout.activity_app_lock_sub, null);
		context = activity.getBaseContext();
		defaultPackage = AppUtils.getDefaultLauncherPackage(context);
		initList();

	}

	
	/**
	 * initailize List
	 * 
	 *  **/	
	private void initList(){
		
		// init App lock database
		lockStore = new AppLockDbHelper(context);

		summaryText = (TextView)rootView.findViewById(R.id.activity_app_lock_textview);
		
		//  start init listview
		listView = (ListView) rootView.findViewById(R.id.activity_app_lock_listview);
		// Only the label is bound by SimpleAdapter itself; the icon is a Drawable, so getView sets
		// it by hand.
		final String[] keys = new String[] { labelKey};
		final int[] ids = new int[] { R.id.layout_app_lock_mttext };
				
		adapter = new SimpleAdapter(context, items, R.layout.layout_app_lock_item, keys, ids) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Views are recycled, so the tag, icon, button text and listener are set again on
				// every call; each listener captures the map for the current position.
				View view = super.getView(position, convertView, parent);
				   view.setBackgroundResource( R.drawable.list_corner_shape);
				final HashMap<String, Object> item = items.get(position);
				view.setTag(item);
				((ImageView)view.findViewById(R.id.layout_app_lock_limage)).setImageDrawable((Drawable)item.get(iconKey));
				Button button = (Button)view.findViewById(R.id.layout_app_lock_button);
				
				
				// if  layout mode equal  1 
				if (mode == 1)
				{   
					button.setText(context.getString(R.string.app_lock_release));
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) { 
							
							// for lollipop check the usage stats permission
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !isUsageAccessGranted()) {
                                showUsageAccessDialog();
                            } else {
                                String packageName = (String) item.get(packageKey);
                                // The row is removed only when the store reports success, so a
                                // failed removal leaves the list and counts unchanged.
                                if (lockStore.removeLockedPackage(packageName)) {
                                    items.remove(item);
                                    adapter.notifyDataSetChanged();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    lockedCount--;
                                    if (lockedCount < 0) {
                                        lockedCount = 0;
                                    }

                                    // Message 1 rebuilds the summary from the counts and re-sorts,
                                    // so the decrement above must happen first.
                                    handler.sendMessage(msg);
                                    Toaster.showText(context, R.string.app_lock_unlock_suc, 1000);
                                }
                            }
						}
					});
					
				} else {
					button.setText(context.getString(R.string.app_lock_go));
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !isUsageAccessGranted()) {
                                showUsageAccessDialog();
                            } else {
                                String packageName = (String) item.get(packageKey);
                                // Locking moves the app out of this mode-0 list; unlockedCount
                                // drops so the summary shows one more locked and one fewer
                                // unlocked.
                                if (lockStore.addLockedPackage(packageName)) {
                                    items.remove(item);
                                    adapter.notifyDataSetChanged();

                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    unlockedCount--;
                                    if (lockedCount < 0) {
                                        lockedCount = 0;
                                    }
                                    handler.sendMessage(msg);
                                    Toaster.showText(context, R.string.app_lock_lock_suc, 1000);
                                }
                            }
						}
					});
				}
				
				return view;
			}
		};
		new SimpleAdapter(context, items, R.layout.layout_app_lock_not_billing, keys, ids) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				parent.setBackgroundColor(Color.GRAY);
				final HashMap<String, Object> item = items.get(position);
				view.setTag(item);
				((ImageView)view.findViewById(R.id.layout_app_lock_limage)).setImageDrawable((Drawable)item.get(iconKey));
				return view;
			}
		};
		// Only the adapter built above is attached to the list.
		listView.setAdapter(adapter);
	}
	
	@Override
	public void reload() {
		
		items.clear();
		// Each reload captures a new generation before creating its handler; messages arriving
		// from an earlier scan fail the check below and are ignored.
		final int gen = ++scanGeneration;
		// Handler() binds to the calling thread's Looper, so reload must run on a thread that has
		// one, such as the main thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (gen != scanGeneration) {
					return;
				}
				switch (msg.what) {
				case 0:
					HashMap<String, Object> item = (HashMap<String, Object>)msg.obj;					
						summaryText.setText( String.format(context.getString(R.string.processManageScanning),
								(String)item.get(labelKey)));						
					// Items arrive one by one and are inserted at the front; their final order
					// comes from the sort in case 1.
					items.add(0,item);
					break;
					
				case 1:
					String text;
					if( mode == 0){
						text = String.format(context.getString(R.string.app_lock_num), ""+(totalCount - unlockedCount), ""+unlockedCount);
					}else{
						text = String.format(context.getString(R.string.app_lock_num), ""+lockedCount, ""+(totalCount - lockedCount));
					}
					summaryText.setText(text);
					
					// Labels are ordered with String.compareTo, which is case-sensitive: "Zoo"
					// sorts before "apple" because uppercase letters come first.
					Collections.sort(items,new Comparator<HashMap<String, Object>>() {
						
						@Override
						public int compare(HashMap<String, Object> h1, HashMap<String, Object> h2) {
							return ((String)h1.get(labelKey)).compareTo((String)h2.get(labelKey));
						}
					});
					
					break;
										
				default:
					return;
				}
				adapter.notifyDataSetChanged();
			}
		};
		
		final Handler scanHandler = handler;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker opens its own store and reads its own lists, so the scan does not
				// depend on the page's fields while it runs.
				AppLockDbHelper lockStore = new AppLockDbHelper(context);
				// This scan posts only to the handler made with it and counts into locals.
				Handler handler = scanHandler;
				ArrayList<String> lockedPackages = lockStore.getLockedPackages();
				AppListPage.this.lockedPackages = lockedPackages;
				PackageManager pm = context.getPackageManager();
				final List<ApplicationInfo> applist = AppUtils.getLauncherApps(context);
				int unlockedCount = 0;
				int lockedCount   = 0;
				// Starts at the full launcher count and loses one for each excluded package, for
				// example 10 apps with 2 excluded gives 8.
				int totalCount    = applist.size();
				
				for (ApplicationInfo app : applist)
				{				
					if (app.packageName.equals(context.getPackageName())||
						app.packageName.equals(defaultPackage ) || 
						app.packageName.equals("com.google.android.gms") ||
						app.packageName.equals("com.drarivik.ShouJiKongService"))
					{
						totalCount--;
						continue;
					}
				

					// In mode 0, locked apps are skipped before any counting, so unlockedCount
					// holds only non-excluded unlocked apps.
					if ((mode == 0) && (lockedPackages.indexOf(app.packageName) != -1))
					{
						continue;
					}
					
					// In mode 1 this counts every non-excluded app; only the mode-0 value is used
					// in the summary.
					unlockedCount++;
					
					if ((mode == 1) && (lockedPackages.indexOf(app.packageName) == -1))
					{						
						continue;
					}
					
					// In mode 1 this counts the locked apps shown; in mode 0 it just repeats
					// unlockedCount.
					lockedCount++;					
					
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(labelKey, app.loadLabel(pm).toString());
					item.put(iconKey, pm.getApplicationIcon(app));
					item.put(packageKey, app.packageName);
					// Each row reaches the main thread as a message 0, and the handler adds it to
					// items there.
					Message msg = new Message();
					msg.what = 0;
					msg.obj = item;
					handler.sendMessage(msg);					
				}
				
				final int unlocked = unlockedCount;
				final int locked = lockedCount;
				final int total = totalCount;
				// The runnable and message 1 go to the same queue in order, so the counts are
				// stored before message 1 builds the summary; the generation check keeps an older
				// scan from overwriting newer counts.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (gen == scanGeneration) {
							AppListPage.this.unlockedCount = unlocked;
							AppListPage.this.lockedCount = locked;
							AppListPage.this.totalCount = total;
						}
					}
				});
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}).start();
	}

	
	/**
	 * @return the root view of this page
	 */
	public View getRootView(){
		
		// Valid from construction on; its list fills only after reload is called.
		return rootView;
	}

    // use for lollipop
    @SuppressLint("NewApi")
    boolean isUsageAccessGranted() {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Checks the usage-stats app op for this app's own uid and package without throwing.
        int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts as granted; any other mode, including the default, returns
        // false.
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;
        return granted;
    }

    void showUsageAccessDialog() {
        PushNotifyDialog builder = new PushNotifyDialog(activity);
        builder.setTitleText(context.getString(R.string.dlg_usage_stats_title));
        // The dialog text is built with the app's own name inserted into the content string.
        builder.setContentText(context.getString(R.string.dlg_usage_stats_content, context.getString(R.string.app_name)));
        builder.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // NEW_TASK is set because the activity is started from the base context rather
                // than from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        builder.show();
    }
}
