/*
 * Finishes an activity when the screen turns off: register ties a screen-off receiver to the
 * activity, and the receiver calls finish when the broadcast arrives.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Manages Activity to finish when screen is off.
 */
public class ScreenOffFinisher
{
	Activity activity;
	private ScreenOffReceiver receiver;

	public ScreenOffFinisher(Activity activity)
	{
		this.activity = activity;
		receiver = new ScreenOffReceiver();
	}

	public void register()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		activity.registerReceiver(receiver, filter);
	}

	/**
	 * The receiver is created in the constructor, so this always unregisters, and Android throws
	 * IllegalArgumentException if register was not called first.
	 */
	public void unregister()
	{
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
	}

	private class ScreenOffReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			activity.finish();
		}
	}
}
