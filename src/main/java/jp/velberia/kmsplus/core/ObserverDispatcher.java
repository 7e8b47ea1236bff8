/*
 * Passes one content change notification to every registered ContentChangeCallback, in
 * registration order, handing each the context given at construction.
 */
package jp.velberia.kmsplus.core;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ObserverDispatcher extends ContentObserver {

	private List<ContentChangeCallback> observers;
	private Context context = null;

	public ObserverDispatcher(Context context, Handler handler) {
		super(handler);
		this.context = context;
		observers = new ArrayList<ContentChangeCallback>();
	}

	/**
	 * Callbacks are never removed, and adding the same one twice makes it run twice per change.
	 */
	public void addObserver(ContentChangeCallback observer) {
		observers.add(observer);
	}

	@Override
	public void onChange(boolean selfChange) {
		for (ContentChangeCallback observer : observers) {
			observer.onContentChanged(context);
		}
		super.onChange(selfChange);
	}

}
