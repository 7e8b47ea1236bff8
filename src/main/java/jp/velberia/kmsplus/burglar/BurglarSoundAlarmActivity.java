/*
 * Alarm screen built on the shared burglar layout. It sets the title and explanation, outside
 * edition group A also shows the Alarm command code, then asks for overlay permission if it is
 * missing. The test button opens the lock screen and turns the alarm on, the same pair the Alarm
 * SMS command triggers. Returning from the permission request (code 10000) still without
 * permission closes the screen.
 */
package jp.velberia.kmsplus.burglar;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.anti.AntiBroadcastReceiver;

public class BurglarSoundAlarmActivity extends BurglarBaseActivity {
	@TargetApi(Build.VERSION_CODES.M)
	private void checkOverlayPermission() {
		if (!AppUtils.canDrawOverlays(this)) {
			Log.d("BurglarSoundAlarm", "permission denied");
			AppUtils.showOverlayPermissionDialog(this,
					getResources().getString(R.string.splash_overlay_auth), 
					getPackageName(), 10000);
		}
	}
	
	@Override
	protected void onTestClicked(View view)
	{		
		Intent intent = new Intent(getBaseContext(), BurglarLockScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		AntiBroadcastReceiver.sendBurglarAlarm(this, true);
	}
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (10000 == requestCode) {
			if (!AppUtils.canDrawOverlays(this)) {
				this.finish();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_phone_alarm_sound);
		int explainId;
		if (!AppConfig.isEditionGroupA()) { 
			 // The code shown is "Alarm" followed directly by the localized alarm string, the same
			 // form SmsControlActivity lists.
			 setCodeText("Alarm" + getString(R.string.burglar_alarm));
			 explainId = R.string.sound_alarm_explain; 
		} else {
			explainId = R.string.burglar_browser_alarm_explain; 
		}
		
		setExplainText((getString(explainId)));
		super.onCreate(savedInstanceState);
		checkOverlayPermission();
	}
}
