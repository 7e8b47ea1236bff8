package jp.velberia.kmsplus.burglar;

import android.app.Activity;

/**
 * Made by BurglarOpenSetActivity when it is constructed; it keeps nothing and does nothing.
 */
public class BurglarOpenSetHelper {
	public BurglarOpenSetHelper(Activity activity) {
	}
}
