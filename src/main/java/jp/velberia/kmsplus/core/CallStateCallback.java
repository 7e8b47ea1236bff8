/*
 * Call state callback; returning true stops PhoneStateDispatcher from notifying later callbacks.
 */
package jp.velberia.kmsplus.core;

public interface CallStateCallback {
	boolean onCallState(int state, String incomingNumber);
}
