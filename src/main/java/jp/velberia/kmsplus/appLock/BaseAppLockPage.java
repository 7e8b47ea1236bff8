/*
 * Abstract page type whose subclasses rebuild their content on reload.
 */
package jp.velberia.kmsplus.appLock;

public abstract class BaseAppLockPage {
	
	public BaseAppLockPage()
	{
		
	}
	
	public abstract void reload();

}
