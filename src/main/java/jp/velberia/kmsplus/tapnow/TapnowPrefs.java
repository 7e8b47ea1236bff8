/*
 * A static singleton that reads and writes long and boolean values in the private
 * SharedPreferences file "tapnow". getInstance keeps the context from its first call and ignores
 * the contexts passed later. Each accessor reopens the file on every call, and writes use commit,
 * which saves synchronously before returning.
 */
package jp.velberia.kmsplus.tapnow;

import android.content.Context;
import android.content.SharedPreferences;

public class TapnowPrefs {
	private Context context;
	private static TapnowPrefs instance;
	private TapnowPrefs(Context context){this.context=context;}
	
	public static TapnowPrefs getInstance(Context context){
		if(instance==null){
			instance=new TapnowPrefs(context);
		}
		return instance;
	}
	
	
	public long getLong2(String key, long defaultValue){
		SharedPreferences sp=context.getSharedPreferences("tapnow", Context.MODE_PRIVATE);
		return sp.getLong(key, defaultValue);
	}
	
	public boolean getBoolean2(String key,boolean defaultValue){
		SharedPreferences sp=context.getSharedPreferences("tapnow", Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultValue);
	}
	
	
	/**
	 * TapnowVerifyActivity stores "lastverifyTime" here as milliseconds from
	 * System.currentTimeMillis.
	 */
	public void putLong(String key,long value){
		SharedPreferences sp=context.getSharedPreferences("tapnow", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=sp.edit();
		edit.putLong(key, value);
		edit.commit();
	}
	public void putBoolean(String key,boolean value){
		SharedPreferences sp=context.getSharedPreferences("tapnow", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=sp.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}
	
}
