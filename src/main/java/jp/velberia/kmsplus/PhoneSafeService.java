/*
 * Runs as a long-lived Android service that, after an optional online licence check, registers
 * content observers, broadcast receivers, alarms and a call-state listener for the app's
 * protection features, and carries out commands delivered as start intents. onCreate and
 * onStartCommand apply the same edition and auth-code test. When a recheck is due they start
 * OnlineAuthThread, which posts result code 1, 2 or 3 to a Handler; that Handler either continues
 * (startServices or handleIntent) or stops the service. startServices fills the observer fields
 * and sets observersRegistered, and onDestroy reads that flag before unregisterObservers releases
 * them. onDestroy restarts the service unless the serial has expired.
 */
package jp.velberia.kmsplus;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.provider.Telephony.Sms;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.Arrays;
import java.util.Random;

import jp.velberia.kmsplus.anti.AntiBroadcastReceiver;
import jp.velberia.kmsplus.anti.AntiScanManager;
import jp.velberia.kmsplus.anti.DefaultAntiReceiver;
import jp.velberia.kmsplus.anti.NotificationDialog;
import jp.velberia.kmsplus.appLock.AppLockService;
import jp.velberia.kmsplus.block.BlockContactStore;
import jp.velberia.kmsplus.block.PhoneBlockCallListener;
import jp.velberia.kmsplus.block.PhoneBlockCallManager;
import jp.velberia.kmsplus.block.PhoneBlockDbObserver;
import jp.velberia.kmsplus.block.PhoneBlockKeywordManager;
import jp.velberia.kmsplus.block.PhoneBlockSmsReceiver;
import jp.velberia.kmsplus.block.SmsBlockManager;
import jp.velberia.kmsplus.web.BrowserHistoryObserver;
import jp.velberia.kmsplus.burglar.BurglarAlarmController;
import jp.velberia.kmsplus.burglar.BurglarSmsReceiverListener;
import jp.velberia.kmsplus.burglar.ServerMessageNotifier;
import jp.velberia.kmsplus.core.CallLogObserver;
import jp.velberia.kmsplus.core.MySmsReceiver;
import jp.velberia.kmsplus.core.ObserverDispatcher;
import jp.velberia.kmsplus.core.PhoneStateDispatcher;
import jp.velberia.kmsplus.notify.PushNotifyDialog;
import jp.velberia.kmsplus.privacy.PrivacyCallHandler;
import jp.velberia.kmsplus.privacy.PrivacySettings;
import jp.velberia.kmsplus.push.PushParser;
import jp.velberia.kmsplus.push.PushPoller;
import jp.velberia.kmsplus.push.PushPreferences;
import jp.velberia.kmsplus.traffic.TrafficDefenseManager;

public class PhoneSafeService extends Service {
	/**
	 * Picked once when the class loads, from a time-seeded Random, so the foreground notification
	 * id changes between process runs; the multiplication is int arithmetic and wraps, so the id
	 * can be negative.
	 */
	private static final int foregroundNotificationId = new Random(System.currentTimeMillis()).nextInt() * 1000;

	/**
	 * Returned by onBind; it declares no methods, so a bound client gets nothing beyond the plain
	 * Binder.
	 */
	public class LocalBinder extends Binder {
	}

	String logTag =  PhoneSafeService.class.getSimpleName();
	
	/**
	 * Released in unregisterObservers whenever non-null.
	 */
	BrowserHistoryObserver firstObserver, secondObserver, thirdObserver;
	
	/**
	 * Set only after startServices has registered the content observers, and cleared by
	 * unregisterObservers; onDestroy checks it so a service stopped by a failed auth check skips
	 * unregistering.
	 */
	boolean observersRegistered = false;
	private ObserverDispatcher observerDispatcher;
	private PhoneBlockDbObserver phoneBlockDbObserver;
	private CallLogObserver callLogObserver;
	private PhoneStateDispatcher phoneStateDispatcher;
	private AppLockService appLockManager;
	
	private BurglarAlarmController burglarAlarm;
	
	/**
	 * Does all one-time setup; it is reached either directly from onCreate or later from the auth
	 * result Handler, both on the main thread, so every new Handler() here binds to the main
	 * looper and observer callbacks arrive there.
	 */
	private void startServices(){
        // cancel any notifications posted by this app
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted before the ongoing foreground notification
        // is shown.
        manager.cancelAll();

        // Make this service run in the foreground, supplying the ongoing
		// notification to be shown to the user while in this state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Only API 26 and later take this branch; API 18 through 25 call no startForeground at
            // all, and below 18 an empty Notification is used.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                String channelId = "id2";
                String channelName = "name";
                // Low importance keeps the ongoing notification silent, and the badge is turned
                // off.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);

                NotificationCompat.Builder noteBuilder = new NotificationCompat.Builder(this, channelId);
                noteBuilder.setSmallIcon(R.drawable.main_icon_5plus);
                noteBuilder.setContentText(getString(R.string.phoneSafeService_foreground_text));
                Notification notification = noteBuilder.build();
                // On API 26 and later a service started through startForegroundService, as
                // restartService does, is expected to call startForeground soon after starting.
                startForeground(foregroundNotificationId, notification);
            }
		} else {
			startForeground(foregroundNotificationId, new Notification());
		}
        
        // The two observers below are added before the dispatcher is registered for the SMS
        // provider.
        observerDispatcher = new ObserverDispatcher(getBaseContext(), new Handler());
        
        //register sms observer
        observerDispatcher.addObserver(new jp.velberia.kmsplus.burglar.SmsObserver());
		observerDispatcher.addObserver(new jp.velberia.kmsplus.privacy.PrivacyDbInitializer());
        try{
        	// Registration failure is only logged, so the rest of the setup still runs.
        	getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, observerDispatcher);
        }catch(Exception e){
        	Log.d(logTag, "cannot register" + e.getMessage());
        }
        
		//register phone block db changed observer
		phoneBlockDbObserver = new PhoneBlockDbObserver(getBaseContext(), new Handler());
		// The same observer is also registered for contacts below, so block-list and contact
		// changes both reach it.
		getContentResolver().registerContentObserver(Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), true, phoneBlockDbObserver);

		if(!AppConfig.isContactsAccessDisabled()){
			try{
			getContentResolver().registerContentObserver(Uri.parse("content://com.android.contacts/contacts"), true, phoneBlockDbObserver);
			}catch (Exception e){
				Log.d(logTag, e.getMessage(), e);
			}
		}


        // Call-log watching needs contacts, call privacy and the call log all enabled; otherwise
        // callLogObserver stays null and unregisterObservers skips it.
        if(!AppConfig.isContactsAccessDisabled() && !AppConfig.isCallPrivacyDisabled() && !AppConfig.isCallLogDisabled()) {
            //register call log observer
            callLogObserver = new CallLogObserver(getBaseContext(), new Handler());
            getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        }
        observersRegistered = true;

		//register anti package action 
		IntentFilter antiFilter = new IntentFilter();
		antiFilter.addAction(Intent.ACTION_SCREEN_ON);
		antiFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on and off broadcasts can only be received by receivers registered at runtime,
		// which is why this is done here.
		this.registerReceiver(new AntiBroadcastReceiver(), antiFilter);

		//register package install action
		IntentFilter packageAddFilter = new IntentFilter();
		packageAddFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// The package scheme is required; without it ACTION_PACKAGE_ADDED, whose data is a
		// package: URI, would not match the filter.
		packageAddFilter.addDataScheme("package");
		this.registerReceiver(new DefaultAntiReceiver(), packageAddFilter);

        //register SMS receivers
        int priority = Integer.MAX_VALUE;
        // Integer.MAX_VALUE is the highest value the filter accepts, so this receiver sorts first
        // among receivers of the ordered SMS_RECEIVED broadcast.
        IntentFilter smsFilter = new IntentFilter(Sms.Intents.SMS_RECEIVED_ACTION);
        smsFilter.setPriority(priority);
        smsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The burglar handler is always attached; the block handler is attached only when SMS
        // filtering is enabled.
        MySmsReceiver smsReceiver = new MySmsReceiver();
        smsReceiver.addHandler(new BurglarSmsReceiverListener());
        if(AppConfig.isSmsFilterEnabled()){
         smsReceiver.addHandler(new PhoneBlockSmsReceiver());
        }
        this.registerReceiver(smsReceiver, smsFilter);

		//register privacy sms receiver
		if(AppConfig.isSmsFilterEnabled()) {
			// Shares the same high-priority filter as the receiver above.
			this.registerReceiver(new jp.velberia.kmsplus.privacy.SmsReceiver(), smsFilter);
		}

        //register traffic defense alarm
        TrafficDefenseManager.getInstance(getBaseContext()).registerUpdateAlarm();

		//register anti scan alarm
		AntiScanManager.scheduleScan(getBaseContext());
		//register app log show alarm
		if(AppPreferences.getInstance(getBaseContext()).isAppLogOpen()) {
			// The app log alarm is scheduled only when the app log preference is on; its firing
			// comes back as an action_app_log intent handled by showAppLogDialog.
			LogShowScheduler.registerLogShowAlarm(getBaseContext());
		}
        //start a thread to reload all block records from db
        ScanThread scanThread = new ScanThread(getBaseContext());
        // Reloading the block data happens on a separate thread to keep database reads off the
        // main thread during start-up.
        scanThread.start();

        //register push polling alarm
        if(AppConfig.isPushPollingEnabled()) {
            // schedulePolling below runs either way; the poll broadcast is only received here when
            // push polling is enabled.
            this.registerReceiver(pushReceiver, new IntentFilter(PushPoller.pollAction));
        }
        PushPoller.schedulePolling(this);
        
        //register app lock
        restoreAppLock();
        
        //监听通话状态
        listenPhoneState();
        
        //register burglar alarm 
        AppUtils.registerBurglarAlarm(getBaseContext());
        Log.d(logTag, "onCreate end");
	}

	/**
	 * Called after the app log dialog is shown, so the next dialog reports counts gathered since
	 * this one.
	 */
	private void resetSettings(Context context) {
		LogShowScheduler.resetLogShowCount(context);
		LogShowScheduler.resetCleanedSpace(context);
	}

	/**
	 * Reloads the contact, SMS, call and keyword block stores in that order; super.run does
	 * nothing because no Runnable was given to the Thread.
	 */
	class ScanThread extends Thread{
		private Context appContext;
		
		public ScanThread(Context context){
			this.appContext = context;
		}
		
		@Override
		public void run() {
			BlockContactStore.getInstance(appContext).reload();
			SmsBlockManager.getInstance(appContext).reload();
			PhoneBlockCallManager.getInstance(appContext).reloadCalls();
			PhoneBlockKeywordManager.getInstance(appContext).reloadKeywords();
			super.run();
		}
	}
	
	/**
	 * On each poll broadcast it stops polling once GCM push is reported available; otherwise it
	 * runs one polling pass.
	 */
	BroadcastReceiver pushReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (PushPoller.pollAction.equals(action)) {
                    if(PushPreferences.isGcmPushAvailable(context)){
                        PushPoller.cancelPolling(context);
                    }else
                        new PushPoller(context).startPolling();
                }
        }
};
	
	/**
	 * Dispatches on the "action" string extra; the first matching branch wins, and an unknown or
	 * missing action does nothing.
	 */
	private void handleStartIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (hasAction(extras, "burglar_alarm")) {
			// Both flags default to false; if both are true, start wins and stop is ignored.
			boolean start = extras.getBoolean("start", false);
			boolean stop = extras.getBoolean("stop", false);
			if (start) {
				jp.velberia.kmsplus.burglar.AlarmPlayer.getInstance().playSafely(getBaseContext());
			} else if (stop) {
				jp.velberia.kmsplus.burglar.AlarmPlayer.getInstance().stop();
			}
		} else if (hasAction(extras, "action_lock_screen")) {
			if(burglarAlarm == null) {
				// Created lazily and kept for later lock commands; onDestroy releases it.
				burglarAlarm = new BurglarAlarmController(this);
			}
			burglarAlarm.lockScreen();
			// A missing server_message is shown as an empty string.
			showServerMessage(extras.getString("server_message") != null ? extras
			.getString("server_message") : "");
		} else if (hasAction(extras, "action_push_handle")) {
			String message = extras.getString("message");
			PushParser.getInstance().handlePush(this, message);
		} else if(hasAction(extras, "action_app_log")){
			showAppLogDialog();
		} else if(hasAction(extras, "action_app_lock")){
			// The manager may already exist from restoreAppLock; a second request while it is
			// running returns early, but an existing stopped manager is started again.
			if(appLockManager == null) {
				appLockManager = new AppLockService(this);
			}else {
				if(appLockManager.isStarted()) {
					return;
				}
			}
			appLockManager.start();
			//start lock
		} else if (hasAction(extras, "action_web_notification")) {
			String message = extras.getString("message");

			// 显示对话框
			PushNotifyDialog notifyDialog = new PushNotifyDialog(this);
			notifyDialog.showFromJson(this, message);
		} else if (hasAction(extras, "action_install_app")) {
			String message = extras.getString("message");
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
		} else if (hasAction(extras, "action_schduling_scan")) {
			String message = extras.getString("message");
			// getInt gives 0 when the status extra is absent.
			int status = extras.getInt("status");
			NotificationDialog notifyDialog = new NotificationDialog(this);
			notifyDialog.show("action_schduling_scan", status, message);
		}
	}

    private void showServerMessage(String message) {
        ServerMessageNotifier serverNotifier = new ServerMessageNotifier(this);
        serverNotifier.showMessage(message);
    }

	private boolean hasAction(Bundle bundle, String action) {
		// A null bundle gives false; otherwise the bundle's "action" string is compared with the
		// requested name.
		return (bundle != null) && bundle.getString("action").equals(action);
	}

	private String getFormattedSize(Context context) {
		// Turns the stored cleaned-space byte count into a human-readable size with a unit, for
		// the app log dialog text.
		return Formatter.formatFileSize(context, LogShowScheduler.getCleanedSpace(context));
	}

	/**
	 * Uses an explicit intent back to this class; API 26 and later need startForegroundService
	 * because a plain background startService is refused there.
	 */
	private void restartService() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), PhoneSafeService.class);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			startService(intent);
		} else {
			startForegroundService(intent);
		}
	}

    private void handleIntent(Intent intent) {
		// The system can call onStartCommand with a null intent when it restarts a START_STICKY
		// service, so null is ignored.
		if (intent == null) {
			return;
		}
		handleStartIntent(intent);
	}

	private void showAppLogDialog() {
		// The dialog is shown from a Service with no activity window, so it needs the
		// draw-over-other-apps permission; without it the method only logs.
		if (!AppUtils.canDrawOverlays(this)) {
			Log.d(logTag, "log dialog: no overlay permission");
			return;
		}

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.layout_app_log, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// API 26 and later reject TYPE_SYSTEM_ALERT for app overlays and require
		// TYPE_APPLICATION_OVERLAY instead.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setCanceledOnTouchOutside(true);

		((Button)view.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		TextView contentView = (TextView) view.findViewById(R.id.content);
		// Restricted editions below API 23 show the log count plus the cleaned size; every other
		// case uses the template that takes only the count.
		if(AppConfig.isRestrictedEdition() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			contentView.setText(String.format(getString(R.string.app_log_dialog_content), "" + LogShowScheduler.getLogShowCount(this), getFormattedSize(this)));
		} else {
			contentView.setText(String.format(getString(R.string.app_log_dialog_content_over_7), "" + LogShowScheduler.getLogShowCount(this)));
		}
		dialog.show();
		// Set after show() so it replaces the content AlertDialog installs when it is first shown.
		dialog.getWindow().setContentView(view);
		// Counters are reset only after the dialog has been built from them.
		resetSettings(this);
	}

	private void restoreAppLock() {
		// App lock is brought back only when a password is stored; on devices without multiple
		// cameras the invader switch is forced off.
		if (new PrivacySettings(this).getString("password", null) != null) {
			appLockManager = new AppLockService(this);
			appLockManager.start();
			if(!AppUtils.hasMultipleCameras(this)){
				AppPreferences.getInstance(this).setInvaderSwitch(false);
			}
		}
	}
	
	/**
	 * Builds one dispatcher with the applicable call listeners and keeps it in
	 * phoneStateDispatcher so unregisterObservers can detach it.
	 */
	private void listenPhoneState() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateDispatcher dispatcher = new PhoneStateDispatcher();
		
		// In restricted editions, listeners are added only below API 23; on newer versions the
		// dispatcher is still registered but holds no listeners.
		if(AppConfig.isCallBlockRestricted() || AppConfig.isRestrictedEdition()) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				dispatcher.addListener(new PhoneBlockCallListener(getBaseContext()));

				PrivacyCallHandler privacyCallHandler = new PrivacyCallHandler(getBaseContext());
				dispatcher.addListener(privacyCallHandler);
			}
		} else {
			dispatcher.addListener(new PhoneBlockCallListener(getBaseContext()));

			if(!AppConfig.isCallPrivacyDisabled()){
				PrivacyCallHandler privacyCallHandler = new PrivacyCallHandler(getBaseContext());
				dispatcher.addListener(privacyCallHandler);
			}
		}
		// Only call-state changes are requested.
		manager.listen(dispatcher, PhoneStateListener.LISTEN_CALL_STATE);
		phoneStateDispatcher = dispatcher;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	/**
	 * Each observer is checked for null because startServices creates some of them conditionally
	 * and some may never be assigned.
	 */
	private void unregisterObservers() {
		if(firstObserver != null) {
			getContentResolver().unregisterContentObserver(firstObserver);
		}
		if(secondObserver != null) {
			getContentResolver().unregisterContentObserver(secondObserver);
		}
		if(thirdObserver != null) {
			getContentResolver().unregisterContentObserver(thirdObserver);
		}
		if(observerDispatcher != null) {
			getContentResolver().unregisterContentObserver(observerDispatcher);
		}
		if(phoneBlockDbObserver != null) {
			getContentResolver().unregisterContentObserver(phoneBlockDbObserver);
		}
		if(callLogObserver != null) {
			getContentResolver().unregisterContentObserver(callLogObserver);
		}
		if(phoneStateDispatcher != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateDispatcher, PhoneStateListener.LISTEN_NONE);
		}
		observersRegistered = false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(logTag, "onCreate");
		// Editions that need authentication and are not exempt are checked here; all other
		// editions start at once.
		if ((AppConfig.isSerialAuthEdition() || AppConfig.isLicenseAuthEdition() || AppConfig.isUserAuthEdition() || AppConfig.isBusinessAuthEdition()) && !AppConfig.isAuthExemptEdition()) {
			final AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
			String serial = preferences.getAuthCode();
			Log.d(logTag, String.format("onCreate: code is %s, checkNeedOnlineAuth is %s, checkOnlineAuthState is %s",
					serial, preferences.isOnlineAuthExpired(), preferences.isAuthCodeState()));
			// Premium accounts without a serial skip the online check and go straight to the
			// expiry test.
			if(!preferences.isNosnPremium()){
				// An online check runs only when a code is stored and either the online result has
				// expired or the stored state is false; an empty code falls through to the expiry
				// test.
				if (!TextUtils.isEmpty(serial) && (preferences.isOnlineAuthExpired() || !preferences.isAuthCodeState())) {
					// Created on the main thread, so the thread's result runs here on the main
					// looper.
					Handler theHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
								case 2:
									Log.d(logTag, "onCreate: 2. auth verify failed");
									stopSelf();
									if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										stopForeground(true);
									}
									break;
								case 1:
								// Code 3 means the server could not be reached, and it is treated
								// as success so the service still starts.
								case 3:
									Log.d(logTag, "onCreate: 1 and 3. auth verify success");
									startServices();
									break;
							}
						}
					};

					OnlineAuthThread onlineAuthThread = new OnlineAuthThread(theHandler);
					onlineAuthThread.start();
					// Returning here defers startServices until the Handler receives the result.
					return;
				}
			}
			if(preferences.isSerialExpired()) {
				// An expired serial stops the service before anything is registered, so
				// observersRegistered stays false.
				stopSelf();
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					stopForeground(true);
				}
				return;
			}
			Log.d(logTag, "onCreate: 4. auth verify success");
			startServices();
			return;
		}

		Log.d(logTag, "onCreate: 5. auth verify success");
		startServices();
}

	@Override
	public void onDestroy() {
		Log.d(logTag, "onDestroy");
		if(appLockManager != null) {
			appLockManager.stop();
		}

		if (burglarAlarm != null) {
			burglarAlarm.release();
		}


		AppPreferences preferences = AppPreferences.getInstance(getBaseContext());

		// Unless the serial has expired, the service immediately starts itself again so its
		// protection keeps running.
		if(!preferences.isSerialExpired()){
			restartService();
		}else{
			Log.d(logTag, "onDestroy: 2. auth verify failed");
			// With an expired serial the stored code is cleared, and the now-empty code is saved
			// with a failed result.
			preferences.setAuthCode("");
			OnlineAuthManager.saveAuthResult(getBaseContext(), preferences.getAuthCode(), false);
		}

		// Skipped when startServices never ran, for example after a failed auth check.
		if(observersRegistered) {
			unregisterObservers();
		}
	}


	/**
	 * Checks the stored serial online and sends its result to the given Handler as message 1
	 * (accepted), 2 (rejected) or 3 (any other result, such as no network).
	 */
	class OnlineAuthThread extends Thread{

        private Handler resultHandler;

        OnlineAuthThread(Handler handler) {
            this.resultHandler = handler;
        }

        @Override
        public void run() {
            AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
            String serial = preferences.getAuthCode();
            int result = OnlineAuthManager.authenticateSerial(getBaseContext(), serial);
            Log.d(logTag, "online auth, result:" + result);
            boolean authSuccess;
            if (result == 1) {
                Log.d(logTag, "Thread 1. auth verify success");
                // On success the result is saved here and again at the end of run.
                OnlineAuthManager.saveAuthResult(getBaseContext(), preferences.getAuthCode(), true);
                authSuccess = true;
                resultHandler.sendEmptyMessage(1);
            }else if(Arrays.asList(2, 3, 4, 5, 6, 7, 8).contains(result)){
                Log.d(logTag, "Thread 2. auth verify failed");
                authSuccess = false;
                preferences.setAuthCodeState(false);
                resultHandler.sendEmptyMessage(2);
            }else{
                Log.d(logTag, "Thread 3. net disconnected. auth verify success");
                authSuccess = false;
                resultHandler.sendEmptyMessage(3);
            }
            // Every branch saves its result here; a network failure is stored as not successful
            // even though message 3 lets the service continue.
            OnlineAuthManager.saveAuthResult(getBaseContext(), preferences.getAuthCode(), authSuccess);
        }
    }


	/**
	 * Applies the same test as onCreate; every branch returns START_STICKY, so the system restarts
	 * the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(logTag, "onStartCommand");
		if ((AppConfig.isSerialAuthEdition() || AppConfig.isLicenseAuthEdition() || AppConfig.isUserAuthEdition() || AppConfig.isBusinessAuthEdition()) && !AppConfig.isAuthExemptEdition()) {
			final AppPreferences preferences = AppPreferences.getInstance(getBaseContext());
			String serial = preferences.getAuthCode();
			Log.d(logTag, String.format("onStartCommand: code is %s, checkNeedOnlineAuth is %s, checkOnlineAuthState is %s",
					serial, preferences.isOnlineAuthExpired(), preferences.isAuthCodeState()));
			if(!preferences.isNosnPremium()) {
				if (!TextUtils.isEmpty(serial) && (preferences.isOnlineAuthExpired() || !preferences.isAuthCodeState())) {
					StartCommandHandler theHandler = new StartCommandHandler(intent, flags, startId);

					OnlineAuthThread onlineAuthThread = new OnlineAuthThread(theHandler);

					onlineAuthThread.start();

					// The intent is held by the handler and handled only once the auth result
					// arrives.
					return START_STICKY;
				}
			}
			Log.d(logTag, "onStartCommand: 4. auth verify success");
			handleIntent(intent);
			return START_STICKY;
		}

		Log.d(logTag, "onStartCommand: 5. auth verify success");
		handleIntent(intent);
		return START_STICKY;
	}

	/**
	 * Holds the start intent until the auth thread reports back; it is created on the main thread
	 * in onStartCommand, so messages are handled there, and flags and startId are not kept.
	 */
	class StartCommandHandler extends Handler{

        Intent commandIntent;

        StartCommandHandler(Intent startIntent, int flags, int startId) {
            commandIntent = startIntent;
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Log.d(logTag, "onStartCommand: 2. auth verify failed");
                    // A rejected code stops the service and drops the held intent without handling
                    // it.
                    stopSelf();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true);
                    }
                    break;
                case 1:
                case 3:
                    Log.d(logTag, "onStartCommand: 1 and 3. auth verify success");
                    handleIntent(commandIntent);
                    break;
            }
        }
    }
}
