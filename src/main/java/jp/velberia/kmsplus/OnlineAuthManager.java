/*
 * Checks a stored serial against an online activation service and records the outcome in
 * preferences. authenticateSerial derives a hardware id and hands off to authenticateOnline, which
 * returns early for no network, the serial "NO_SERIAL", an empty serial, or a success already
 * recorded today. Otherwise it posts an XML payload through AuthRequestThread, waits for it with
 * join, and reads the reply with parseAuthResponse. The request thread and the parser pass results
 * back through the static fields responseData and errorCode, guarded by lock. checkActivation and
 * verifyAsync run this on background threads, report outcomes as Handler messages 1, 2 or 3, and
 * persist them through saveAuthResult.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.kms.auth.OnlineAuth;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OnlineAuthManager {
	/**
	 * Reloaded from KMS_hasAuthed at each authenticateOnline call; it picks between the repeat and
	 * first-time branches.
	 */
	private static boolean authed = false;
	public static String authUrl = "http://auth-server.example/Activation/requestActivation";
	private static int authResult = 0;
	/**
	 * Returned as the failure code. It is reset to 20 at the start of every authenticateOnline
	 * call and overwritten by parseAuthResponse with a server detail number.
	 */
	private static int errorCode = 20;

	/**
	 * Filled line by line by AuthRequestThread, with line breaks dropped, and cleared at the start
	 * of authenticateOnline.
	 */
	private static String responseData = "";
	/**
	 * Held by AuthRequestThread for its whole request and by authenticateOnline while it reads the
	 * reply.
	 */
	private static Object lock = new Object();

	/*
	 * Authenticates the serial online with this device's hardware id.
	 */
	public static int authenticateSerial(Context context, String serial) {
		Log.d("OnlineAuthManager", "auth: serial code is "
				+ (TextUtils.isEmpty(serial) ? "empty" : "present"));

		OnlineAuth auth = new OnlineAuth();
		// The id is ANDROID_ID followed by the deviceId stored in the deviceInfo preferences, with
		// either part skipped when empty. For example, "a1" and "b2" give "a1b2", and when both
		// are empty a fixed fallback string is used.
		String hwId = Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		final String PLAT_DEVICE_INFO = "deviceInfo";
		SharedPreferences share = context.getSharedPreferences(
				PLAT_DEVICE_INFO, Context.MODE_PRIVATE);
		String deviceid = share.getString("deviceId", "");
		Log.d("OnlineAuthManager", "phone device id:" + deviceid);
		hwId = (TextUtils.isEmpty(hwId) ? "" : hwId)
				+ (TextUtils.isEmpty(deviceid) ? "" : deviceid);

		if (hwId.equals("")) {
			hwId = "123456789";
		}
		Log.d("OnlineAuthManager", "HWID: " + hwId);
		String siteId = "JP-KS-KMS-STD-1000";

		return authenticateOnline(context, hwId, siteId, serial);
	}

	/**
	 * Returns 1 for success, 8 for an empty serial, and errorCode otherwise, which is 20 unless
	 * the server supplied a detail number. It blocks until the HTTP request ends, and the callers
	 * shown here run it on a worker thread.
	 */
	public static int authenticateOnline(Context context, String hwid,
			String siteId, String serial) {
		// Resetting the shared state first keeps a previous call's reply or error code from
		// carrying into this one.
		responseData = "";
		errorCode = 20;
		authed = false;

		// The network check comes before the daily check, so with no connection this returns 20
		// even when today's check already passed.
		if (!AppUtils.isNetworkConnected(context)) {
			return errorCode;
		}
		AppPreferences prefs = AppPreferences.getInstance(context);
		if (serial.equals("NO_SERIAL")) {
			return errorCode;
		}
		if (serial.equals("")) {
			return 8;
		}

		SharedPreferences packageShare = context.getSharedPreferences(
				"PreferencesFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = packageShare.edit();

		Calendar cal = Calendar.getInstance();
		Format formatter = new SimpleDateFormat("yyyy-MM-dd");
		String today = formatter.format(cal.getTime());
		// today_is_ok holds the yyyy-MM-dd date of the last success. A match with today returns 1
		// without contacting the server, so after a success the server is not asked again that
		// day.
		String start_date = packageShare.getString("today_is_ok", "1970-01-01");

		authed = packageShare.getBoolean("KMS_hasAuthed", false);
		if (today.equals(start_date)) {
			prefs.setSerialExpire(false);
			return 1;
		} else {
			String verCode = null;
			String verName = null;
			String pkName = context.getPackageName();
			int verCode_ = -1;
			String verName_ = "";
			PackageInfo packageInfo = null;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(
						pkName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			verName_ = packageInfo.versionName;
			verCode_ = packageInfo.versionCode;
			verCode = String.valueOf(verCode_);
			verName = verName_;
			String productVersion = siteId;
			// For example, versionName "2.1" and versionCode 21 give buildId "2.1--21".
			String buildId = verName + "--" + verCode;
			String data = "<data><hwId>" + hwid + "</hwId><sn>" + serial
					+ "</sn><productVersion>" + productVersion
					+ "</productVersion><buildId>" + buildId + "</buildId>"
					+ "</data>";

			Map<String, String> params = new HashMap<String, String>();
			params.put("xml", data);
			AuthRequestThread requestThread = new AuthRequestThread(authUrl,
					params);
			requestThread.start();
			try {
				requestThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			synchronized (lock) {
				// An empty reply, from a failed connection or a non-200 status, skips this block
				// and returns 20.
				if (!TextUtils.isEmpty(responseData)) {
					authResult = parseAuthResponse(responseData);

					// For a device authenticated before, any result but 1 marks the serial expired
					// and returns errorCode. A first-time success also sets KMS_hasAuthed, which
					// sends later calls into this branch.
					if (authed) { // device authed before
						if (authResult == 1) {
							editor.putString("today_is_ok", today);
							editor.commit();
							prefs.setSerialExpire(false);
							return 1;
						} else {
							Log.d("OnlineAuthManager", "auth failed: "
									+ errorCode);
							prefs.setSerialExpire(true);
							return errorCode;
						}
					} else { // first time auth
						if (authResult == 1) {
							Log.d("OnlineAuthManager", "auth success: ");
							editor.putString("today_is_ok", today);
							editor.putBoolean("KMS_hasAuthed", true);
							editor.commit();
							prefs.setSerialExpire(false);
							return 1;
						} else if (authResult == -1) {
							Log.d("OnlineAuthManager", "auth failed: "
									+ errorCode);
							prefs.setSerialExpire(true);
							return errorCode;
						} else if (authed) {
							return 1;
						} else {
							return errorCode;
						}
					}
				}
			}
		}
		return 20;
	}

	/**
	 * Same derivation as authenticateSerial without the request; ActivationChecker sends this
	 * value as HardwareID.
	 */
	public static String getHwid(Context context) {
		Log.d("OnlineAuthManager", "getHwid");
		String hwId = Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		final String PLAT_DEVICE_INFO = "deviceInfo";
		SharedPreferences share = context.getSharedPreferences(
				PLAT_DEVICE_INFO, Context.MODE_PRIVATE);
		String deviceid = share.getString("deviceId", "");
		Log.d("OnlineAuthManager", "phone device id:" + deviceid);
		hwId = (TextUtils.isEmpty(hwId) ? "" : hwId)
				+ (TextUtils.isEmpty(deviceid) ? "" : deviceid);

		if (hwId.equals("")) {
			hwId = "123456789";
		}
		return hwId;
	}

	public static void checkActivation(final Context context,
			final Activity activity) {
		// Runs only when one of these AppConfig edition checks holds and isEdition215 does not;
		// otherwise nothing happens.
		if ((AppConfig.isEdition300Or321() || AppConfig.isLegacyEdition()
				|| AppConfig.isEdition2xx() || AppConfig.isEdition310())
				&& !AppConfig.isEdition215()) {
			final AppPreferences prefs = AppPreferences.getInstance(context);
			final String code = prefs.getAuthCode();
			Log.d("OnlineAuthManager", "code is "
					+ (TextUtils.isEmpty(code) ? "empty" : "present"));

			Log.d("OnlineAuthManager", "check auth "
					+ prefs.isOnlineAuthExpired());
			Log.d("OnlineAuthManager", "check auth " + prefs.isAuthCodeState());
			// With no stored code to send, an invalid state and an expired online check, the user
			// goes straight to OnlineAuthActivity and this activity is closed. A true
			// isNosnPremium skips both branches.
			if (!prefs.isNosnPremium() && TextUtils.isEmpty(code)
					&& !prefs.isAuthCodeState() && prefs.isOnlineAuthExpired()) {
				Toast.makeText(context,
						context.getString(R.string.verify_active_code_failed),
						Toast.LENGTH_LONG).show();
				context.startActivity(new Intent(context,
						OnlineAuthActivity.class));
				activity.finish();
			} else if (!prefs.isNosnPremium() && !TextUtils.isEmpty(code)
					&& (prefs.isOnlineAuthExpired() || !prefs.isAuthCodeState())) {
				// The no-argument Handler binds to the calling thread's looper, so checkActivation
				// must be called on a thread that has one, such as the main thread. Only message 2
				// has an effect: it shows the failure toast, opens OnlineAuthActivity and finishes
				// the activity.
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (msg.what == 2) {
							Toast.makeText(context,
									context.getString(R.string.verify_active_code_failed),
									Toast.LENGTH_LONG).show();
							context.startActivity(new Intent(context,
									OnlineAuthActivity.class));
							activity.finish();
						}
						switch (msg.what) {
						case 1:
							break;
						case 2:
							break;
						case 3:
							break;
						}
					}
				};

				Thread thread = new Thread() {
					@Override
					public void run() {
						AppPreferences prefs = AppPreferences
								.getInstance(context);
						int result = authenticateSerial(context,
								prefs.getAuthCode());
						Log.d("OnlineAuthManager", "online auth, result:"
								+ result);
						if (result == 1) {
							Log.d("OnlineAuthManager",
									"1: auth verify success");
							saveAuthResult(context, prefs.getAuthCode(), true);
							handler.sendEmptyMessage(1);
						} else {
							// Codes 2 to 8 count as a rejected serial, so the state is cleared and
							// PhoneSafeService is stopped. Any other value, such as 20 for no
							// network or an empty reply, keeps the serial but saves it as
							// unverified, without redirecting.
							List<Integer> codes = Arrays.asList(2, 3, 4, 5, 6,
									7, 8);
							if (codes.contains(result)) {
								Log.d("OnlineAuthManager",
										"2: auth verify failed");
								prefs.setAuthCodeState(false);
								handler.sendEmptyMessage(2);
								Intent intent = new Intent(context,
										PhoneSafeService.class);
								context.stopService(intent);
							} else {
								Log.d("OnlineAuthManager",
										"3: net disconnected. auth verify success");
								handler.sendEmptyMessage(3);
								saveAuthResult(context, prefs.getAuthCode(),
										false);
							}
						}
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * Uses the same outcome mapping as checkActivation, without edition or preference checks,
	 * reporting to the caller's handler as 1 for success, 2 for codes 2 to 8, and 3 for anything
	 * else.
	 */
	public static void verifyAsync(final Context context, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppPreferences prefs = AppPreferences.getInstance(context);
				int result = authenticateSerial(context, prefs.getAuthCode());
				Log.d("OnlineAuthManager", "online auth, result:" + result);
				boolean authSuccess = false;
				if (result == 1) {
					Log.d("OnlineAuthManager", "Thread 1. auth verify success");
					saveAuthResult(context, prefs.getAuthCode(), true);
					handler.sendEmptyMessage(1);
					authSuccess = true;
				} else {
					List<Integer> codes = Arrays.asList(2, 3, 4, 5, 6, 7, 8);
					if (codes.contains(result)) {
						Log.d("OnlineAuthManager", "Thread 2. auth verify failed");
						prefs.setAuthCodeState(false);
						handler.sendEmptyMessage(2);
					} else {
						Log.d("OnlineAuthManager",
								"Thread 3. net disconnected. auth verify success");
						handler.sendEmptyMessage(3);
					}
				}
				// Runs for every outcome, so anything but 1, network failures included, is stored
				// as unverified.
				saveAuthResult(context, prefs.getAuthCode(), authSuccess);
			}
		}).start();
	}

	/**
	 * On success it also stamps the online auth time and resets the first-day counter to 0; on
	 * failure only the state and serial are written.
	 */
	public static void saveAuthResult(Context context, String serial,
			boolean authentication) {
		AppPreferences prefs = AppPreferences.getInstance(context);
		prefs.setAuthCodeState(authentication);
		prefs.setAuthCode(serial);
		if (authentication) {
			prefs.setOnlineAuthTime(System.currentTimeMillis());
			// reset time for the first day
			prefs.setTryFirstDay(0);
		}
	}

	/**
	 * Returns -1 when the last resultCode text ends in "0" and 1 otherwise, including when no
	 * resultCode is present; a parse error or a non-numeric detail returns -1. A detail is read
	 * into errorCode only when it follows a resultCode ending in "0". For example,
	 * <resultCode>10</resultCode><detail>5</detail> sets errorCode to 5 and returns -1.
	 */
	private static int parseAuthResponse(final String response) {
		int toReturn = 1;
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(response));
			int eventType = xpp.getEventType();
			String resultCode = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xpp.getName();
					if (tagName.equals("resultCode")) {
						eventType = xpp.next();
						if (xpp.getEventType() == XmlPullParser.TEXT) {
							resultCode = xpp.getText();
						}
					}
					if (tagName.equals("detail")) {
						if (resultCode.endsWith("0")) {
							eventType = xpp.next();
							if (xpp.getEventType() == XmlPullParser.TEXT) {
								errorCode = Integer.parseInt(xpp.getText());
							}
						}
					}
				}
				eventType = xpp.next();
			}
			if (resultCode.endsWith("0")) {
				toReturn = -1;
			} else {
				toReturn = 1;
			}
		} catch (Exception e) {
			return -1;
		}
		return toReturn;
	}

	/**
	 * Sends each params entry as key=URL-encoded value, joined by & with the trailing & removed. A
	 * 200 reply is appended to responseData while lock is held.
	 */
	static class AuthRequestThread extends Thread {
		String url = "";
		Map<String, String> params = new HashMap<String, String>();

		public AuthRequestThread(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void run() {
			synchronized (OnlineAuthManager.lock) {
				StringBuffer transferData = new StringBuffer();
				if (!url.equals("") & !params.isEmpty()) {
					for (Iterator<Map.Entry<String, String>> it = params
							.entrySet().iterator(); it.hasNext();) {
						Map.Entry<String, String> e = it.next();
						transferData.append(e.getKey() + "=");
						try {
							String aValue = "";
							if (e.getValue() != null) {
								aValue = URLEncoder.encode(e.getValue(),
										"utf-8");
							} else {
								Log.d("OnlineAuthManager", "key=" + e.getKey());
								// A null value is sent as the key with an empty value.
								aValue = URLEncoder.encode("", "utf-8");
							}
							transferData.append(aValue);
						} catch (Exception e1) {
							e1.printStackTrace();
							Log.d("OnlineAuthManager", e1.getMessage());
						}
						transferData.append("&");
					}
					transferData.deleteCharAt(transferData.length() - 1);
				}
				Log.d("OnlineAuthManager",
						"sent message length: " + transferData.length());
				byte[] dataToSend = transferData.toString().getBytes();
				try {
					URL requestUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) requestUrl
							.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setConnectTimeout(5000);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					OutputStream os = conn.getOutputStream();
					os.write(dataToSend);
					os.flush();
					os.close();
					String logMsg = "";
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						BufferedReader bufEncoder = new BufferedReader(
								new InputStreamReader(is, "utf-8"));
						String bufData = "";
						// readLine strips line breaks, so a multi-line reply reaches
						// parseAuthResponse as one string.
						while ((bufData = bufEncoder.readLine()) != null) {
							responseData += bufData;
						}
						logMsg = "acceptData: " + responseData;
					} else {
						logMsg = "no connection";
					}
					Log.d("OnlineAuthManager", logMsg);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
					Log.d("OnlineAuthManager",
							"MalformedURLException:" + e1.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("OnlineAuthManager", "IOException:" + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("OnlineAuthManager",
							"request exception:" + e.getMessage());
				}

				lock.notifyAll();
			}
		}
	}
}
