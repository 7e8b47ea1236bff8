/*
 * Reacts to each change on the observed content by running the phone-block call log scan and then
 * the private-call check against "privacy.db", in that order.
 */
package jp.velberia.kmsplus.core;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import jp.velberia.kmsplus.block.PhoneBlockCallManager;
import jp.velberia.kmsplus.privacy.PrivacyCommon;

public class CallLogObserver extends ContentObserver {

	private Context context;

	/**
	 * The handler given to super sets the thread that onChange runs on.
	 */
	public CallLogObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		Log.d("CallLogObserver", "onChange");
		PhoneBlockCallManager.getInstance(context).scanCallLogAsync();
		PrivacyCommon.watchPrivateCalls("privacy.db", context);
		super.onChange(selfChange);
	}

}
