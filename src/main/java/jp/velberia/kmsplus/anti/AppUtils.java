/*
 * Static helpers for an Android app: contact-name lookup with a cache, downsampled bitmap
 * decoding, duration and string formatting, CPU and memory readings from system sources, APK
 * inspection, ringtone playback, repeating alarms, screen and network checks, SMS sending and
 * dialing. The methods are mostly independent of each other. formatPhoneNumber feeds
 * ContactNameResolver, so cache keys and query patterns share one digits-only form.
 * scheduleRepeatingAlarm and cancelAlarm must receive the same tag and an equivalent intent so
 * that the cancel matches the registered PendingIntent.
 */
package jp.velberia.kmsplus.anti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.velberia.kmsplus.PhoneNumbers;
import jp.velberia.kmsplus.core.DensityUtils;

public class AppUtils {
	/**
	 * Plain holder filled by getApkInfo; size is the archive file length in bytes.
	 */
	public static class AppInfo {
		public String packageName = null;
		public String label = null;
		public String sourcePath = null;
		public Drawable icon = null;
		public long size = 0;
	}

	/**
	 * Resolves a phone number to a contact display name in two content-provider queries: phone row
	 * to contact id, then contact id to name.
	 */
	public static class ContactNameResolver {
		
		/**
		 * Keys are normalized numbers, and only lookups that reach a contact row are stored, so a
		 * miss queries the provider again on every call. The map is not synchronized.
		 */
		private HashMap<String, String> cache = new HashMap<String, String>();

		public String getContactName(Context context, String phoneNumber) {
			if (phoneNumber == null) {
				return null;
			}

			// Normalizing before the cache lookup lets differently punctuated inputs with the same
			// digits share one cache key and one query pattern.
			phoneNumber = formatPhoneNumber(phoneNumber);
			String contactName = cache.get(phoneNumber);
			if (contactName == null) {
				final ContentResolver resolver = context.getContentResolver();
				// The WHERE clause strips spaces and hyphens from stored numbers, and the leading
				// % makes LIKE a suffix match. A stored "090-1234-5678" becomes "09012345678",
				// which matches a pattern such as "%12345678". Only the first matching row is
				// used.
				Cursor phone = resolver.query(
						CommonDataKinds.Phone.CONTENT_URI, // Which columns to
															// return.
                        new String[] { CommonDataKinds.Phone.CONTACT_ID }, // WHERE
                                                                             // clause.
                        String.format("REPLACE(REPLACE(%s, ' ', ''),'-','') LIKE ?", CommonDataKinds.Phone.NUMBER), // WHERE
																		 // clause
																		// value
																		// substitution.
						new String[] { "%" + phoneNumber },
						null); // Sort order.
				if (phone == null) return null;
				
				long contactId = 0;
				try {
					if (phone.moveToFirst() == false) return null;
					contactId = phone.getLong(0);
				} finally {
					phone.close();
				}

				// The second query maps the contact id from the first row to its display name.
				phone = resolver.query(Contacts.CONTENT_URI, new String[] {Contacts.DISPLAY_NAME}, String.format("%s=?", Contacts._ID), new String[] {String.valueOf(contactId)}, null);
				if (phone == null) return null;
				
				try {
					if (phone.moveToFirst() == false) return null;
					contactName = phone.getString(0);
					cache.put(phoneNumber, contactName);
				} finally {
					phone.close();
				}
			}
			return contactName;
		}
	}

	/**
	 * Picks a power-of-two sample size by halving both sides while every positive requested side
	 * would still be met after the halving. For example, 1000x800 with reqWidth 200 and reqHeight
	 * 0 halves to 500 and then 250, stops because 125 < 200, and decodes with inSampleSize 4. A
	 * non-positive requirement is ignored, and when both are non-positive the image decodes at
	 * full size.
	 */
	public static Bitmap decodeSampledBitmap(Context context, int resId, int reqWidth,
			int reqHeight) {
		// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
		Options options = new Options();
		InputStream is = context.getResources().openRawResource(resId);
		try {
		int sampleSize = 1;
		if (reqWidth > 0 || reqHeight > 0) {
			// This bounds-only pass consumes the stream, which is why the stream is reset before
			// the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);

			int width = options.outWidth;
			int height = options.outHeight;

			while (true) {
				if (reqWidth > 0 && width / 2 < reqWidth) {
					break;
				}
				if (reqHeight > 0 && height / 2 < reqHeight) {
					break;
				}

				width /= 2;
				height /= 2;
				sampleSize *= 2;
			}
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		try {
			is.reset();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return BitmapFactory.decodeStream(is, null, options);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Formats a count of seconds with Chinese unit suffixes and drops leading zero units. 45 gives
	 * "45秒", 125 gives "2分5秒" and 3725 gives "1时2分5秒". Hours are not wrapped into days, so 90000
	 * gives "25时0分0秒".
	 */
	@SuppressLint("DefaultLocale")
	public static String formatDuration(long duration) {
		String result = "";

		long seconds = duration % 60;
		result = String.format("%d秒", seconds);
		duration -= seconds;
		if (duration == 0)
			return result;

		long minutes = duration % 3600 / 60;
		result = String.format("%d分", minutes) + result;
		duration -= minutes * 60;
		if (duration == 0)
			return result;

		long hours = duration / 3600;
		result = String.format("%d时", hours) + result;

		return result;
	}

	/**
	 * Resource strings use #D, #S and #F as placeholders; these become %d, %s and %f before the
	 * args are applied in order.
	 */
	public static String getFormattedString(Context context, int id, Object... args) {
		return String.format(context.getString(id).replaceAll("#D", "%d").replaceAll("#S", "%s").replaceAll("#F", "%f"), args);
	}
	
	public static String getFileExtension(String path) {
		if (path == null || path.length() <= 0) return "";

		int pos = path.lastIndexOf('.');
		// Returns "" when the file name has no dot or the dot is last. For example, "a.tar.gz" gives "gz"
		// and "file." gives "".
		return (pos > path.lastIndexOf('/') && pos < (path.length() - 1)) ? new String(path.substring(pos + 1)) : "";
	}
	
	/**
	 * Rounds half-up at the given number of decimals. Because the BigDecimal is built from the
	 * exact binary value of the float, the rounding decision follows that value, not the float's
	 * printed decimal form.
	 */
	public static Float roundFloat(float v, int decimal) {
        BigDecimal b = new BigDecimal(v);
        return b.setScale(decimal, BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	/**
	 * Runs top once. On each line it maps the last whitespace-free token to the last percentage
	 * token. Every line with a percentage matches, header lines included. A later line with the
	 * same last token overwrites an earlier one, and the map comes back empty if the command
	 * cannot run.
	 */
	public static HashMap<String, String> getProcessCpuUsage() {
		HashMap<String, String> cpuUsages = new HashMap<String, String>(); 
		String[] cmd = { "top", "-n", "1" };
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		try {
			process = runtime.exec(cmd);
			InputStream in = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String regex = "^(?:.*\\D)?(\\d+%).*?(\\S+)$";
				Pattern pattern = Pattern.compile(new String(regex));
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					cpuUsages.put(matcher.group(2), matcher.group(1));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return cpuUsages;
	}
	
	/**
	 * Parses an APK file that need not be installed and returns null when the package manager
	 * cannot read it.
	 */
	public static AppInfo getApkInfo(Context context, String path) {
		AppInfo info = new AppInfo();
		
    	PackageManager pm = context.getPackageManager();
    	PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
    	
    	if (pkgInfo != null) {
    		ApplicationInfo appInfo = pkgInfo.applicationInfo;

    		// Pointing both source directories at the archive lets getApplicationLabel and
    		// loadIcon read the archive's own resources.
    		appInfo.sourceDir = path;
    		appInfo.publicSourceDir = path;

    		info.label = pm.getApplicationLabel(appInfo).toString();
    		info.packageName = appInfo.packageName;
    		info.icon = appInfo.loadIcon(pm);

    		info.sourcePath = path;
    		info.size = new File(path).length();
    	} else {
    		info = null;
    	}

    	return info;
	}
	
	/**
	 * Plays the default sound of the given RingtoneManager type once. The player releases itself
	 * on completion and is released at once if setup throws. No handle is returned, so the caller
	 * cannot stop playback.
	 */
	public static void playRingtone(Context context, int ringtoneType) {
		MediaPlayer scanMusic = new MediaPlayer();
		scanMusic.reset();
		try {
			scanMusic.setDataSource(context, RingtoneManager.getDefaultUri(ringtoneType));
			scanMusic.prepare();
			scanMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			scanMusic.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			scanMusic.release();
		} catch (SecurityException e) {
			e.printStackTrace();
			scanMusic.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			scanMusic.release();
		} catch (IOException e) {
			e.printStackTrace();
			scanMusic.release();
		}
	}
	
	/**
	 * Cancelling first makes a repeated call replace the alarm rather than add a second one. The
	 * tag becomes the intent action, which takes part in PendingIntent matching, so distinct tags
	 * give independent alarms. triggerAtTime is wall-clock milliseconds for RTC_WAKEUP, and
	 * interval is in milliseconds.
	 */
	public static void scheduleRepeatingAlarm(Context context, String tag, long triggerAtTime, long interval, Intent intent) {
	    intent.setAction(tag);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Service.ALARM_SERVICE);
		
		Log.i("tqtest", "alarm cancel");
		alarmManager.cancel(pendingIntent);
		Log.i("tqtest", "alarm register");
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval, pendingIntent);
		Log.d("Alarm", "register alarm:" + DateFormat.getInstance().format(new Date(triggerAtTime)));
	}
	
	/**
	 * The cancel matches only if the intent has the same tag and equals the scheduled one in
	 * action, data, type, component and categories; extras are not compared.
	 */
	public static void cancelAlarm(Context context, String tag, Intent intent) {
		intent.setAction(tag);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Service.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		
		Log.d("Alarm", "cancel");
	}

	/**
	 * A screen of the small size class; the main screen shows one column on it.
	 */
	public static boolean isSmallScreen(Activity activity) {
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	/**
	 * Treats the display as square when its height exceeds its width by less than 200 dp, so any
	 * landscape size counts as square. A 600x1024 dp portrait screen differs by 424 and returns
	 * false.
	 */
	public static boolean isSquareScreen(Activity activity) {
	    DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int dpHeight = DensityUtils.pxToDp(activity, metrics.heightPixels);
		int dpWidth = DensityUtils.pxToDp(activity, metrics.widthPixels);
		return (dpHeight - dpWidth < 200);
	}
	
	/**
	 * Returns false for a null context or when there is no active network.
	 */
	public static boolean isNetworkAvailable(Context context) {  
		if (context != null) {  
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo ni = cm.getActiveNetworkInfo();  
			if (ni != null) {  
				return ni.isAvailable();  
			}  
		}  
		return false;  
	} 
	
	public static boolean sendSms(Context context, String phoneNumber, String message, String subject) {
		return sendSmsWithIntents(
				context, 
				phoneNumber, 
				message, 
				subject, 
				new Intent("jp.velberia.kmsplus.send_sms"),
				new Intent("jp.velberia.kmsplus.delivered_sms"));
	}

	/**
	 * Prefixes a non-empty subject with "#" and splits the text into SMS-sized parts. Each part is
	 * sent with the same sent and delivered PendingIntents, so the broadcasts fire once per part.
	 * With request code 0 and FLAG_UPDATE_CURRENT, a later call with an equal intent updates the
	 * extras of the earlier PendingIntent. The method returns false only when sending throws, so
	 * true means the parts were handed to SmsManager, not that they were delivered.
	 */
	public static boolean sendSmsWithIntents(Context context, String phoneNumber, String message, String subject, Intent actionSentIntent, Intent actionDeliveredIntent) {

		String fullMessage = message;
		if (TextUtils.isEmpty(subject) == false) {
			fullMessage = subject + "#" + message;
		}
		// SMS.
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> messageList = smsManager.divideMessage(fullMessage);
		PendingIntent actionSentPI = PendingIntent.getBroadcast(
					context, 
					0, 
					actionSentIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent actionDeliveredPI = PendingIntent.getBroadcast(
					context, 
					0, 
					actionDeliveredIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			for (String text : messageList) {
				smsManager.sendTextMessage(phoneNumber, null, text, actionSentPI, actionDeliveredPI);
			}
			
			Log.d("sendSms", phoneNumber + "," + message);
		} catch (Exception e) {
			Log.d("sendSms", e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Both strings are lowercased in the English locale and trimmed at both ends, so " Hello"
	 * starts with "he " returns true.
	 */
	public static boolean startsWithIgnoreCase(String str, String prefix) {
		return str.toLowerCase(Locale.ENGLISH).trim().startsWith(prefix.toLowerCase(Locale.ENGLISH).trim());
	}
	
	/**
	 * Reads the first line of /proc/meminfo, for example "MemTotal: 3882000 kB". It takes the text
	 * between the colon and the first 'k', giving 3882000, so the result is in kB. It returns 0
	 * when the file cannot be read or is empty.
	 */
	public static long getTotalMemory() {
	    String memInfoPath = "/proc/meminfo";// 系统内存信息文件
	    String line;
	    long memTotalKb = 0;

	    BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(memInfoPath), 8);
		
	    line = reader.readLine();// 读取meminfo第一行，系统总内存大小
	    if(line != null) {
	    
	    int begin = line.indexOf(':');
	    int end = line.indexOf('k');
	    line = line.substring(begin + 1, end).trim();
		memTotalKb = Integer.parseInt(line);
	    }
	    }
		catch (FileNotFoundException e) {
			
			e.printStackTrace();
		}
		catch (IOException e) {

			e.printStackTrace();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    return memTotalKb;
	}
		
	/**
	 * Removes every non-digit before PhoneNumbers normalization, so "+81 90-1234" becomes
	 * "81901234"; null or empty input gives "".
	 */
	public static String formatPhoneNumber(String s) {
		if (TextUtils.isEmpty(s)) {
			return "";
		}
		
		String result = "";
		result = s.replaceAll("[^0-9]", "");
		result = PhoneNumbers.normalizePhoneNumber(result);
		return result;
	}
	/**
	 * Scans installed applications, including those flagged as uninstalled, for an exact
	 * package-name match.
	 */
	public static boolean isPackageInstalled(Context context ,String packageName) {
		
		boolean isPackageInstalled = false;
		
		PackageManager packageManager = null;
		List<ApplicationInfo> appList = null;
		ApplicationInfo appInfo = null;

		packageManager = context.getPackageManager();
		appList = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		Iterator<ApplicationInfo> iterator = appList.iterator();
		String packageNameTemp = null;
		while (iterator.hasNext() && (packageNameTemp != packageName)) {
			appInfo = iterator.next();
			if (appInfo.packageName == null) {
				break;
			}
			if (packageName.equals(appInfo.packageName)) {
				isPackageInstalled = true;
				break;
			}
		}
		
		return isPackageInstalled;
	}
	

	/**
	 * Fires ACTION_CALL, which places the call directly instead of opening the dialer. num is
	 * appended to "tel:" without encoding.
	 */
	public static void dialNumber(Context context, String num){
		Intent intent = new Intent();  
		intent.setAction("android.intent.action.CALL");  
		intent.setData(Uri.parse("tel:" + num));
		context.startActivity(intent);
	}
}
