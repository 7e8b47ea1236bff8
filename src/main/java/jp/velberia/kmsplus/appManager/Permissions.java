/*
 * Holds the Android permission names used to build the five permission groups.
 * PermissionManagerPage matches them, ignoring case, against each installed app's requested
 * permissions. The blank lines separate them by group: location, device, dial, contacts and
 * accounts.
 */
package jp.velberia.kmsplus.appManager;

public class Permissions {
	/**
	 * The fields are public, static and not final, so any code could reassign them.
	 */
	public static String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
	public static String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
	public static String ACCESS_MOCK_LOCATION = "android.permission.ACCESS_MOCK_LOCATION";
	
	public static String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
	
	public static String CALL_PHONE = "android.permission.CALL_PHONE";
	public static String CALL_PRIVILEGED = "android.permission.CALL_PRIVILEGED";
	
	public static String READ_CONTACTS = "android.permission.READ_CONTACTS";
	public static String WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";
	
	public static String AUTHENTICATE_ACCOUNTS = "android.permission.AUTHENTICATE_ACCOUNTS";
	public static String ACCOUNT_MANAGE = "android.permission.ACCOUNT_MANAGE";
	public static String GET_ACCOUNTS = "android.permission.GET_ACCOUNTS";
	public static String MANAGE_ACCOUNTS = "android.permission.MANAGE_ACCOUNTS";
}
