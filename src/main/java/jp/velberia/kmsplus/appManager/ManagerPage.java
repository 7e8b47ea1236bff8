/*
 * Defines the common interface for one manager page: forwarding activity results, reporting
 * readiness, and rescanning its list.
 */
package jp.velberia.kmsplus.appManager;

import android.content.Intent;

public abstract class ManagerPage {
	public abstract void onActivityResult(int nRequestCode, int nResultCode, Intent myIntent);
	public abstract boolean isReady();
	public abstract void refreshList();
}
