/*
 * Lock activity for the anti-theft feature. onCreate records the lock in BurglarPrefs, starts
 * PhoneSafeService with the "action_lock_screen" action and registers a receiver for the
 * "finishView" broadcast. That broadcast is the way out: it clears the lock flag, updates SIM info
 * when the launching intent asked for it, and finishes. The Back, Home and Menu keys are consumed,
 * and the static instance field points at the live activity until onDestroy.
 */
package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.PhoneSafeService;

public class BurglarLockScreenActivity extends Activity {

	private View tipView = null;
	/**
	 * Copied from the "update_sim" extra in onCreate; false when the extra is absent.
	 */
	private boolean simUpdateRequested = false;

	/**
	 * Message code 1 carries the target activity in obj and clears its tip; other codes are
	 * ignored.
	 */
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				BurglarLockScreenActivity activity = (BurglarLockScreenActivity)msg.obj;
				activity.showTip("");
				break;

			default:
				break;
			}
		}
	};

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("finishView")) {
				// Cleared before finish so the preference no longer reports a lock once this
				// screen is gone.
				BurglarPrefs.setBurglarLockScreen(context, false);
				Log.d("BurglarLockScreen", "check lock screen: " + BurglarPrefs.isBurglarLockScreen(context));
				Log.d("BurglarLockScreen", "sim info: " + simUpdateRequested);
				if (simUpdateRequested) {
					Log.d("BurglarLockScreen", "update sim info");
					// update sim
					SimCardUtils.updateSimInfo(getBaseContext());
				}
				finish();
			}
		}
	};

	private void startLockService() {
		Intent intent = new Intent(this, PhoneSafeService.class);
		intent.putExtra("action", "action_lock_screen");
		startService(intent);
	}

	/**
	 * A non-empty text is shown and a message to clear it is queued 3000 ms later. An empty text
	 * blanks the tip and hides it with INVISIBLE, which keeps its space and overrides the
	 * edition-based visibility set just above.
	 */
	protected void showTip(String text) {
		TextView tipTextView = (TextView) tipView.findViewById(R.id.burglar_lock_screen_tip);
		if (AppConfig.isEditionGroupA()) {
			tipTextView.setVisibility(View.GONE);
		} else {
			tipTextView.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(text)) {
			tipTextView.setVisibility(View.VISIBLE);
			tipTextView.setText(text);
			handler.sendMessageDelayed(Message.obtain(handler, 1, this), 3000);

		} else {
			tipTextView.setText("");
			tipTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Set in onCreate and cleared in onDestroy, so null means no lock screen is alive.
	 */
	public static BurglarLockScreenActivity instance;

	@Override
	public void onAttachedToWindow() {
		Log.d("BurglarLockScreen", "onAttachedToWindow ");
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		Log.d("BurglarLockScreen", "onCreate");
		simUpdateRequested = getIntent().getBooleanExtra("update_sim", false);
		// Stays true until the finishView broadcast clears it.
		BurglarPrefs.setBurglarLockScreen(getBaseContext(), true);
		startLockService();
		IntentFilter filter = new IntentFilter();
		filter.addAction("finishView");
		// Registered as not exported, so it takes the app's own broadcasts rather than other
		// apps'; onDestroy unregisters it.
		ContextCompat.registerReceiver(this, finishReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		instance = null;
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
		}
		super.onDestroy();
		Log.d("BurglarLockScreen", "onDestroy");
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("BurglarLockScreen", "press button " + keyCode);
		// Returning true consumes these keys so their default handling does not run; all other
		// keys go to the default handling.
		switch ( keyCode ) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				return true;
		}

		return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("BurglarLockScreen", "onStop");
	}
}
