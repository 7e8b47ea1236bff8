/*
 * Validates and stores server push notifications, and defines how their dialogs act. handlePush
 * parses a JSON message and drops it unless all fields are present, the version and OEM id match
 * this build (or are "*") and its date differs from the last one accepted. It then saves the date,
 * stores the notification, and, if pop-ups are enabled, plays the notification sound and opens
 * PushNotifyDialogActivity. PushDialogAction maps the positive button to an in-app screen (type 1)
 * or a viewed URI (type 2).
 */
package jp.velberia.kmsplus.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.io.IOException;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PhoneSafeSetActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParser {
	
	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static PushParser instance;
	
	public static PushParser getInstance() {
		if (null == instance) {
			instance = new PushParser();
		}
		return instance;
	}
	
	public void handlePush(Context context, String message) {
		if (null == message) {
			return;
		}
		
		int type;
		String title;
		String content;
		String destination;
		String version;
		String oemid;
		String date;
		
		// getInt and getString throw JSONException for a missing or mistyped field, so a payload
		// lacking any of the seven keys is dropped here.
		try {
			JSONObject payload = new JSONObject(message);
			
			type = payload.getInt("type");
			title = payload.getString("title");
			content = payload.getString("content");
			destination = payload.getString("destination");
			version = payload.getString("version");
			oemid = payload.getString("oemid");
			date = payload.getString("date");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		if (null == content ||
		        null == date ||
		        null == destination ||
		        null == oemid ||
		        null == title ||
		        null == version
		        ) {
			return;
		}
		
		// "*" matches every build; otherwise the version must equal the app's major version and
		// the oemid must equal its version name.
		if (!version.equals("*")
		        && !version.equals(AppConfig.VersionInfo.getMajorVersion())) {
			return;
		}
		
		if (!oemid.equals("*")
		        && !oemid.equals(AppConfig.VersionInfo.getVersionName())) {
			return;
		}
		
		// The date acts as a duplicate key: a message with the same date as the last accepted one
		// is ignored. For example, a payload redelivered with date "X" after "X" was stored does
		// nothing.
		if (AppPreferences.getInstance(context).getLastPollTime().equals(date)) {
			return;
		}
		
		// The date is saved before the insert, so a failure later in this method still counts the
		// message as seen.
		AppPreferences.getInstance(context).setLastPollTime(date);
		
		PushDatabase.insertNotification(context, type, title, content, destination);
		
		if (AppPreferences.getInstance(context).isPopupNotification()) {
			
			Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// The player releases itself when playback completes, and each catch below releases it
			// when setup fails, so no path keeps it after use.
			MediaPlayer mp = new MediaPlayer();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			try {
				mp.setDataSource(context, notificationSound);
				mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mp.release();
			} catch (SecurityException e) {
				e.printStackTrace();
				mp.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mp.release();
			} catch (IOException e) {
				e.printStackTrace();
				mp.release();
			}
			// The dialog opens even if the sound failed, since every exception above is caught.
			PushNotifyDialogActivity.startDialog(context, type, title, destination, content);
		}
	}
	
	public static class PushDialogAction extends PushNotifyDialog {

		public PushDialogAction(int id, String action, String title,
				String msg, String openButton, String closeButton) {
			super(id, action, title, msg, openButton, closeButton);
		}

		@Override
		protected void onPositiveClick(String destination) {
			
			Intent intent = null;
			
			switch (pushId) {
			case 1: {
				if (destination.equals("dest:set")) {
					intent = new Intent(context, PhoneSafeSetActivity.class);
				} else if (destination.equals("dest:update")) {
					intent = new Intent(context, PhoneSafeSetActivity.class);
					intent.putExtra("update", true);
				} else if (destination.equals("dest:main")) {
					intent = new Intent(context, NewMainActivity.class);
				}
			}
				break;
			
			case 2: {
				Uri uri = Uri.parse(destination);
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
				break;
			}
			
			if (null != intent) {
				// CLEAR_TOP with NEW_TASK reuses an existing instance of the target screen, and
				// NEW_TASK also allows starting from a non-activity context.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				// A launch failure, such as no app handling the URI, is swallowed. The host
				// activity is still finished in finally so the dialog's activity does not linger.
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					
				} finally {
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
				}
			}
		}
	}
	
	/**
	 * Shows the push dialog from a notification tap, taking the labels of both buttons from the
	 * intent's "positive_button" and "native_button" extras.
	 */
	public static class ShowNotifyDialogWhenNotifyClicked extends Activity {
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			Intent intent = this.getIntent();
			
			int id = intent.getIntExtra("type", 0);
			String action = intent.getStringExtra("action");
			String title = intent.getStringExtra("title");
			String msg = intent.getStringExtra("content");
			String openButton = intent.getStringExtra("positive_button");
			String closeButton = intent.getStringExtra("native_button");
			
			// Missing extras are only logged and no dialog is shown, but the activity is not
			// finished here.
			if (null == title || null == msg || null == openButton || null == closeButton) {
				Log.e("ShowNotifyDialogWhenNotifyClicked", "Absence of extras.");
				return;
			}
			
			PushDialogAction pushDialog = new PushDialogAction(id, action, title, msg,
					openButton, closeButton);
			pushDialog.show(this);
		}
	}
}
