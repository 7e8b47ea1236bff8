/*
 * Sets up the anti-theft screen for remote locking and checks for the overlay permission that the
 * lock screen needs. onCreate sets the texts for the edition. checkOverlayPermission then either
 * opens the permission dialog with code 10000 or, outside edition group A, appends the unlock
 * instructions. onActivityResult closes the screen if the permission is still missing and
 * otherwise repeats the check. The test button opens BurglarLockScreenActivity.
 */
package jp.velberia.kmsplus.burglar;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;

public class BurglarLockPhoneActivity extends BurglarBaseActivity {

	/**
	 * Appends to the ll_burglar_control container an intro line, then a horizontal row that pairs
	 * a label with the green "Cancellation" command code. Each call adds a new copy of both.
	 */
	private void addUnlockInstructions() {
		LinearLayout parent = (LinearLayout) findViewById(R.id.ll_burglar_control);
		TextView introText;
		introText = new TextView(this);
		introText.setText(getString(R.string.burglar_unlock_intro));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			introText.setTextAppearance(R.style.myTextApprearence);
		} else {
			introText.setTextAppearance(this, R.style.myTextApprearence);
		}
		// Set after the text appearance so the 18sp size overrides any size in the style.
		introText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so this is an 8 px top margin on every screen density, not 8
		// dp.
		layoutParam.setMargins(0, 8, 0, 0);
		introText.setLayoutParams(layoutParam);
		parent.addView(introText, layoutParam);

		LinearLayout topRight = new LinearLayout(this);
		// Padding is also in pixels, so 8 here means 8 px on each side.
		int pad = 8;
		topRight.setPadding(pad, pad, pad, pad);
		topRight.setOrientation(LinearLayout.HORIZONTAL);

		TextView codeText = new TextView(this);
		codeText.setText(getString(R.string.burglar_sim_code));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			codeText.setTextAppearance(R.style.myTextApprearence);
		} else {
			codeText.setTextAppearance(this, R.style.myTextApprearence);
		}
		codeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		topRight.addView(codeText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView deleteCode = new TextView(this);
		deleteCode.setText("Cancellation" + getString(R.string.burglar_cancel));
		deleteCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		deleteCode.setTextColor(Color.parseColor("#008000"));
		topRight.addView(deleteCode, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 8, 0, 0);
		parent.addView(topRight, param);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkOverlayPermission() {
		// The unlock instructions are added only once overlay permission is granted, and never in
		// edition group A.
		if (!AppUtils.canDrawOverlays(this)) {
			Log.d("BurglarLockPhone", "permission denied");
			String hint = getResources().getString(R.string.splash_overlay_auth);
			String packageName = getPackageName();
			// Must equal the code that onActivityResult checks, or the return from the permission
			// screen is ignored.
			int requestCode = 10000;
			AppUtils.showOverlayPermissionDialog(this, hint, packageName, requestCode);
		} else {
			if (!AppConfig.isEditionGroupA()) {
				addUnlockInstructions();
			}
		}
	}

	@Override
	protected void onTestClicked(View view) {
		Intent intent = new Intent(getBaseContext(), BurglarLockScreenActivity.class);
		// Opens the real lock screen in a new task as a test of the lock.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the permission screen without a grant closes this screen. With a grant,
		// the check runs again and adds the unlock instructions.
		if (10000 == requestCode) {
			if (!AppUtils.canDrawOverlays(this)) {
				finish();
			} else {
				checkOverlayPermission();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.lock_burglar_phone);
		if (!AppConfig.isEditionGroupA()) {
			setCodeText("Locking" + getString(R.string.burglar_lock));
			setExplainText(getString(R.string.lock_photo_explain));
		} else {
			setExplainText(getString(R.string.burglar_browser_lock_explain));
		}

		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so that addUnlockInstructions can find the ll_burglar_control
		// container.
		checkOverlayPermission();
	}
}
