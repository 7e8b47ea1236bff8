package jp.velberia.kmsplus;

import android.view.View;

/**
 * Abstract source of a View, paired with release to end its use.
 */
public abstract class ViewProvider {
	public abstract View getView();
	public abstract void release();
}
