package jp.velberia.kmsplus.burglar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;

/**
 * The lock of a lost phone: PhoneSafeService covers the whole screen with a window drawn over
 * other apps, which stays until the "finishView" broadcast (Cancellation) or the service ends.
 */
public class BurglarAlarmController {
	private Context context;
	private WindowManager windowManager;
	private View lockView = null;

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			release();
		}
	};

	public BurglarAlarmController(Service service) {
		context = service;
		windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
	}

	public void lockScreen() {
		if (lockView != null || !AppUtils.canDrawOverlays(context)) {
			return;
		}
		lockView = LayoutInflater.from(context).inflate(R.layout.burglar_lock_overlay, null);
		int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE);
		windowManager.addView(lockView, params);
		ContextCompat.registerReceiver(context, finishReceiver, new IntentFilter("finishView"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	public void release() {
		if (lockView == null) {
			return;
		}
		context.unregisterReceiver(finishReceiver);
		windowManager.removeView(lockView);
		lockView = null;
	}
}
