/*
 * Forwards call state changes to registered CallStateCallback listeners in registration order and
 * stops at the first one that returns true. Listeners added earlier therefore take precedence.
 */
package jp.velberia.kmsplus.core;

import android.telephony.PhoneStateListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PhoneStateDispatcher extends PhoneStateListener {

	private List<CallStateCallback> listeners = new ArrayList<CallStateCallback>();

	public void addListener(CallStateCallback listener) {
		listeners.add(listener);
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// Logs every state and number before dispatch, even when no listener is registered.
		Log.d("tqtest","income state:"+state+",num:"+incomingNumber); 
		// Stop at the first listener that handles the state change
		for (CallStateCallback listener : listeners) {
			boolean handled = listener.onCallState(state, incomingNumber);
			if (handled)
				break;
		}
		super.onCallStateChanged(state, incomingNumber);
	}

}
