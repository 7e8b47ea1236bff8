/*
 * Sets up the anti-theft screen for locating the device and asks for the location permissions it
 * needs. Foreground location is requested with code 10000, and when that call returns true on
 * Android 10 and later, background location follows with code 10002. Both result callbacks route
 * the two codes the same way, either repeating the request or showing an explanation dialog while
 * background access is missing. The test button runs a LocatePhoneTask.
 */
package jp.velberia.kmsplus.burglar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;

public class BurglarLocationActivity extends BurglarBaseActivity {

	/**
	 * Holds only the latest test run, since each click replaces it.
	 */
	private LocatePhoneTask locateTask;

	private void requestBackgroundLocation() {
		String string = getResources().getString(R.string.splash_location_auth);
		// Kept distinct from 10000 so the callbacks can tell the background step from the
		// foreground one.
		int requestCode = 10002;

		if (AppUtils.requestPermission(getBaseContext(), this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, string, requestCode, requestCode)) {
			Log.d("BurglarLocation", "background_location permission granted");
		}
	}

	private void requestLocationPermissions() {
		String[] permissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		};
		String string = getResources().getString(R.string.splash_location_auth);
		int requestCode = 10000;

		if (AppUtils.requestPermissions(getBaseContext(), this, permissions, string, requestCode, requestCode)) {
			// From Android 10 on, background location is a separate permission, so it is requested
			// only after the foreground ones.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				requestBackgroundLocation();
			}
		}
	}

	@Override
	protected void onTestClicked(View view) {
		// Each click starts a new task with the arguments false, null and false.
		locateTask = new LocatePhoneTask(this, false, null, false);
		locateTask.execute();
		return;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A return with 10000 reruns the foreground request chain, which moves on to the
		// background step once it returns true.
		if (requestCode == 10000) {
			requestLocationPermissions();
		} else if (requestCode == 10002) {
			// If background access is still missing, the explanation dialog is shown again with
			// the same request code; otherwise the background request is made again.
			if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
				String message = getResources().getString(R.string.splash_location_auth);
				AppUtils.showAuthDialog(this, message, requestCode);
			} else {
				requestBackgroundLocation();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_phone_location_find);
		if (!AppConfig.isEditionGroupA()) {
			setCodeText("Locate" + getString(R.string.burglar_locate));
			setExplainText(getString(R.string.location_phone_explain));
		} else {
			setExplainText(getString(R.string.burglar_browser_location_explain));
		}

		super.onCreate(savedInstanceState);
		requestLocationPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		Log.d("BurglarLocation", "callback");
		// Uses the same routing as onActivityResult, so the system permission prompt and the
		// explanation dialog are both handled in one place.
		if (requestCode == 10000) {
			requestLocationPermissions();
		} else if (requestCode == 10002) {
			if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
				String message = getResources().getString(R.string.splash_location_auth);
				AppUtils.showAuthDialog(this, message, requestCode);
			} else {
				requestBackgroundLocation();
			}
		}
	}
}
