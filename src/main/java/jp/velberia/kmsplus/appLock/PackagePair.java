/*
 * Holds an app's display name and package name, both empty by default and not changeable
 * afterward, and exposes them through getters.
 */
package jp.velberia.kmsplus.appLock;

import jp.velberia.kmsplus.BaseActivity;

public class PackagePair extends BaseActivity{
	
	// app name and package name
	private String first  = "";
	private String second = "";
	
	public PackagePair()
	{
		
	}
	
	public  PackagePair(String appName, String appPackage){
		first  = appName;
		second = appPackage;
	}
	
	public String getSecond(){
		
		return second;
	}
	
	public String getFirst(){
		return first;
	}
}
