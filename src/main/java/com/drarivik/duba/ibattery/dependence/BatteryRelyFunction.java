package com.drarivik.duba.ibattery.dependence;

import android.content.Context;

public class BatteryRelyFunction {
	public static Context getApplicationContext() {
		return AppContext.getInstance().getApplicationContext();
	}

	/**
	 * No separate library folder: LoadUtil then looks in the app's own lib folder.
	 */
	public static String getSoDir() {
		return null;
	}
}
