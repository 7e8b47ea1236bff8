package jp.velberia.kmsplus;

import android.view.View;

/**
 * Abstract source of a View, paired with onClick, which handles a click on its row.
 */
public abstract class ViewProvider {
	public abstract View getView();
	public abstract void onClick();
}
