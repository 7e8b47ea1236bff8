/*
 * Reacts to broadcasts by refreshing or stopping traffic accounting in TrafficDefenseManager and
 * by opening warning dialogs. Shutdown runs the manager's two shutdown methods. The day and hour
 * timer actions and connectivity changes run the mobile update, then the Wi-Fi update. Both kinds
 * of work run in an AsyncTask, so the manager calls stay off the main thread. The two warn actions
 * start dialog activities that carry the broadcast's extras.
 */
package jp.velberia.kmsplus.traffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import jp.velberia.kmsplus.LogHelper;

public class TrafficReceiver extends BroadcastReceiver {

	class ClearTrafficTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {

			// Mobile updates are shut down before Wi-Fi, each through the same singleton.
			TrafficDefenseManager.getInstance(params[0]).shutdownMobileUpdate();
			TrafficDefenseManager.getInstance(params[0]).shutdownWifiUpdate();
			return null;
		}

	}

	class UpdateTrafficTask extends AsyncTask<Context, Void, Void> {

		/**
		 * Used only in the debug log line, to tell timer updates from connectivity updates.
		 */
		String reason;

		UpdateTrafficTask(String reason) {
			this.reason = reason;
		}

		@Override
		protected Void doInBackground(Context... params) {

			LogHelper.logDebug("TrafficReceiver", reason + " update traffic");

			TrafficDefenseManager.getInstance(params[0]).runMobileTrafficUpdate();

			TrafficDefenseManager.getInstance(params[0]).runWifiTrafficUpdate();

			return null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			new ClearTrafficTask().execute(context);
		} else if (intent.getAction().equals("jp.velberia.kmsplus.traffic.update_traffic_day")
				|| intent.getAction().equals("jp.velberia.kmsplus.traffic.update_traffic_hour")) {
			{
				if (intent.getAction().equals("jp.velberia.kmsplus.traffic.update_traffic_day")) {
					Log.d("TrafficReceiver", "day update");
				}
				if (intent.getAction().equals("jp.velberia.kmsplus.traffic.update_traffic_hour")) {
					Log.d("TrafficReceiver", " 15 update");
				} 

				Log.d("TrafficReceiver", "start update today traffic " + intent.getAction());

				// Both timer actions take the same path; only their log lines differ.
				new UpdateTrafficTask("timer update traffic").execute(context);
				// execute only queues the task, so this log marks submission, not completion.
				Log.d("TrafficReceiver", "finish update today traffic");
			}

		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			Log.d("TrafficReceiver", "connection changed");
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (Build.VERSION.SDK_INT >= 21) {
				Network[] networks = connManager.getAllNetworks();

				NetworkInfo mobileInfo = null;
				NetworkInfo wifiInfo = null;
				// Networks without info are skipped, and when several share a type, the last one
				// seen is kept. The results feed only the log line below, which is written when
				// both types are present.
				for (Network network : networks) {
					NetworkInfo netInfo = connManager.getNetworkInfo(network);
					if (netInfo == null) {
						continue;
					}
					int type = netInfo.getType();
					if (type == ConnectivityManager.TYPE_MOBILE) {
						mobileInfo = connManager.getNetworkInfo(network);
					} else if (type == ConnectivityManager.TYPE_WIFI) {
						wifiInfo = connManager.getNetworkInfo(network);
					}

				}

				Log.d("TrafficReceiver", "the number of connection is " + networks.length);

				if (mobileInfo != null && wifiInfo != null) {
					Log.d("TrafficReceiver",
							"connection changed, mobile:" + mobileInfo.isConnected() + ",wifi:" + wifiInfo.isConnected());
				}
			}

			// The update runs on every connectivity change, whatever network state was found
			// above.
			new UpdateTrafficTask("connecttion change update traffic").execute(context);

		} else if (intent.getAction().equals("jp.velberia.kmsplus.traffic.warn")) {
			Log.i("TrafficReceiver", "traffic warn");

			Intent i = new Intent(context, TrafficWarningDialog.class);
			// The new-task flag is needed to start an activity from a receiver's context, which is
			// not an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle extras = intent.getExtras();
			// Extras are copied only when present, so the dialog receives whatever the broadcast
			// carried.
			if (extras != null) {

				i.putExtras(extras);
			}

			context.startActivity(i);

		} else if (intent.getAction().equals("jp.velberia.kmsplus.traffic.warn.month")) {
			Log.i("TrafficReceiver", "traffic warn xxxx month");

			Intent i = new Intent(context, TrafficWarningMonthDialog.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle extras = intent.getExtras();
			if (extras != null) {

				i.putExtras(extras);
			}
			context.startActivity(i);

		}
	}
}
