/*
 * Shows a full-screen colour tint over other apps in a window that takes no touches. A single
 * instance, made by getInstance from the application context, builds one Dialog and one inflated
 * view in its constructor and reuses them. show applies a mode's colour and opacity to the view
 * and shows the dialog as an overlay window, setAlpha changes the opacity afterwards, and dismiss
 * hides it. peekInstance returns the instance without creating one. show does nothing without
 * overlay permission.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;

public class BlueLightCutView {

	/**
	 * Set once by getInstance and never cleared here, so the same dialog and view serve every show
	 * call.
	 */
	private static BlueLightCutView instance;
	Context context;
	/**
	 * Created once per instance; show sets the same view as its content on every call.
	 */
	Dialog dialog;
	View view;

	public BlueLightCutView(Context context) {
		// the "finishView" receiver is created but never registered
		new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("finishView")){
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			}
		};
		Log.d("BlueLightCutView", "constructor");
		this.context = context;
		dialog = new Dialog(context, R.style.Theme_dialog_bluelightcut);
		view = View.inflate(context, R.layout.layout_bluelightcut_view, null);
	}

	/**
	 * Only the application context of the context passed on the first call is kept; later
	 * contexts are ignored while the instance exists.
	 */
	public static BlueLightCutView getInstance(Context context) {
		if (instance == null) {
			instance = new BlueLightCutView(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * On API 19 and later getRealSize gives the full physical height in pixels, system bars
	 * included; older versions use getSize, which leaves out the areas taken by system
	 * decorations.
	 */
	private int getScreenHeight(){
		int screenHeight;

		WindowManager wm  = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			display.getRealSize(point);
		} else {
			display.getSize(point);
		}

		screenHeight = point.y;

		return screenHeight;
	}

	/**
	 * Maps a mode name to a fixed RGB background, so the names must match the strings
	 * BlueLightModeDialog saves. An unknown name leaves the previous background as it was but
	 * still applies alpha; for example 0.4 makes the tint 40% opaque.
	 */
	private void applyMode(String mode, float alpha) {
		if (mode.equals("NightTimeMode")) {
			view.setBackgroundColor(Color.rgb(255,187,120));
		} else if (mode.equals("DayTimeMode")) {
			view.setBackgroundColor(Color.rgb(255,240,233));
		} else if (mode.equals("TwilightMode")) {
			view.setBackgroundColor(Color.rgb(255,137,18));
		} else if (mode.equals("TungstenMode")) {
			view.setBackgroundColor(Color.rgb(255,193,132));
		} else if (mode.equals("FluorescentMode")) {
			view.setBackgroundColor(Color.rgb(255,221,190));
		} else if (mode.equals("CandleLightMode")) {
			view.setBackgroundColor(Color.rgb(255,126,0));
		}

		view.setAlpha(alpha);
	}

	/**
	 * Unlike getInstance, returns null when no overlay has been created yet.
	 */
	public static BlueLightCutView peekInstance() {
		return instance;
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Changes only the view's opacity, so an overlay that is already showing updates without
	 * another show call.
	 */
	public void setAlpha(float alpha) {
		view.setAlpha(alpha);
	}


	public void show(String mode, float alpha){

		// Without overlay permission the overlay window cannot be shown, so the call returns
		// before touching the view or the dialog.
		if (!AppUtils.canDrawOverlays(context)) {
			Log.d("BlueLightCutView", "no overlay permission");
			return;
		}

		Log.d("BlueLightCutView", "show dialog");
		applyMode(mode, alpha);

		dialog.setContentView(view);

		// TYPE_APPLICATION_OVERLAY is the overlay type for API 26 and later; earlier versions use
		// TYPE_SYSTEM_OVERLAY.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
		}

		// Passing the same bits as value and mask sets exactly these flags. NOT_TOUCHABLE and
		// NOT_FOCUSABLE let touches and key input go to the apps beneath, while the layout flags
		// let the window extend over the whole screen.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		dialog.getWindow().setGravity(Gravity.TOP);
		// Full width, the height from getScreenHeight and top gravity make the tint cover the
		// whole screen instead of the usual dialog size.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				getScreenHeight());
		// Back presses and outside touches cannot close the overlay; only dismiss removes it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		dialog.show();
	}
}
