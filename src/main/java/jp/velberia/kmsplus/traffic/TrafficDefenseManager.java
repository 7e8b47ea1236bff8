/*
 * Tracks mobile and Wi‑Fi data usage by polling the device-wide TrafficStats byte counters,
 * keeping the last reading in the "traffic" SharedPreferences and adding each positive difference
 * to the totals held by RefCountedDatabase. A single process-wide instance holds the application
 * context, the notification id and the cached values used to skip repeated notifications.
 * registerUpdateAlarm schedules repeating alarms aimed at TrafficReceiver; runMobileTrafficUpdate
 * and runWifiTrafficUpdate each do one polling pass, guarded so that only one pass of each kind
 * runs at a time. After each mobile pass, updateTrafficNotification compares the totals with the
 * day and month limits, may open a warning dialog, and refreshes an ongoing notification. The
 * shutdown methods set isShutdown, which makes later passes return at once, store a final
 * difference and then leave -1 as the stored last reading.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import com.ikingsoftjp.onlytablet.R;

import java.util.Calendar;
import java.util.HashMap;

import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.AppPreferences;

public class TrafficDefenseManager {
	private Context context;
	/**
	 * -1 means no notification is shown; cancelNotification resets it to -1 and
	 * updateTrafficNotification sets it from NotificationHelper.
	 */
	private int notificationId = -1;
	/**
	 * These three cache the values last shown in the notification. Their start values are ones the
	 * computed values are not expected to equal, so the first call to updateTrafficNotification
	 * does not treat them as unchanged.
	 */
	private double lastRemainingTraffic = -80000.0;
	private double lastUsedTraffic = -40000.0;
	private long lastDayLimit = -1000;
	/**
	 * Set by either shutdown method and never cleared here, so once it is set both polling methods
	 * return without work for the rest of this instance.
	 */
	private boolean isShutdown;
	private NetworkInfo wifiNetworkInfo;
	/**
	 * isMobileRunning and isWifiRunning are set under mobileLock or wifiLock but cleared without
	 * the lock. isMobileConnected holds the connection state from the previous mobile pass and is
	 * handed to TrafficMonitor before it is read again.
	 */
	private boolean isMobileRunning, isWifiRunning, isMobileConnected;

	private static TrafficDefenseManager instance;

	private static final Object mobileLock = new Object();
	private static final Object wifiLock = new Object();

	/**
	 * Keeps only the application context, because the singleton outlives any Activity that first
	 * asks for it. The Wi‑Fi NetworkInfo found here is only logged.
	 */
	private TrafficDefenseManager(Context context) {
		this.context = context.getApplicationContext();
		this.isShutdown = false;
		this.isMobileRunning = false;
		this.isWifiRunning = false;
		this.isMobileConnected = isMobileConnected();
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiNetworkInfo = getWifiNetworkInfo(connectivityManager);
		if (wifiNetworkInfo != null) {
			Log.d("TrafficDefenseManager", "connection , wifiInfo:wifi:" + wifiNetworkInfo.isConnected());
		} else {
			Log.d("TrafficDefenseManager", "connection , wifiInfo is null");
		}
	}

	/**
	 * Returns the first network whose type is TYPE_MOBILE. Below API 21 it always returns null, so
	 * isMobileConnected reports false there.
	 */
	private NetworkInfo getMobileNetworkInfo(ConnectivityManager connectivityManager) {
		if (Build.VERSION.SDK_INT >= 21) {
			for (Network n : connectivityManager.getAllNetworks()) {
				if (connectivityManager.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_MOBILE) {
					return connectivityManager.getNetworkInfo(n);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns true and clears the month totals only when every check passes, in this order: the
	 * app's versionCode equals one fixed value, AppPreferences.consumeFirstRunForTwoMonthBug
	 * returns true, the stored "month" preference is 1 while the current year equals a fixed year,
	 * and the edition is one of those listed. The consume call is made as soon as the version
	 * check passes, so it happens even when a later check returns false.
	 */
	private boolean enableTrafficFeature(Context context) {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// check version
		if (pi == null || pi.versionCode != 4000303) {
			return false;
		}

		AppPreferences p = AppPreferences.getInstance(context);
		if (!p.consumeFirstRunForTwoMonthBug()) {
			return false;
		}

		// check date
		SharedPreferences sp = this.context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
		Calendar c = Calendar.getInstance();
		int month = sp.getInt("month", -1);
		if (!(month == 1 && c.get(Calendar.YEAR) == 2015)) {
			return false;
		}

		// check edition
		if (!(AppConfig.isEdition104() || AppConfig.isEdition300() || AppConfig.isEdition101Or102())) {
			// Editions 103, 105 and 107 are tested here because the AppConfig helpers above do not
			// cover them.
			if (!(AppConfig.edition == 103 || AppConfig.edition == 107 || AppConfig.edition == 105)) {
				return false;
			}
		}

		// start
		RefCountedDatabase r = RefCountedDatabase.getInstance(this.context.getApplicationContext());
		r.acquire().resetMonthTraffic();
		r.release();
		return true;
	}

	/**
	 * Same search as getMobileNetworkInfo but for TYPE_WIFI, again null below API 21.
	 */
	private NetworkInfo getWifiNetworkInfo(ConnectivityManager connectivityManager) {
		if (Build.VERSION.SDK_INT >= 21) {
			for (Network n : connectivityManager.getAllNetworks()) {
				if (connectivityManager.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI) {
					return connectivityManager.getNetworkInfo(n);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Synchronized so that two threads calling it at the same time cannot build two instances.
	 */
	public static synchronized TrafficDefenseManager getInstance(Context context) {
		if (instance == null) {
			instance = new TrafficDefenseManager(context);
		}
		return instance;
	}

	/**
	 * Takes megabytes and switches to gigabytes only above 1024, so 1024 prints "1024.00MB" and
	 * 1536 prints "1.50GB".
	 */
	private String formatTraffic(double traffic) {
		// traffci is mb
		if (traffic > 1024) {
			return String.format("%.2fGB", traffic / 1024);
		} else {
			return String.format("%.2fMB", traffic);
		}
	}

	/**
	 * Adds the mobile kilobytes used since the previous reading to the database and moves the
	 * stored reading forward. A reading below the stored one is treated as a counter reset, and no
	 * difference is saved for it.
	 */
	private void updateMobileTraffic(boolean isFirstUpdate) {
		double currentMobileTraffic = getCurrentMobileTraffic();

		// getLastTraffic is kb
		double lastTraffic = getLastTraffic();

		// On the first pass only the baseline is stored, so bytes counted before tracking began
		// are never added.
		if (isFirstUpdate) {
			Log.d("TrafficDefenseManager", "isFirstUpdateMobile, curTraffic " + currentMobileTraffic);
			setLastTraffic(currentMobileTraffic);
			return;
		}

		// Called on every pass that gets past the first-update check.
		enableTrafficFeature(context);

		// wifi traffic
		double currentWifiTraffic = getCurrentWifiTraffic();
		double lastWifiTraffic = getLastWifiTraffic();
		// A stored Wi‑Fi reading of 0 means none has been taken yet, so no comparison is made.
		if (lastWifiTraffic == 0) {
			LogHelper.logDebug("TrafficDefenseManager", "init wifi traffic:" + currentWifiTraffic);
		} else if (currentWifiTraffic < lastWifiTraffic) {
			LogHelper.logDebug("TrafficDefenseManager",
					"5.0 exception return: curWifiTraffic:" + currentWifiTraffic + "," + "lastWifiTraffic:" + getLastWifiTraffic()
							+ ",update traffic:" + currentMobileTraffic);
			setLastTraffic(currentMobileTraffic);
			setLastWifiTraffic(currentWifiTraffic);
			return;
		} else {
			LogHelper.logDebug("TrafficDefenseManager", "update last wifi traffic:" + currentWifiTraffic);
		}

		// mobile traffic
		if (currentMobileTraffic < lastTraffic) {
			LogHelper.logDebug("TrafficDefenseManager", "exption,cur traffic:" + currentMobileTraffic + ",last traffic:" + lastTraffic);
			// On API 21 and later, a new reading under 1024 KB that is below the stored one keeps
			// the old baseline, so the pass adds nothing. A larger reading becomes the new
			// baseline. Example: stored 50000 KB, current 300 KB gives no change; current 2000 KB
			// makes 2000 the baseline.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && currentMobileTraffic < 1024) {
				Log.d("TrafficDefenseManager", "exe here");
			} else {
				setLastTraffic(currentMobileTraffic);
				Log.d("TrafficDefenseManager", "update last traffic:" + currentMobileTraffic);
			}
		} else {
			// Example: stored 10000 KB and current 10512 KB save 512 KB and make 10512 the new
			// baseline.
			double diffTraffic = currentMobileTraffic - lastTraffic;
			LogHelper.logDebug("TrafficDefenseManager", "curTraffic:" + currentMobileTraffic + ",lastTraffic" + lastTraffic
					+ ",add traffic:" + diffTraffic);
			RefCountedDatabase r = RefCountedDatabase.getInstance(this.context.getApplicationContext());
			r.acquire().saveMobileTraffic(diffTraffic);
			r.release();
			setLastTraffic(currentMobileTraffic);
		}
	}

	/**
	 * Final mobile pass before shutdown. It differs from updateMobileTraffic by skipping the Wi‑Fi
	 * check and by keeping the old baseline only when the reading is exactly 0 on API 21 and
	 * later, rather than below 1024 KB.
	 */
	private void updateMobileTrafficOnShutdown(boolean isFirstUpdate) {
		double currentMobileTraffic = getCurrentMobileTraffic();
		double lastTraffic = getLastTraffic();

		if (isFirstUpdate) {
			setLastTraffic(currentMobileTraffic);
		} else {
			if (currentMobileTraffic < lastTraffic) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && currentMobileTraffic == 0) {
					LogHelper.logDebug("TrafficDefenseManager", " shutdown exe here");
				} else {
					setLastTraffic(currentMobileTraffic);
					LogHelper.logDebug("TrafficDefenseManager", " shutdown  update last traffic:" + currentMobileTraffic);
				}
			} else {
				double diffTraffic = currentMobileTraffic - lastTraffic;
				RefCountedDatabase r = RefCountedDatabase.getInstance(this.context.getApplicationContext());
				r.acquire().saveMobileTraffic(diffTraffic);
				r.release();
				setLastTraffic(currentMobileTraffic);
			}
		}
	}

	/**
	 * Adds the Wi‑Fi kilobytes used since the previous reading to the database. On a first pass it
	 * only records the baseline, through the setLastWifiTraffic call at the end.
	 */
	private void updateWifiTraffic(boolean isFirstUpdateWifi) {
		double currentWifiTraffic = getCurrentWifiTraffic();
		double lastWifiTraffic = getLastWifiTraffic();

		if (isFirstUpdateWifi) {
			Log.d("TrafficDefenseManager", "isFirstUpdateWifi, curTraffic: " + currentWifiTraffic);
		} else {
			if (currentWifiTraffic < lastWifiTraffic) {
				LogHelper.logDebug("TrafficDefenseManager", "exption,cur traffic:" + currentWifiTraffic + ",last traffic:"
						+ lastWifiTraffic);
				// Same rule as the mobile case: on API 21 and later a low reading below the stored
				// one keeps the old baseline. The return skips the baseline write at the end, so
				// only the else branch rebases.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && currentWifiTraffic < 1024) {
					Log.d("TrafficDefenseManager", "exe here");
				} else {
					setLastWifiTraffic(currentWifiTraffic);
					Log.d("TrafficDefenseManager", "update last traffic:" + currentWifiTraffic);
				}
				return;
			} else {
				double diffWifitraffic = currentWifiTraffic - lastWifiTraffic;
				Log.d("TrafficDefenseManager", "current wifi traffic: " + currentWifiTraffic + ", last wifi traffic: "
						+ lastWifiTraffic + ", diff wifi traffic: " + diffWifitraffic);
				RefCountedDatabase r = RefCountedDatabase.getInstance(this.context.getApplicationContext());
				r.acquire().saveWifiTraffic(diffWifitraffic);
				r.release();
			}
		}
		setLastWifiTraffic(currentWifiTraffic);
	}

	/**
	 * Returns mobile bytes sent plus received, in kilobytes. TrafficStats counts from boot, and
	 * UNSUPPORTED readings are counted as 0. The totals are read only for the Wi‑Fi figures in the
	 * log line.
	 */
	private double getCurrentMobileTraffic() {
		long mobileTxBytes = TrafficStats.getMobileTxBytes(); // bytes
		if (mobileTxBytes == TrafficStats.UNSUPPORTED) mobileTxBytes = 0;

		long mobileRxBytes = TrafficStats.getMobileRxBytes();
		if (mobileRxBytes == TrafficStats.UNSUPPORTED) mobileRxBytes = 0;

		long totalTxBytes = TrafficStats.getTotalTxBytes(); // bytes
		if (totalTxBytes == TrafficStats.UNSUPPORTED) totalTxBytes = 0;

		long totalRxBytes = TrafficStats.getTotalRxBytes();
		if (totalRxBytes == TrafficStats.UNSUPPORTED) totalRxBytes = 0;

		LogHelper.logDebug(
				"traffic",
				String.format("mobile_tx:%fkb, mobile_rx:%fkb, wifi_tx:%fkb, wifi_rx:%fkb", (double) mobileTxBytes / 1024d,
						(double) mobileRxBytes / 1024d, (double) (totalTxBytes - mobileTxBytes) / 1024d,
						(double) (totalRxBytes - mobileRxBytes) / 1024d));

		// return traffic in kb
		return (double) (mobileTxBytes + mobileRxBytes) / 1024d;
	}

	/**
	 * Wi‑Fi use is taken as all traffic minus mobile traffic, with no check of the network type.
	 * Each direction is cut to whole kilobytes before the two are added, so 3000 bytes sent and
	 * 1000 bytes received give 2 + 0 = 2 KB.
	 */
	private double getCurrentWifiTraffic() {
		long mobileTxBytes = TrafficStats.getMobileTxBytes(); // bytes
		if (mobileTxBytes == TrafficStats.UNSUPPORTED) mobileTxBytes = 0;

		long mobileRxBytes = TrafficStats.getMobileRxBytes();
		if (mobileRxBytes == TrafficStats.UNSUPPORTED) mobileRxBytes = 0;

		long totalTxBytes = TrafficStats.getTotalTxBytes(); // bytes
		if (totalTxBytes == TrafficStats.UNSUPPORTED) totalTxBytes = 0;

		long totalRxBytes = TrafficStats.getTotalRxBytes();
		if (totalRxBytes == TrafficStats.UNSUPPORTED) totalRxBytes = 0;

		// getWifiTraffic
		long wifiTxBytes = (totalTxBytes - mobileTxBytes) / 1024; // kb
		long wifiRxBytes = (totalRxBytes - mobileRxBytes) / 1024;

		return (double) wifiTxBytes + wifiRxBytes;
	}

	/**
	 * Stored as a float in kilobytes. 0 is returned when nothing has been saved yet.
	 */
	private double getLastTraffic() {
		SharedPreferences sp = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
		return sp.getFloat("lastTraffic", 0.0f);
	}

	private double getLastWifiTraffic() {
		SharedPreferences sp = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
		return sp.getFloat("lastWifiTraffic", 0.0f);
	}

	/**
	 * Result is in kilobytes. The month quota and the base value from TrafficDefenseConfig are
	 * multiplied by 1024, while the used figure is taken in kilobytes as stored. Example: quota
	 * 2048, base 100, used 500000 gives 2097152 - 500000 - 102400 = 1494752.
	 */
	public double getRemainingTraffic(TrafficRecord2 record) {
		double usedTraffic = record.monthMobileTraffic;
		return (double)TrafficDefenseConfig.getMonthTraffic(context) * 1024 - usedTraffic - (double)TrafficDefenseConfig.getBaseTraffic(context) * 1024;
	}

	protected void cancelNotification() {
		if (-1 != notificationId) {
			NotificationHelper.cancelNotification(context, notificationId);

			// Changing the cached remaining value makes the next updateTrafficNotification see new
			// values and show the notification again.
			lastRemainingTraffic = -1000.0;
			notificationId = -1;
		}
	}

	/**
	 * Stored as a float, so a very large kilobyte count loses precision in its low digits.
	 */
	public void setLastTraffic(double traffic) {
		SharedPreferences sp = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
		sp.edit().putFloat("lastTraffic", (float) traffic).apply();
	}

	public void setFirstUpdate(boolean isFirstUpdate) {
		SharedPreferences sp = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
		sp.edit().putBoolean("first_update", isFirstUpdate).apply();
	}

	/**
	 * Clears the mobile totals, and the first-update flag makes the next pass only take a new
	 * baseline rather than add a difference.
	 */
	public void resetMobileTraffic() {
		RefCountedDatabase r = RefCountedDatabase.getInstance(context.getApplicationContext());
		r.acquire().clearMobileTotals();
		r.release();
		setFirstUpdate(true);
		setLastTraffic(0.0);
	}

	public void setLastWifiTraffic(double traffic) {
		SharedPreferences sp = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
		sp.edit().putFloat("lastWifiTraffic", (float) traffic).apply();
	}

	/**
	 * The Wi‑Fi flag sits in the "traffic_wifi" preferences file, while the Wi‑Fi reading itself
	 * is kept in "traffic".
	 */
	public void setFirstUpdateWifi(boolean isFirstUpdateWifi) {
		SharedPreferences sp = context.getSharedPreferences("traffic_wifi", Context.MODE_PRIVATE);
		sp.edit().putBoolean("first_update_wifi", isFirstUpdateWifi).apply();
	}

	public void resetWifiTraffic() {
		RefCountedDatabase r = RefCountedDatabase.getInstance(context.getApplicationContext());
		r.acquire().clearWifiTotals();
		r.release();
		setFirstUpdateWifi(true);
		setLastWifiTraffic(0);
	}

	/**
	 * Returns true whenever the call throws nothing, whatever WifiManager.setWifiEnabled itself
	 * returns.
	 */
	public boolean setWifiEnabled(boolean enable) {
		try {
			WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(enable);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * -1 is below any reading getCurrentMobileTraffic can return. On the next non-first pass the
	 * delta branch runs and adds the whole reading plus 1 KB.
	 */
	public void clearLastTraffic() {
		setLastTraffic(-1.0);
	}

	public void clearLastWifiTraffic() {
		setLastWifiTraffic(-1.0);
	}

	public SparseArray<Double> getDayTrafficMap() {
		RefCountedDatabase r = RefCountedDatabase.getInstance(context.getApplicationContext());
		SparseArray<Double> result = r.acquire().getMobileDailyTraffic();
		r.release();
		return result;
	}

	/**
	 * Returns the per-day Wi‑Fi totals from the database.
	 */
	public SparseArray<Double> getMonthTrafficMap() {
		RefCountedDatabase r = RefCountedDatabase.getInstance(context.getApplicationContext());
		SparseArray<Double> result = r.acquire().getWifiDailyTraffic();
		r.release();
		return result;
	}

	public HashMap<String, TrafficRecord> getTrafficRecordMap() {
		TrafficMonitor monitor = new TrafficMonitor(context);
		HashMap<String, TrafficRecord> map = monitor.loadDailyTraffic();
		return map;
	}

	public TrafficRecord2 getMobileTrafficRecord() {
		RefCountedDatabase r = RefCountedDatabase.getInstance(context.getApplicationContext());
		TrafficRecord2 result = r.acquire().getMobileTotals();
		r.release();
		return result;
	}

	public TrafficRecord2 getWifiTrafficRecord() {
		RefCountedDatabase r = RefCountedDatabase.getInstance(context.getApplicationContext());
		TrafficRecord2 result = r.acquire().getWifiTotals();
		r.release();
		return result;
	}

	/**
	 * Reads and clears the flag in one call: the first call after it is set returns true, and
	 * later calls return false until setFirstUpdate(true) runs.
	 */
	public boolean isFirstUpdate() {
		SharedPreferences sp = context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
		boolean isFirstUpdate = sp.getBoolean("first_update", true);
		sp.edit().putBoolean("first_update", false).apply();
		return isFirstUpdate;
	}

	public boolean isFirstWifiUpdate() {
		SharedPreferences sp = context.getSharedPreferences("traffic_wifi", Context.MODE_PRIVATE);
		boolean isFirstUpdateWifi = sp.getBoolean("first_update_wifi", true);
		sp.edit().putBoolean("first_update_wifi", false).apply();
		return isFirstUpdateWifi;
	}

	/**
	 * Counts CONNECTING as connected as well as CONNECTED. Any exception, or no mobile network
	 * found, gives false.
	 */
	public boolean isMobileConnected() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = getMobileNetworkInfo(connectivityManager);
			if (networkInfo == null) {
				return false;
			}
			NetworkInfo.State mobileState = networkInfo.getState();
			return mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True while Wi‑Fi is on or still being turned on; exceptions give false.
	 */
	public boolean isWifiAvailable() {
		try {
			WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled() || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void registerUpdateAlarm() {
		Log.d("TrafficDefenseManager", "RegisterUpdateTrafficAlarm for UPDATE_TRAFFIC_HOUR and UPDATE_TRAFFIC_DAY");
		Intent intent = new Intent(this.context, TrafficReceiver.class);
		// Edition 104 polls every 15 minutes and the other editions every 60000 ms, which is one
		// minute. The first alarm is set for now.
		long intervalHourMillis = AppConfig.isEdition104() ? AlarmManager.INTERVAL_FIFTEEN_MINUTES : 60000; // 104: 15min, others: 1min
		AppUtils.scheduleRepeatingAlarm(this.context, "jp.velberia.kmsplus.traffic.update_traffic_hour", System.currentTimeMillis(),
				intervalHourMillis, intent);

		// Sets today's date with the time 23:55:00.000, then repeats the alarm every day; both
		// alarms use the same Intent.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 55);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// 23:55 every day
		AppUtils.scheduleRepeatingAlarm(this.context, "jp.velberia.kmsplus.traffic.update_traffic_day", calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				intent);
	}

	public void openDataRoamingSettings() {
		Intent intent;
		// Editions 103 and 107 open the general settings screen in place of the data roaming
		// screen.
		if (AppConfig.isEdition103() || AppConfig.isEdition107()) {
			intent = new Intent(Settings.ACTION_SETTINGS);
		} else {
			intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
		}

		try {
			// NEW_TASK is needed because the start comes from the application context, not from an
			// Activity; a missing settings screen is caught and logged.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.d("TrafficDefenseManager", "open setting page error: " + e.getMessage());
		}
	}

	/**
	 * Works in megabytes: the record's kilobyte figures are divided by 1024, while the limits from
	 * TrafficDefenseConfig are used as they are. Month remaining is max - used - base, so with max
	 * 2048, used 1900 and base 200 it is -52, which opens the month warning.
	 */
	protected void updateTrafficNotification() {

		synchronized (this) {
			TrafficRecord2 record = TrafficDefenseManager.getInstance(context).getMobileTrafficRecord();
			double usedTraffic_today = (double) record.todayMobileTraffic / 1024;
			double usedTraffic_month = (double) record.monthMobileTraffic / 1024;
			double maxTraffic_month = (double) TrafficDefenseConfig.getMonthTraffic(context);
			double baseTraffic = (double) TrafficDefenseConfig.getBaseTraffic(context);
			long daylimittraffic = TrafficDefenseConfig.getDayLimitTraffic(context);
			// The day-limit dialog opens only for edition 104, and only when shouldWarnTraffic
			// with 2 allows it.
			if (usedTraffic_today >= daylimittraffic) {
				if (TrafficDefenseConfig.shouldWarnTraffic(context, 2) && AppConfig.isEdition104()) {
					Intent trafficerror = new Intent();
					trafficerror.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					trafficerror.setClass(context, TrafficWarningDialog.class);
					Bundle mBundle = new Bundle();
					mBundle.putBoolean("daylimit", true);
					mBundle.putDouble("todaytrafic", usedTraffic_today);
					mBundle.putLong("daylimittrafic", daylimittraffic);
					trafficerror.putExtras(mBundle);
					context.startActivity(trafficerror);
				}
			}

			// The month dialog is opened for any edition once remaining reaches 0 or less, subject
			// to shouldWarnTraffic with 1.
			if ((maxTraffic_month - usedTraffic_month - baseTraffic) <= 0) {
				if (TrafficDefenseConfig.shouldWarnTraffic(context, 1)) {
					Intent monthError = new Intent();
					monthError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					monthError.setClass(context, TrafficWarningMonthDialog.class);
					Bundle monthBundle = new Bundle();
					monthBundle.putBoolean("daylimit", false);
					monthBundle.putDouble("monthTraffic", usedTraffic_month);
					monthBundle.putDouble("baseTraffic", baseTraffic);
					monthBundle.putDouble("maxTraffic", maxTraffic_month);
					monthError.putExtras(monthBundle);
					context.startActivity(monthError);
				}
			}

			if (TrafficDefenseConfig.isTrafficNotification(context)) {
				if (AppPreferences.getInstance(context).isAuthorized()) {
					// For these editions, outside the first two weeks and without the auth-code
					// state, the notification is cancelled and the method returns. If the cancel
					// throws, it goes on to show the notification.
					if (AppConfig.isEdition300Variant() || AppConfig.isEdition321()) {
						if (!AppPreferences.getInstance(context).isWithinFirstTwoWeeks()) {
							if (!AppPreferences.getInstance(context).isAuthCodeState()) {
								try {
									NotificationHelper.cancelNotification(context, notificationId);
									return;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Unchanged values skip the rebuild only on API 20 and below for editions
					// other than 103 and 107; otherwise the same text is posted again. Changed
					// values update the cache first.
					if (notificationId != 0 && lastRemainingTraffic == (maxTraffic_month - usedTraffic_month - baseTraffic)
							&& lastUsedTraffic == usedTraffic_today && lastDayLimit == daylimittraffic) {
						LogHelper.logDebug("TrafficDefenseManager", "notif return");
						// unchanged values are only shown again on newer systems or editions 103/107
						if (!AppConfig.isEdition103() && !AppConfig.isEdition107()
								&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
							return;
						}
					} else {
						lastRemainingTraffic = (maxTraffic_month - usedTraffic_month - baseTraffic);
						lastUsedTraffic = usedTraffic_today;
						lastDayLimit = daylimittraffic;
					}

					LogHelper.logDebug("TrafficDefenseManager", "notif continue");
					String notificationTitle = context.getString(R.string.title_net_traffic_defense);
					String notificationText;
					if (AppConfig.isEdition104()) {
						// Edition 104 shows the raw megabyte figures joined by "|", with no
						// formatting.
						notificationText = usedTraffic_today + "|" + usedTraffic_month;
					} else {
						notificationText = String.format(context.getString(R.string.traffic_notification_message),
								formatTraffic(usedTraffic_today), formatTraffic(maxTraffic_month - usedTraffic_month - baseTraffic));
					}

					Intent notificationReceiver = new Intent();
					notificationReceiver.setClassName(context, "jp.velberia.kmsplus.traffic.TrafficDefenseMainActivity");

					// With no id yet it passes 0, and NotificationHelper returns the id to reuse.
					// Later calls pass the stored id so the same ongoing notification is updated.
					if (-1 == notificationId) {
						notificationId = NotificationHelper.showNotificationWithFlags(context, notificationTitle, notificationText,
								notificationReceiver, Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, 0);
					} else {
						notificationId = NotificationHelper.showNotificationWithFlags(context, notificationTitle, notificationText,
								notificationReceiver, Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, notificationId);
					}
				}
			}
		}
	}

	/**
	 * One mobile pass: check for a new month, take the reading and store the difference, refresh
	 * per-app traffic, and then update the notification. Edition 108 variants and instances after
	 * shutdown do nothing.
	 */
	public void runMobileTrafficUpdate() {
		if (AppConfig.isEdition108Variant()) {
			return;
		}

		if (isShutdown) {
			return;
		}

		boolean isFirstUpdate;

		// Only the check and set of isMobileRunning happen under the lock, so a second caller
		// returns at once and does not wait.
		synchronized (mobileLock) {
			if (isMobileRunning) {
				Log.d("TrafficDefenseManager", "is running return");
				return;
			} else {
				isMobileRunning = true;
				Log.d("TrafficDefenseManager", "not run , enter");
			}
		}

		// At a month change the month totals are cleared, the new month is saved and the base
		// value is set to 0, before any new difference is stored.
		if (TrafficDefenseConfig.isNewMonth(context)) {
			RefCountedDatabase r = RefCountedDatabase.getInstance(context.getApplicationContext());
			r.acquire().resetMonthTraffic();
			r.release();
			TrafficDefenseConfig.saveCurrentMonth(context);
			TrafficDefenseConfig.setBaseTraffic(context, 0L);
		}

		// On API 21 and later a mobile reading of 0 stops the pass before the first-update flag is
		// read, so a pending first update stays pending. The notification is still refreshed.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && getCurrentMobileTraffic() == 0) {
			updateTrafficNotification();
			LogHelper.logDebug("TrafficDefenseManager", "after android 5.0 and getCurrentMobileTraffic()==0 return");
			isMobileRunning = false;
			return;
		}

		isFirstUpdate = isFirstUpdate();
		updateMobileTraffic(isFirstUpdate);

		TrafficMonitor monitor = new TrafficMonitor(context);
		// Gets the connection state from the previous pass; it is read again only after this call.
		monitor.refreshAppTraffic(isFirstUpdate, isMobileConnected);
		updateTrafficNotification();

		isMobileConnected = isMobileConnected();
		isMobileRunning = false;

		Log.d("TrafficDefenseManager", "finish run");
	}

	/**
	 * Not guarded by mobileLock, so it can overlap a running pass. It stores -1 as the baseline at
	 * the end.
	 */
	public void shutdownMobileUpdate() {
		LogHelper.logInfo("TrafficDefenseManager", "shutdown update traffic");
		isShutdown = true;

		boolean isFirstUpdate = isFirstUpdate();
		updateMobileTrafficOnShutdown(isFirstUpdate);

		TrafficMonitor monitor = new TrafficMonitor(context);
		monitor.refreshAppTraffic(isFirstUpdate, isMobileConnected);
		updateTrafficNotification();

		isMobileConnected = isMobileConnected();
		clearLastTraffic();

		LogHelper.logInfo("TrafficDefenseManager", "shutdown update traffic finish");
	}

	public void runWifiTrafficUpdate() {
		if (AppConfig.isEdition108Variant()) {
			return;
		}

		if (isShutdown) {
			return;
		}

		synchronized (wifiLock) {
			if (isWifiRunning) {
				Log.d("TrafficDefenseManager", "running and exit");
				return;
			} else {
				isWifiRunning = true;
				Log.d("TrafficDefenseManager", "not running and continue");
			}
		}
		// The first-update flag is read and cleared before the reading is taken.
		updateWifiTraffic(isFirstWifiUpdate());

		isWifiRunning = false;

		Log.d("TrafficDefenseManager", "finish run");
	}

	/**
	 * Final Wi‑Fi pass, with no edition check and no lock. The -1 baseline it leaves makes the
	 * next non-first pass add the whole reading.
	 */
	public void shutdownWifiUpdate() {
		Log.i("TrafficDefenseManager", "start to updating wifi traffic for shutdown");
		isShutdown = true;
		updateWifiTraffic(isFirstWifiUpdate());
		clearLastWifiTraffic();
		Log.i("TrafficDefenseManager", "finish updating wifi traffic for shutdown");
	}

	/**
	 * Reports only whether the Wi‑Fi system service could be obtained, not whether Wi‑Fi is on.
	 */
	public boolean hasWifiManager() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager != null;
	}
}
