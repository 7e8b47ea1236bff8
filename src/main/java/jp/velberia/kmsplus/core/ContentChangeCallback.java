/*
 * Callback that ObserverDispatcher invokes with its stored context on every content change.
 */
package jp.velberia.kmsplus.core;

import android.content.Context;

public abstract class ContentChangeCallback {
	public abstract void onContentChanged(Context context);
}
