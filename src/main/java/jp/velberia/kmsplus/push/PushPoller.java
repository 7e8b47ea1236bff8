/*
 * Fetches pending push messages from a fixed URL on a background thread and hands a non-empty
 * reply to PushParser on the thread that called startPolling. schedulePolling sets a repeating
 * wake-up alarm that broadcasts the poll_action intent once a day starting now. cancelPolling
 * removes that alarm by rebuilding the same intent, request code and flags so the PendingIntent
 * matches. Each startPolling call starts one new thread running pollServer, which downloads with
 * retries and posts the result through a Handler.
 */
package jp.velberia.kmsplus.push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import jp.velberia.kmsplus.Downloader;
import jp.velberia.kmsplus.anti.AppUtils;

public class PushPoller {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static long POLL_INTERVAL = 24 * 60 * 60 * 1000;

	private static String pollUrl = "http://push.example/show_message.php";

	public static String pollAction = "poll_action";

	Context context;
	/**
	 * Read by the downloader's shouldContinue; while it is false a download runs to the end.
	 */
	boolean cancelled;

	public PushPoller(final Context ctx) {
		this.context = ctx;
		this.cancelled = false;
	}

	public static void schedulePolling(final Context context) {
		final AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent();
		intent.setAction(pollAction);
		final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 11, intent, 11);
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), POLL_INTERVAL,
				alarmIntent);
	}

	private void pollServer(final Handler handler) {

		if (!AppUtils.isNetworkAvailable(context)) {
			return;
		}
		final ByteArrayOutputStream os = new ByteArrayOutputStream();

		final Downloader downloader = new Downloader() {
			@Override
			public boolean shouldContinue(final long bytesDownloaded, final long entryLength) {
				return !cancelled;
			}
		};
		boolean downloadOK = downloader.download(pollUrl, 60000, os);

		// retry up to 3 more times with a doubling delay
		long wait_time = new Random().nextInt(1000) + 2000;
		int num_attempts = 0;
		while (num_attempts < 3 && !downloadOK) {
			try {
				java.lang.Thread.sleep(wait_time);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			// Drops bytes a failed attempt left behind so the reply holds only the latest
			// attempt's data.
			os.reset();
			downloadOK = downloader.download(pollUrl, 60000, os);
			wait_time *= 2;
			num_attempts++;
		}

		if (!downloadOK) {
			Log.i("tqtest", "try 4 times poll msg,  fail");
		}

		final String ret = os.toString();
		try {
			os.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// Only a successful, non-empty reply reaches the handler, as message what 0 with the text
		// in obj.
		if (downloadOK && !TextUtils.isEmpty(ret)) {
			final Message msg = handler.obtainMessage(0);
			msg.obj = ret;
			handler.sendMessage(msg);
		}
	}

	public static void cancelPolling(final Context context) {
		final AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent();
		intent.setAction(pollAction);
		final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 11, intent, 11);
		alarmMgr.cancel(alarmIntent);
	}

	@SuppressLint("HandlerLeak")
	public void startPolling() {

		// Bound to the calling thread's Looper, so handleMessage runs there; startPolling needs a
		// thread with a Looper, such as the main thread.
		final Handler pushHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				final PushParser parser = PushParser.getInstance();
				parser.handlePush(context, String.valueOf(msg.obj)); // handle message
			}
		};

		final Runnable pollRunnable = new Runnable() {
			@Override
			public void run() {
				pollServer(pushHandler);
			}
		};

		new Thread(pollRunnable).start();
	}
}
