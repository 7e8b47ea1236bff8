package jp.velberia.kmsplus.burglar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.velberia.kmsplus.AppConfig;

public class BurglarScheduleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BurglarSchedule", "onReceive BurglarSchedule broadcast");
		// The hourly position goes to the portal, which only the group A editions have.
		if (!AppConfig.isEditionGroupA()) {
			return;
		}
		LocatePhoneTask task = new LocatePhoneTask(context, true,
				"test address", false);
		task.execute();
	}
}
