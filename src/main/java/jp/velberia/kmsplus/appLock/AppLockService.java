package jp.velberia.kmsplus.appLock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import jp.velberia.kmsplus.AppUtils;

/**
 * Monitoring task in the background as a service
 * once task run top would pop  app lock layer  activity
 * 
 *  **/
@SuppressLint("InlinedApi")
public class AppLockService  {
		
	private ArrayList<String> lockedPackageList;
	private ActivityManager activityManager;
	private ScreenOffReceiver screenOffReceiver;
	private Context context ;
	private String  homePackage;
	private boolean started = false;
	private boolean debugEnabled = false;
	/**
	 * Package the user last got past the lock for; empty means none. It is cleared on screen off
	 * and when another app comes to the front.
	 */
	public static volatile  String unlockedPackage = new String("");
	/**
	 * The monitor loop runs until this is true.
	 */
	volatile boolean stopRequested = false;
	private LockChangeObserver lockObserver;
		
	public AppLockService (Context parent) {
		
		this.context =  parent;
		lockedPackageList = new AppLockDbHelper(parent).getLockedPackages();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		homePackage = AppUtils.getDefaultLauncherPackage(context);
		registerScreenOffReceiver();
		registerLockObserver();
	}
	
	/**
	 * A Thread can start only once; the started flag keeps start() from starting it twice.
	 */
	Thread monitorThread = new Thread(new Runnable() { // monitoring get top  package's thread
		
		@Override
		public void run() {
			monitorTopApp();
		}
	});
	
	private void pauseFor(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  top  running app is appLock pop app 
	 *  
	 *  **/
	@SuppressLint("InlinedApi")
	private void launchLockScreen( String topPkg) {
		
		Intent lockIntent = new Intent();
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the lock screen out of the back stack and
		// recents. NEW_TASK is required from a non-Activity context, and CLEAR_TASK makes each
		// launch fresh.
		lockIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_DOCUMENT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		lockIntent.setClassName(
		context.getPackageName(),
				 "jp.velberia.kmsplus.appLock.AppLockLayerActivity");
		
		// Tells the lock screen which app it guards.
		lockIntent.putExtra("pkg",topPkg);
		context.startActivity(lockIntent);
	}
	
	/**
	 * The method to monitoring background process into running process
	 *  one thread continuous monitoring top process
	 *  **/
	@SuppressWarnings("deprecation")
	synchronized private void monitorTopApp() {
		
		String topPkg ; 
		String ownPkg = context.getPackageName(); 
		String home   = homePackage;
		Log.d("AppLockService", "start check");
		while(!this.stopRequested ) { 
			
			// Polls every 850 ms, plus 150 ms to confirm, before a locked app gets covered.
			pauseFor(850);
			topPkg = getTopPackage();
			
			if (topPkg != null && !topPkg.trim().equals("")) {
				Log.d("AppLockService", "topPkg:" + topPkg + ",strApk:" + unlockedPackage);
			}
			// get top  if lock service then continue
			if (topPkg.equals(ownPkg) || topPkg.equals("com.google.android.gms")) {
				Log.d("AppLockService", topPkg);
				continue;
			}
			// get top package name equal unlock package noting to do
			if( topPkg.equals(unlockedPackage))
			{
				continue;
			}
	
			// it's top package not eqaul unlock package then set unlocked package = ""
			if (topPkg !=  unlockedPackage )
			// home followed by alt tab back to unlocked app
			{
				// A quick pass through home or the other fixed package keeps the unlock if the
				// unlocked app is back on top 150 ms later.
				if (!TextUtils.isEmpty(unlockedPackage) &&
						(topPkg.equals(home) || topPkg.equals("com.estrongs.android.pop")))
				{
	               pauseFor(150);
	               if (getTopPackage().equals(unlockedPackage))
	               {
	                  continue;
	               }
				}
				// Any other front app drops the unlock, so returning to the app prompts again.
				unlockedPackage = "";
			}
			// if top package in unlock list and set unlocked package is "" because now into the locked app
			if (lockedPackageList.contains(topPkg)
					&& TextUtils.isEmpty(unlockedPackage))
			{
				// double check avoid exist switch task
				pauseFor(150);
				
				if (topPkg.equals(getTopPackage()))
				{   
					launchLockScreen(topPkg);   
				}
			}

		}
	}
	
	
	/**
	 * register lock observer go to monitor lock package change
	 * 
	 * **/
	private void registerLockObserver() {
		
		lockObserver = new LockChangeObserver(new Handler());
		context.getApplicationContext().getContentResolver()
		.registerContentObserver(Uri.parse("content://com.ikingsoftjp.onlytablet.provider.applock/app_lock"),
				true,
				lockObserver);
	}
	
	
	/**
	 * register the broadcast receiver be declared by user when system screen off
	 * send android.intent.action.SCREEN_OFF message  
	 * 
	 * **/
	private void registerScreenOffReceiver() {
		
		screenOffReceiver = new ScreenOffReceiver();
		IntentFilter screenOffFilter = new IntentFilter();
		screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver( screenOffReceiver, screenOffFilter);
	}
	
	
	/**
	 * @return      the package of the app in front; below API 21 read from the running tasks
	 * 
	 * **/
	private String getTopPackage() {
		
		String topPackage = "";    
		// From API 21 on, getRunningTasks no longer reports other apps, so a helper is used.
		if (Build.VERSION.SDK_INT > 20){
			topPackage =TopPackageHelper.getTopPackageName(context);
			Log.d("AppLockService", "sdk >= 21 " + topPackage);
		} else {
			// android version smaller than 5.0
			topPackage = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName(); 			
			Log.d("AppLockService", "sdk <= 20 " + topPackage);
		}
		return topPackage;
	}
	
	
	/**
	 * add Retrieves the currently set of locked packages
	 * it's in the thread of the observer monitoring
	 * **/
	class LockChangeObserver extends ContentObserver {

		public LockChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Reloads the whole list on any change under the URI, including child URIs.
			lockedPackageList = new AppLockDbHelper(context).getLockedPackages();
			if(debugEnabled)
				Log.i("tqtest", lockedPackageList.toString());
			if(debugEnabled)
				Log.i("tqtest", "onChange");
		}
	};
	
	/**
	 *  clears the unlocked package when the screen goes off
	 *  
	 *  **/
	class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				
				// Turning the screen off re-arms the lock for the last unlocked app.
				unlockedPackage = "";
			}
		}
	}
	
	/**
	 * 
	 * @return check isStarted 
	 * 
	 * **/
	public boolean isStarted(){
		
		return started;
	}
	
	/**
	 * unregister the receiver and drop the monitor thread
	 * 
	 * **/
	@SuppressWarnings("deprecation")
	public void stop() {
		
		if (screenOffReceiver != null) {
			context.unregisterReceiver(screenOffReceiver);
		}
		if (lockObserver != null) {
			context.getApplicationContext().getContentResolver().unregisterContentObserver(lockObserver);
			lockObserver = null;
		}
		stopRequested = true;
		monitorThread = null;
		started = false;
	}

	/**
	 *  start monitoring 
	 * 
	 * **/
	public void start() {
		if (!started) {
			Log.d("AppLockService", "start");
			if (monitorThread == null) {
				stopRequested = false;
				monitorThread = new Thread(new Runnable() {
					@Override
					public void run() {
						monitorTopApp();
					}
				});
				// Lock changes made while stopped reached no observer.
				lockedPackageList = new AppLockDbHelper(context).getLockedPackages();
				registerScreenOffReceiver();
				registerLockObserver();
			}
			monitorThread.start();
			started = true;
		}
	}
}
