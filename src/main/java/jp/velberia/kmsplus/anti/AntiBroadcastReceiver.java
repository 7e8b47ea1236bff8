/*
 * Reacts to system and in-app broadcasts once the needed runtime permissions are granted, and
 * dispatches on the intent action. A package install can trigger an InstallDefenseDetector scan,
 * and the screen on/off actions are saved to AppPreferences. Boot starts PhoneSafeService, then
 * either the burglar lock screen or a delayed SIM check that runs through the handler. The custom
 * alarm action is turned into a PhoneSafeService start request, and the install-danger action
 * opens DangerAppDialog. sendBurglarAlarm sends the alarm action that this receiver handles.
 */
package jp.velberia.kmsplus.anti;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.burglar.BurglarLockScreenActivity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;
import jp.velberia.kmsplus.burglar.SimCardUtils;

public class AntiBroadcastReceiver extends BroadcastReceiver {
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the receiver; a
	 * message with what 1 carries the Context in obj and runs the SIM check on that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Context context =  (Context) msg.obj;
			switch (msg.what){
				case 1:
					SimCardUtils.handleSimChange(context);
					break;
			}
		}
	};

	@Override
	public void onReceive(final Context context, Intent intent) {
		int checkPhoneStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
		int checkContentPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
		int checkReadPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Ignore broadcasts until the required permissions are granted
		if (AppConfig.isEdition108Variant()) {
			// The Edition108 variant does not need READ_CONTACTS, so only the phone-state and
			// storage results are checked here.
			if (checkPhoneStatePermission != PackageManager.PERMISSION_GRANTED || checkReadPermission != PackageManager.PERMISSION_GRANTED) {
				Log.d("AntiBroadcastReceiver", "tone: unfinish auth");
				return;
			}
		} else {
			if (checkPhoneStatePermission != PackageManager.PERMISSION_GRANTED || checkContentPermission != PackageManager.PERMISSION_GRANTED || checkReadPermission != PackageManager.PERMISSION_GRANTED) {
				Log.d("AntiBroadcastReceiver", "unfinish auth");
				return;
			}
		}
		if (intent == null)
			return;
		String action = intent.getAction();
		if (action == null)
			return;
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// The scan runs only when install defense is enabled and the app is authorized; either
			// setting being off drops the broadcast.
			boolean installDanger = AppPreferences.getInstance(context).isAppInstallDefense();
			if (!installDanger)
				return;
			boolean isAuthorized = AppPreferences.getInstance(context).isAuthorized();
			if (!isAuthorized)
				return;
			// For ACTION_PACKAGE_ADDED the data is a "package:" URI, and its string form is passed
			// unchanged to the detector.
			String dataString = intent.getDataString();
			InstallDefenseDetector defenseDetector = new InstallDefenseDetector(context);
			defenseDetector.scanInBackground(dataString);
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				Log.d("boot","start");
			// From Android 8.0 a receiver cannot start a background service, so
			// startForegroundService is used and the service must then call startForeground in
			// time.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				startPhoneSafeService(context);
			} else {
				Intent startIntent = new Intent(context, PhoneSafeService.class);
				context.startForegroundService(startIntent);
			}
			// The lock screen takes precedence, and the SIM check is skipped while it is needed;
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver Context is not an Activity.
			if (BurglarPrefs.isBurglarLockScreen(context)) {
				Log.d("AntiBroadcastReceiver", "need lock screen");
				Intent intent2 = new Intent(context, BurglarLockScreenActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent2);
			} else {
				Log.d("AntiBroadcastReceiver", "no need lock screen");
				// Check the SIM card after a short delay once booting is done
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The worker thread waits 10000 ms (10 s) and then posts the message,
							// so the SIM check runs on the handler's thread; an interrupt skips
							// the check.
							Thread.sleep(10000);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = context;
							handler.sendMessage(msg);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			AppPreferences.getInstance(context).setScreen(false);
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			AppPreferences.getInstance(context).setScreen(true);
		} else if (action.equals("jp.velberia.kmsplus.burglar.alarm")) {
			// The start and stop extras are copied into a bundle tagged "burglar_alarm"; both may
			// be present, and if neither is, only the action key reaches the service.
			Intent startIntent = new Intent(context, PhoneSafeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("action", "burglar_alarm");
			if (intent.getBooleanExtra("start", false)) {
				bundle.putBoolean("start", true);
			}
			if (intent.getBooleanExtra("stop", false)) {
				bundle.putBoolean("stop", true);
			}
			startIntent.putExtras(bundle);
			context.startService(startIntent);
		} else if (action.equals("jp.velberia.kmsplus.install.danger")) {
			// The packageName extra is forwarded as is, even when it is null.
			String app_name = intent.getStringExtra("packageName");
			Intent serviceIntent = new Intent(context, DangerAppDialog.class);
			serviceIntent.putExtra("packageName", app_name);
			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(serviceIntent);		
		}
	}
	
	private void startPhoneSafeService(Context context) {
		Intent service = new Intent(context,PhoneSafeService.class);
		context.startService(service);
	}
	
	/**
	 * Exactly one of start or stop is set, and setPackage limits delivery to this app's own
	 * receivers, such as AntiBroadcastReceiver.
	 */
	public static void sendBurglarAlarm(Context context, boolean start) {
		Intent intent = new Intent("jp.velberia.kmsplus.burglar.alarm");
		if (start) {
			intent.putExtra("start", true);
		} else {
			intent.putExtra("stop", true);
		}
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
