package jp.velberia.kmsplus.burglar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BurglarScheduleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BurglarSchedule", "onReceive BurglarSchedule broadcast");
		LocatePhoneTask task = new LocatePhoneTask(context, true,
				"test address", false);
		task.execute();
	}
}
