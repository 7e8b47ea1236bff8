/*
 * Writes debug-level messages, with or without a throwable, to the Android log under one shared
 * tag, and drops them all while enabled is false.
 */
package jp.velberia.kmsplus.anti;

import android.util.Log;

public class AntiLog {
    static public String tag = "jp.velberia.kmsplus";;
    static public boolean enabled = true;
    
    static public void log(String s) {
    	if (enabled) { 
    		Log.d(tag, s);
    	}
    }
    
    static public void logError(String s, Throwable ex) {
    	if (enabled) {
    		Log.d(tag, s, ex);
    	}
    }
}
