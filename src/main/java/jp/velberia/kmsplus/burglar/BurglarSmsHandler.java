/*
 * Decides whether an incoming SMS is a remote anti-theft command and carries it out. onSmsReceived
 * first screens the text with isBurglarCommand, which requires a known keyword before the first
 * '#'. If the feature is switched on, handleCommand splits the text into code and password and
 * runs destroy, locate, lock, alarm or unlock. Otherwise, or when no command matches, a
 * "Response#..." receipt is passed to the session cache. The burglar password and safe number are
 * read once in the constructor, while the unlock password is read fresh on each check.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.anti.AntiBroadcastReceiver;

public class BurglarSmsHandler {
	private Context context;
	/**
	 * Copy of the burglar password taken at construction; every command's password is compared
	 * with it, ignoring case.
	 */
	private String password;
	private String safePhoneNumber;
	
	public BurglarSmsHandler(Context context) {
		this.context = context;
		this.password = BurglarPrefs.getBurglarPassword(context);
		this.safePhoneNumber = BurglarPrefs.getSafePhoneNumber(context);
	}
	
	/**
	 * 发送信息给主手机
	 * @param phoneNum 发送的目标手机号
	 */
	private void sendResponse(Context context, String phoneNum, String code, int succeed){
		 // The reply has the form code#status, e.g. "Destroy#2".
		 String msg = code + '#' + String.valueOf(succeed);
		 jp.velberia.kmsplus.anti.AppUtils.sendSms(context, phoneNum, msg, "Response");
	}
	
	private boolean isFromSafeNumber(String number) {
		// Sender and stored safe number pass through the same formatPhoneNumber, and match only if
		// the formatted forms are equal ignoring case.
		String from = jp.velberia.kmsplus.anti.AppUtils.formatPhoneNumber(number);
		return jp.velberia.kmsplus.anti.AppUtils.formatPhoneNumber(safePhoneNumber).equalsIgnoreCase(from);
	}
	
	private boolean matchesCommand(String code, String commandPassword, String name) {
		// Both parts ignore case: "destroy#PASS" matches name "Destroy" when the stored password
		// is "pass".
		return code.equalsIgnoreCase(name) && password.equalsIgnoreCase(commandPassword);
	}
	
	/**
	 * Filled by parseCommand; prefixed records whether the SMS began with "Burglar#", and only
	 * prefixed commands get a reply SMS.
	 */
	class CommandParts {
		String code;
		String commandPassword;
		boolean prefixed;
	}
	
	/**
	 * Accepts exactly two shapes: "Burglar#code#password" with three parts, or "code#password"
	 * with two. split drops trailing empty parts, so "Destroy#" yields one part and is rejected,
	 * as is "a#b#c#d".
	 */
	private boolean parseCommand(String content, CommandParts parts) {
		if (TextUtils.isEmpty(content))
			return false;
		
		String[] code = content.split("#");
		if (null == code) {
			return false;
		}
		
		if (code.length == 3) {
			if (code[0].equalsIgnoreCase("Burglar")) {
				parts.code = code[1];
				parts.commandPassword = code[2];
				parts.prefixed = true;
				return true;
			}
		} else if (code.length == 2) {
			parts.code = code[0];
			parts.commandPassword = code[1];
			parts.prefixed = false;
			return true;
		}
		
		return false;
	}

	/**
	 * Limits where the first '#' may sit. Over 10 characters it must fall within the first 10, or,
	 * for texts over 13 characters, within the first 13; shorter texts allow any position.
	 * Example: "Cancellation#1234" has no '#' in its first 10 characters, finds it at index 12
	 * within 13, and so yields the word "Cancellation". A '#' at index 0 is rejected.
	 */
	private boolean isBurglarCommand(String content) {
		if (TextUtils.isEmpty(content))
			return false;
        
		String filter = null;
        int filterLength = -1;
        if (content.length() > 10) {
        	filter = content.substring(0,10);
        	filterLength = filter.indexOf("#");
        	if (content.length() > 13 && filterLength == -1) {
        		filter = content.substring(0, 13);
        		filterLength = filter.indexOf("#");
        		
        	}
        } else {
        	filterLength = content.indexOf("#");
        }
        
        if (-1 == filterLength || filterLength == 0) {
        	return false;
        }

		filter = content.substring(0, filterLength);
		
		// The English list includes "response", so receipts from another phone also pass this
		// filter and can reach handleResponse.
		for (String keyword : BurglarKeywords.COMMAND_KEYWORDS) {
			if (filter.equalsIgnoreCase(keyword)) {
				return true;
			}
		}

		for (String keyword : BurglarKeywords.LOCALIZED_KEYWORDS) {
			if (filter.equalsIgnoreCase(keyword)) {
				return true;
			}
		}
		
		// not burglar command;
		return false;
	}

	/**
	 * Commands are tried in a fixed order. A known code with a wrong password matches no branch
	 * and returns false, so the caller then tries the text as a response. True means a command was
	 * recognized, even when its action was skipped, e.g. Destroy from a number other than the safe
	 * number.
	 */
	private boolean handleCommand(String content, String smsNumber) {
		CommandParts parts = new CommandParts();
		if (!parseCommand(content, parts)) {
			return false;
		}
		
		String code = parts.code;
		String phonePassword = parts.commandPassword;
		boolean prefixed = parts.prefixed;
		
        Log.d("BurglarHandler", String.format("code %s", code));
        if (matchesCommand(code, phonePassword, "Destroy") 
        		|| matchesCommand(code, phonePassword, "削除")) {
        	Log.d("BurglarHandler", "recevie destory code");
        	// Destroy is the only password command that also requires the safe number as sender;
        	// Locate, Locking and Alarm need only the password.
        	if (isFromSafeNumber(smsNumber)) {
            	new BurglarDeleteDataTask(context).execute();
            	// Only the "Burglar#" form gets a reply, with status 2.
            	if (prefixed) {
            		sendResponse(context, smsNumber, "Destroy", 2);
            	}
        	}
        } else if (matchesCommand(code, phonePassword, "Locate") 
        		|| matchesCommand(code, phonePassword, "位置")) {
            Log.d("BurglarHandler", "receive locate code");
        	AppPreferences settings = AppPreferences.getInstance(context);
        	// The locate task starts only when tryLocationUpdate allows it; it receives the sender
        	// and the prefixed flag.
        	if (settings.tryLocationUpdate()) {
            	new LocatePhoneTask(context, true, smsNumber, prefixed).execute();
        	}
        } else if (matchesCommand(code, phonePassword, "Locking")
        		|| matchesCommand(code, phonePassword, "ロック")) {
            Log.d("BurglarHandler", "recevie screen lock code");
        	// Lock and alarm both open the lock screen, which needs overlay permission; without it
        	// nothing starts and no reply is sent.
        	if (AppUtils.canDrawOverlays(context)) {
	            Intent intent = new Intent(context, BurglarLockScreenActivity.class);
	    		// NEW_TASK allows starting from a non-activity context; SINGLE_TOP reuses a lock
	    		// screen that is already on top.
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		context.startActivity(intent);
	    		if (prefixed) {
	    			sendResponse(context, smsNumber, "Locking" , 2);
	    		}
        	}
		} else if (matchesCommand(code, phonePassword, "Alarm")
				|| matchesCommand(code, phonePassword, "アラーム")) {
            Log.d("BurglarHandler", "recevie alarm code");
			if (AppUtils.canDrawOverlays(context)) {
	            Intent intent = new Intent(context, BurglarLockScreenActivity.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		context.startActivity(intent);
	    		// Alarm differs from lock only by this broadcast, which turns the alarm on.
	    		AntiBroadcastReceiver.sendBurglarAlarm(context, true);
	            if (prefixed) {
	            	sendResponse(context, smsNumber, "Alarm", 2);
	            }
			}
		} else if (isUnlockCommand(code, smsNumber, phonePassword)) {
            Log.d("BurglarHandler", "recevie unlock code");
            Intent cancelIntent = new Intent("finishView");
            context.sendBroadcast(cancelIntent);
		} else {
            Log.d("BurglarHandler", "recevie nothing");
			return false;
		}
		
		return true;
	}
	
	private boolean isUnlockCommand(String code, String smsNumber, String phonePassword) {
		String unlockPassword = BurglarPrefs.getUnlockPassword(context);
		return (code.equalsIgnoreCase("Cancellation") || code.equalsIgnoreCase("解除"))
				&& isFromSafeNumber(smsNumber)
				&& phonePassword.equalsIgnoreCase(unlockPassword);
	}
	
	private boolean handleResponse(String content, String num) {
		// A message with no '#', or whose first word is not "Response" in any case, is not a
		// receipt.
		int filterLength = content.indexOf("#");
        if (-1 == filterLength) {
        	return false;
        }
        
		String filter = content.substring(0, filterLength);
		if (filter.equalsIgnoreCase("Response")) {//手机发送过来的回执
        	Log.d("SMSBroadcastReceiver", content);
        	SessionCache.getInstance().parseSessionLog(num, content);
        	return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads fresh values rather than the fields, and sends nothing unless both the unlock password
	 * and the safe number are set.
	 */
	public void sendPasswordReminder() {
		String safePhoneNumber = BurglarPrefs.getSafePhoneNumber(context);
		String password = BurglarPrefs.getUnlockPassword(context);
		if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(safePhoneNumber)) {
			jp.velberia.kmsplus.anti.AppUtils.sendSms(context, safePhoneNumber, context.getString(R.string.burglar_password_oem12, password), "");
		}
	}

    /**
     * 当接收到短信的时候，做出反应 验证是否为合法的防盗信息
     */
	public boolean onSmsReceived(String content, String smsNumber) {
		if (TextUtils.isEmpty(smsNumber)) {
			return false;
		}
        
		// remove other smses
        if (!isBurglarCommand(content)) {
        	Log.d("BurglarHandler", "filter");		
        	return false;
        }
        
		if (BurglarPrefs.isOpened(context)
				&& handleCommand(content, smsNumber)) {
			return true;
		} else if (handleResponse(content, smsNumber)) {
			return true;
		}

		return false;
	}
}
