/*
 * Lets a client app make purchase, monthly-plan and account requests through a remote payment
 * service that it reaches by binding to an intent action. init stores the context and key data and
 * starts the bind, and onServiceConnected later stores the remote interface in mService. Request
 * checks the input bundle and, for every type except login, asks the remote side for the user id.
 * It then sends the call to a requestX method, which builds the outgoing bundle with a PreprocessX
 * method, sends it with mService.request, and turns the reply into a responseCode bundle with a
 * processResponseX method. For pay and monthly pay, pending orders are kept in SharedPreferences
 * so a retry can reuse its order id. Nonce fields link each builder to its parser, so only one
 * such request should be in progress at a time.
 */
package jp.bravotra.tapnowmarket.mobilepayment;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.bravotra.tapnowmarket.services.ITMmps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tapnow Market Mobile Payment Service Proxy Class
 * This class is the proxy for other applications who want to use Tapnow Market Mobile Payment Services.
 */
public class TMMPService extends Service implements ITMMPService, ServiceConnection {

	/**
	 * String constants for the remote intent action, internal request types and bundle keys shared
	 * with the remote service.
	 */
	private class InternalConst {
		public class PayTypeOption {
			public static final String ONCE = "once";
			public static final String MONTHLY = "monthly";
		}
		public static final String GET_USER_ID = "jp.bravotra.tmmps.internal.GET_USER_ID";
		public static final String REQUEST_RESPONSE_BODY = "requestAndResponseBody";
		public static final String TM_USER_ID = "TMUserID";
		public static final String TMMPS_ACTON = "jp.bravotra.tapnowmarket.services.action.TMMPS";
		public static final String ORDER_ID = "orderid";
		public static final String SHOP_TYPE = "androidapp";
		public static final String CALLBACK_ON_FINISHED = "callback_on_finished";
		public static final String INTERNAL_RESPONSE_CODE_FROM_TM = "internalResponseCodeFromTM";
		public static final String DEBUG_MODE = "debug_mode";
	}

	/**
	 * Numeric status codes exchanged with the remote service and returned to callers under
	 * "responseCode"; mapInternalResponse passes most of them through unchanged.
	 */
	private class InternalResponseCode {
		public static final int PROCESS_REQUEST_OK = 0;
		public static final int REQUEST_PARAMETER_INVALID = 301;
		public static final int REQUEST_ILEGAL = 302;
		public static final int REQUEST_ACCEPTED = 303;
		public static final int USER_IS_NOT_LOGIN = 401;
		public static final int NETWORK_UNAVAILABLE = 201;
		public static final int WAIT_SERVER_RESPONSE_TIMEOUT = 202;
		public static final int PAYMENT_SERVER_UNAVAILABLE = 203;
		public static final int RESPONSE_ILEGAL = 502;
		public static final int ERROR_UNKNOWN = 604;
	}

	/**
	 * Key names used both in the JSON request bodies and in the bundles; subclasses inherit these,
	 * so MonthlyPayDataEntry.orderid is the same "orderid" string as DataEntry.orderid.
	 */
	private class DataEntry {
		public static final String appuserid = "appuserid";
		public static final String tmuserid = "tmuserid";
		public static final String itemid = "itemid";
		public static final String count = "count";
		public static final String name = "name";
		public static final String price = "price";
		public static final String description = "description";
		public static final String orderid = "orderid";
		public static final String shoptype = "shoptype";
		public static final String shopid = "shopid";
		public static final String nonce = "nonce";
		public static final String keyid = "keyid";
		public static final String request = "request";
		public static final String status = "status";
	}

	private class MonthlyPayDataEntry extends DataEntry {
		public static final String desc = "desc";
		public static final String planid = "planid";
		public static final String ownertype = "ownertype";
		public static final String ownerid = "ownerid";
		public static final String product = "product";
		public static final String paytype = "paytype";
		public static final String valid_duration = "valid_duration";
	}
	/**
	 * Keys read from decrypted replies, where the outer object holds the inner reply as a string
	 * under "response".
	 */
	private class ResponseDataEntry extends DataEntry {
		public static final String response = "response";
		public static final String transid = "transid";
		public static final String result = "result";
	}


	private String TAG = "TMMPService";
	private boolean mDEBUG = false;
	private String mAPPUserID = "";
	private String mTMUserID = "";
	private String mPkgName = "";
	private String mPkgVercode = "";
	/**
	 * Nonce of the last pay request; PreprocessData sets it and processResponse rejects any reply
	 * whose nonce differs.
	 */
	private String mCurrentNonce = "";
	/**
	 * Set by PreprocessDataMonthlyPay and compared in processResponseMonthlyPay.
	 */
	private String mCurrentNonceMonthlyPay = "";
	/**
	 * Set by PreprocessDataMonthlyPayPlanValidate and compared in
	 * processResponseMonthlyPayPlanValidate.
	 */
	private String mCurrentNonceMonthlyPayValidate = "";
	/**
	 * SharedPreferences file names for the pending-order maps: the ORDERID files map order id to
	 * queue key, and the REQUEST files map queue key to order id, each with a separate monthly-pay
	 * pair.
	 */
	private static final String ORDERID_QUEUE = "OrderidKeyMap";
	private static final String REQUEST_QUEUE = "KeyOrderidMap";
	private static final String ORDERID_QUEUE_MONTHLYPAY = "OrderidKeyMapMonthlyPay";
	private static final String REQUEST_QUEUE_MONTHLYPAY = "KeyOrderidMapMonthlyPay";
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; each request path
	 * checks it and returns 501 when it is null.
	 */
	private ITMmps mService = null;
	/**
	 * appPublicKey decrypts encrypted replies; appKeyId is placed in the "keyid" field of
	 * encrypted request bodies.
	 */
	private String appPublicKey = null;
	private String appKeyId = null;
	private Context mContext = null;
	/**
	 * Holds the result of bindService, so true means the bind was started, not that mService is
	 * ready yet.
	 */
	private boolean mInitialized = false;
	/**
	 * Fixed key passed to Xcrypt.encrypt for the monthly-pay and plan-validation bodies, unlike
	 * pay bodies, which use the one-argument encrypt.
	 */
	private static final String PUBLICK_KEY_MONTHLYPAY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0MSV60m9buS53qf0owbzUesevNDIXYV7F9kHExSXc+qMED3d5oX1DNowd7pofLrp6GnrHFq24iePq8THTFt2yT52nG8Hc0YZ58j8w/vJty4e8wPHSNbMnraEp+LOEGNXewu96r0sP+zhZojZI1s8rMG6BuHwcK3k1kQHBSmRxPwIDAQAB";

	/**
	 * Random source for every nonce and for order ids built from nonces.
	 */
	private SecureRandom RANDOM = new SecureRandom();

	/**
	 * Builds the pay request: the caller's product fields become an inner JSON object, which is
	 * wrapped with nonce and shop data, encrypted, and stored in r along with the fields pushQueue
	 * needs. Returns false only when caller information cannot be read.
	 */
	private boolean PreprocessData(Bundle b, Bundle r) {
		// Set before the caller check, so even a failed call replaces the nonce that
		// processResponse will expect.
		mCurrentNonce = getNonce();

		if (! setCallerInformation()) {
			return false; // failed because parameters invalid.
		}

		String strJsonBodyPair;

		final String itemid = b.getString("productId");
		final int count = b.getInt("productCount");
		final String name = b.getString("productName");
		final int price = b.getInt("productPrice");
		final String itemDescription = b.getString("productDescription");
		// If the same item, count and user already have a pending entry in the request queue, that
		// order id is reused; otherwise a new nonce-based id is made.
		final String orderid = getOrderId(itemid, count, mTMUserID);

		strJsonBodyPair = "";
		// Every value is quoted, ints included, so item "A1" with count 2 gives
		// "itemid":"A1","count":"2",… and the last pair gets an empty separator so no comma
		// follows it.
		strJsonBodyPair += toJsonPair(DataEntry.itemid, itemid, ",");
		strJsonBodyPair += toJsonPair(DataEntry.count, count, ",");
		strJsonBodyPair += toJsonPair(DataEntry.name, name, ",");
		strJsonBodyPair += toJsonPair(DataEntry.price, price, ",");
		strJsonBodyPair += toJsonPair(DataEntry.orderid, orderid, ",");
		strJsonBodyPair += toJsonPair(DataEntry.description, itemDescription, "");

		strJsonBodyPair = String.format("{%s}", strJsonBodyPair);
		String strJsonRequest = "";
		strJsonRequest += toJsonPair(DataEntry.nonce, mCurrentNonce, ",");
		strJsonRequest += toJsonPair(DataEntry.shoptype, InternalConst.SHOP_TYPE, ",");
		strJsonRequest += toJsonPair(DataEntry.shopid, mPkgName, ",");
		strJsonRequest += toJsonPair(DataEntry.keyid, appKeyId, ",");
		// Uses the two-argument toJsonPair so the inner object is inserted unquoted, giving
		// {"nonce":"…","shoptype":"androidapp",…,"request":{…}}.
		strJsonRequest += toJsonPair(DataEntry.request, strJsonBodyPair);
		strJsonRequest = String.format("{%s}", strJsonRequest);

		String strRequestBody = Xcrypt.encrypt(strJsonRequest);

		toLog(TAG, ">>>--strRequestBody: " + strRequestBody);

		// Only requestType, orderid and the body are forwarded by getRequestDataPackage; itemid,
		// count and tmuserid stay local for pushQueue and later lookups.
		r.putString("requestType", b.getString("requestType"));
		r.putString(DataEntry.orderid, orderid);
		r.putString(DataEntry.itemid, itemid);
		r.putInt(DataEntry.count, count);
		r.putString(DataEntry.tmuserid, mTMUserID);
		r.putString(InternalConst.REQUEST_RESPONSE_BODY, strRequestBody);

		toLog(TAG, ">>>--request: " + r.toString());

		return true;
	}

	/**
	 * Refreshes mCurrentNonce and the caller package data without building a request; the bundle
	 * argument is not read.
	 */
	private boolean PreprocessDataLite(Bundle b) {
		mCurrentNonce = getNonce();

		if (! setCallerInformation()) {
			return false; // failed because parameters invalid.
		}

		return true;
	}

	/**
	 * Prepares login and set-payment-method requests: no body, a comma-form nonce as the order id,
	 * and the caller's PendingIntent forwarded when present. It does not change mCurrentNonce,
	 * because processResponseLite checks no nonce.
	 */
	private boolean PreprocessDataLite(Bundle b, Bundle r) {
		final String nonce = getNonceEx();

		if (! setCallerInformation()) {
			return false; // failed because parameters invalid.
		}

		r.putString("requestType", b.getString("requestType"));
		r.putString(DataEntry.orderid, nonce);
		r.putString(DataEntry.tmuserid, mTMUserID);
		r.putString(InternalConst.REQUEST_RESPONSE_BODY, "");

		// The caller supplies its PendingIntent under this key, and it is forwarded under
		// CALLBACK_ON_FINISHED.
		final String INTERNAL_CALLBACK_PENDING_INTENT = "pendingintentonfinished";
		PendingIntent pi = b.getParcelable(INTERNAL_CALLBACK_PENDING_INTENT);
		if (null != pi) {
			r.putParcelable(InternalConst.CALLBACK_ON_FINISHED, pi);
		}

		toLog(TAG, ">>>--request: " + r.toString());

		return true;
	}

	/**
	 * Builds the monthly-plan purchase request. It differs from PreprocessData in its key names
	 * (desc, ownertype, ownerid), in the fixed paytype "monthly", product "app" and planid, and in
	 * encrypting with PUBLICK_KEY_MONTHLYPAY.
	 */
	private boolean PreprocessDataMonthlyPay(Bundle b, Bundle r) {
		mCurrentNonceMonthlyPay = getNonceEx();
		String strJsonBodyPair;
		// Count is always 1, so the queue key for a plan purchase is md5 of itemid + "1" + user
		// id, and pushQueueMonthlyPay reads the same 1 back from r.
		final int count = 1;

		if (! setCallerInformation()) {
			return false; // failed because parameters invalid.
		}

		// MonthlyPay's request body.
		final String itemid = b.getString("productId");
		final String name = b.getString("productName");
		final String description = b.getString("productDescription");
		final String planid = b.getString("planId");
		// Looks up the monthly queues, not the pay queues, so pay and plan orders for the same
		// item do not share ids.
		final String orderid = getOrderIdMonthlyPay(itemid, count, mTMUserID);

		strJsonBodyPair = "";
		strJsonBodyPair += toJsonPair(MonthlyPayDataEntry.itemid, itemid, ",");
		strJsonBodyPair += toJsonPair(MonthlyPayDataEntry.count, count, ",");
		strJsonBodyPair += toJsonPair(MonthlyPayDataEntry.name, name, ",");
		strJsonBodyPair += toJsonPair(MonthlyPayDataEntry.desc, description, ",");
		strJsonBodyPair += toJsonPair(MonthlyPayDataEntry.paytype, InternalConst.PayTypeOption.MONTHLY, ",");
		strJsonBodyPair += toJsonPair(MonthlyPayDataEntry.planid, planid, ",");
		strJsonBodyPair += toJsonPair(MonthlyPayDataEntry.orderid, orderid, "");
		strJsonBodyPair = String.format("{%s}", strJsonBodyPair);

		// RequestBody's request body.
		String strJsonRequest = "";
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.nonce, mCurrentNonceMonthlyPay, ",");
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.ownertype, InternalConst.SHOP_TYPE, ",");
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.ownerid, mPkgName, ",");
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.keyid, appKeyId, ",");
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.product, "app", ",");
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.request, strJsonBodyPair);
		strJsonRequest = String.format("{%s}", strJsonRequest);

		toLog(TAG, ">>>--plain json string strRequestBody: " + strJsonRequest);

		String strRequestBody = Xcrypt.encrypt(strJsonRequest, PUBLICK_KEY_MONTHLYPAY);

		toLog(TAG, ">>>--strRequestBody: " + strRequestBody);

		r.putString("requestType", b.getString("requestType"));
		r.putString(MonthlyPayDataEntry.orderid, orderid);
		r.putString(MonthlyPayDataEntry.itemid, itemid);
		r.putInt(MonthlyPayDataEntry.count, count);
		r.putString(MonthlyPayDataEntry.tmuserid, mTMUserID);
		r.putString(InternalConst.REQUEST_RESPONSE_BODY, strRequestBody);

		toLog(TAG, ">>>--request: " + r.toString());

		return true;
	}

	/**
	 * Plan listing needs no body; a fresh comma-form nonce fills the orderid slot, and the reply
	 * is parsed without a nonce check.
	 */
	private boolean PreprocessDataMonthlyPayGetPlans(Bundle b, Bundle r) {
		final String nonce = getNonceEx();

		if (! setCallerInformation()) {
			return false; // failed because parameters invalid.
		}

		r.putString("requestType", b.getString("requestType"));
		r.putString(MonthlyPayDataEntry.orderid, nonce);
		r.putString(MonthlyPayDataEntry.tmuserid, mTMUserID);
		r.putString(InternalConst.REQUEST_RESPONSE_BODY, "");

		toLog(TAG, ">>>--request: " + r.toString());

		return true;
	}

	/**
	 * The cancel body is the caller's package name in plain text, and the PendingIntent is copied
	 * without a null check because inputValid already required a PendingIntent for "cancelplan".
	 */
	private boolean PreprocessDataMonthlyPayPlanCancel(Bundle b, Bundle r) {
		final String nonce = getNonceEx();

		if (! setCallerInformation()) {
			return false; // failed because parameters invalid.
		}

		r.putString("requestType", b.getString("requestType"));
		r.putString(MonthlyPayDataEntry.orderid, nonce);
		r.putString(MonthlyPayDataEntry.tmuserid, mTMUserID);
		r.putString(InternalConst.REQUEST_RESPONSE_BODY, mPkgName);
		final String INTERNAL_CALLBACK_PENDING_INTENT = "pendingintentonfinished";
		r.putParcelable(InternalConst.CALLBACK_ON_FINISHED, b.getParcelable(INTERNAL_CALLBACK_PENDING_INTENT));

		toLog(TAG, ">>>--request: " + r.toString());

		return true;
	}

	private boolean PreprocessDataMonthlyPayPlanValidate(Bundle b, Bundle r) {
		final String nonce = getNonceEx();

		if (! setCallerInformation()) {
			return false; // failed because parameters invalid.
		}

		// Stored only after the caller check succeeds, so the validate parser compares against the
		// nonce actually sent.
		mCurrentNonceMonthlyPayValidate = nonce;

		final String itemid = b.getString("productId");
		String strJsonBodyPair;

		strJsonBodyPair = "";
		strJsonBodyPair += toJsonPair(MonthlyPayDataEntry.itemid, itemid, "");
		strJsonBodyPair = String.format("{%s}", strJsonBodyPair);

		String strJsonRequest = "";
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.nonce, nonce, ",");
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.ownertype, InternalConst.SHOP_TYPE, ",");
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.ownerid, mPkgName, ",");
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.keyid, appKeyId, ",");
		strJsonRequest += toJsonPair(MonthlyPayDataEntry.request, strJsonBodyPair);
		strJsonRequest = String.format("{%s}", strJsonRequest);

		String strRequestBody = Xcrypt.encrypt(strJsonRequest, PUBLICK_KEY_MONTHLYPAY);
		toLog(TAG, ">>>--strRequestBody: " + strRequestBody);

		r.putString("requestType", b.getString("requestType"));
		// Here the order id slot carries the nonce itself; the reply parser checks only the nonce,
		// not an order id.
		r.putString(MonthlyPayDataEntry.orderid, nonce);
		r.putString(MonthlyPayDataEntry.itemid, itemid);
		r.putString(MonthlyPayDataEntry.tmuserid, mTMUserID);
		r.putString(InternalConst.REQUEST_RESPONSE_BODY, strRequestBody);

		toLog(TAG, ">>>--request: " + r.toString());

		return true;
	}

	/**
	 * Like the cancel request, sends the package name as a plain body, but forwards no
	 * PendingIntent.
	 */
	private boolean PreprocessDataMonthlyPayUserPlan(Bundle b, Bundle r) {
		final String nonce = getNonceEx();

		if (! setCallerInformation()) {
			return false; // failed because parameters invalid.
		}

		r.putString("requestType", b.getString("requestType"));
		r.putString(MonthlyPayDataEntry.orderid, nonce);
		r.putString(MonthlyPayDataEntry.tmuserid, mTMUserID);
		r.putString(InternalConst.REQUEST_RESPONSE_BODY, mPkgName);

		toLog(TAG, ">>>--request: " + r.toString());

		return true;
	}

    /**
     * Queue key for a pending order; itemid "A1", count 2 and user "u9" hash the string "A12u9".
     */
    private String getKey(String itemid, int count, String tmuid) {
        String input = String.format("%s%d%s", itemid, count, tmuid);
        return md5(input);
    }

    /**
     * Digits of a non-negative random long followed directly by the current millisecond time; if
     * nextLong returns Long.MIN_VALUE, Math.abs leaves it negative and the nonce starts with '-'.
     */
    private String getNonce() {
    	String s = "";
    	s += String.valueOf(Math.abs(RANDOM.nextLong()));
    	s += String.valueOf(System.currentTimeMillis());
		return s;
    }

	/**
	 * Same parts as getNonce but with a comma between them, in the form <random>,<millis>.
	 */
	private String getNonceEx() {
		String s = "";
		s += String.valueOf(Math.abs(RANDOM.nextLong()));
		s += ",";
		s += String.valueOf(System.currentTimeMillis());
		return s;
	}

    /**
     * Returns the pending order id stored for this item, count and user, or a new one if none is
     * stored; nothing is written here, since pushQueue records it later.
     */
    private String getOrderId(String itemid, int count, String tmuid) {
        String orderid = "";
        String key = getKey(itemid, count, tmuid);
        orderid = inQueue(key, REQUEST_QUEUE);

        // no queue, only set orderid.
        if ("".equals(orderid)) {
            toLog(TAG, "getOrderid: not found in queue.");
            // With an empty itemid the new order id is just a getNonce value.
            orderid = getOrderId("");
        }

        return orderid;
    }

    /**
     * Order id made of a plain nonce followed by the item id.
     */
    private String getOrderId(String itemid) {
    	String nonce = getNonce();
    	return String.format("%s%s", nonce, itemid);
    }

	private String getOrderIdEx(String itemid) {
		String nonce = getNonceEx();
		return String.format("%s%s", nonce, itemid);
	}

    /**
     * Monthly variant of getOrderId; a miss also falls back to the comma-free getOrderId("").
     */
    private String getOrderIdMonthlyPay(String itemid, int count, String tmuid) {
        String orderid = "";
        String key = getKey(itemid, count, tmuid);
        orderid = inQueue(key, REQUEST_QUEUE_MONTHLYPAY);

        // no queue, only set orderid.
        if ("".equals(orderid)) {
            toLog(TAG, "getOrderid: not found in queue.");
            orderid = getOrderId("");
        }

        return orderid;
    }

	/**
	 * Copies only the fields the remote service reads from the prepared bundle and adds the debug
	 * flag; because the monthly key names inherit from DataEntry, this one method serves every
	 * request type.
	 */
	private Bundle getRequestDataPackage(Bundle b) {
		Bundle r = new Bundle();

		r.putString("requestType", b.getString("requestType"));
		r.putString(DataEntry.orderid, b.getString(DataEntry.orderid));
		r.putString(InternalConst.REQUEST_RESPONSE_BODY, b.getString(InternalConst.REQUEST_RESPONSE_BODY));
		r.putBoolean(InternalConst.DEBUG_MODE, mDEBUG);

		/* these data used only inner processing in MMP Service. */
		Parcelable p = b.getParcelable(InternalConst.CALLBACK_ON_FINISHED);
		if (null != p) {
			r.putParcelable(InternalConst.CALLBACK_ON_FINISHED, p);
		}

		return r;
	}

	/**
	 * Reads one entry from a queue file and returns "" when there is no context or no entry; it
	 * serves both directions, key to order id and order id to key.
	 */
	private String inQueue(final String strKey, final String QUEUE) {
        if (null == mContext) {
            return "";
        }

        SharedPreferences data = mContext.getSharedPreferences(QUEUE, Context.MODE_WORLD_WRITEABLE);
        String orderid = data.getString(strKey, "");

        return orderid;
    }

    /**
     * Checks the fields each request type needs and writes 301 into r when the check fails. A
     * null, empty or unlisted requestType leaves ret false. Strings must be non-empty: item id and
     * name may be up to 64 characters, and description and plan id up to 512. Count and price must
     * be above 0, which also rejects missing ints, since getInt returns 0.
     */
    private boolean inputValid(Bundle b, Bundle r) {
        boolean ret = false;

		final String request = b.getString("requestType");
        if (null != request && !"".equals(request)) {
			if (request.equals("TapnowMarketLogin")
					|| request.equals("TapnowMarketSetPaymentMethod")) {
				ret = true;
            } else if (request.equals("pay")) {
				// common process by pay
				final String itemid = b.getString("productId");
				final int count = b.getInt("productCount");
				final String name = b.getString("productName");
				final int price = b.getInt("productPrice");
				final String itemDescription = b.getString("productDescription");

				ret = (validString(itemid, 64) && validInt(count) && validString(name, 64) &&
						validInt(price) && validString(itemDescription, 512));
			} else if (request.equals("monthlypay")) {
				final String itemid = b.getString("productId");
				final String name = b.getString("productName");
				final String itemDescription = b.getString("productDescription");
				final String planid = b.getString("planId");

				ret = (validString(itemid, 64) && validString(name, 64) &&
						validString(itemDescription, 512) && validString(planid, 512));
			} else if (request.equals("getmonthlyplans")) {
				ret =true;
			} else if (request.equals("getmonthlyplansofuser")) {
				ret =true;
			} else if (request.equals("monthlyplanvalidation")) {
				final String itemid = b.getString("productId");
				ret = (validString(itemid, 64));
			} else if (request.equals("cancelplan")) {
				final String INTERNAL_CALLBACK_PENDING_INTENT = "pendingintentonfinished";
				Parcelable pi = b.getParcelable(INTERNAL_CALLBACK_PENDING_INTENT);
				ret = validPendingIntent(pi);
			}
        }

        if (! ret) {
            r.putInt("responseCode", InternalResponseCode.REQUEST_PARAMETER_INVALID);
        }

        return ret;
    }

    /**
     * True when at least one installed service answers the TMMPS_ACTON action; a null context
     * gives false.
     */
    public static boolean isTapnowMarketInstalled(Context c) {
        if (null == c) {
            return false;
        }
        
        Intent intent = new Intent();
        intent.setAction(InternalConst.TMMPS_ACTON);
        
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> resolves = pm.queryIntentServices(intent, 0);

        return resolves.size() > 0;
    }

    /**
     * Passes the listed failure codes through unchanged and turns every other status into 502; for
     * example 201 stays 201, while 501 or 999 becomes 502.
     */
    private int mapInternalResponse(final int status) {
    	int mappedTMMPSStatus = InternalResponseCode.RESPONSE_ILEGAL;

    	switch(status) {
		case InternalResponseCode.ERROR_UNKNOWN:
		case InternalResponseCode.REQUEST_PARAMETER_INVALID:
		case InternalResponseCode.WAIT_SERVER_RESPONSE_TIMEOUT:
		case InternalResponseCode.RESPONSE_ILEGAL:
		case InternalResponseCode.REQUEST_ACCEPTED:
		case InternalResponseCode.REQUEST_ILEGAL:
		case InternalResponseCode.NETWORK_UNAVAILABLE:
		case InternalResponseCode.PAYMENT_SERVER_UNAVAILABLE:
			mappedTMMPSStatus = status;
			break;
		case InternalResponseCode.USER_IS_NOT_LOGIN:
			mappedTMMPSStatus = InternalResponseCode.USER_IS_NOT_LOGIN;
			break;
		default:
			break;
		}

    	return mappedTMMPSStatus;
    }

	/**
	 * Uppercase hex MD5 of the string's bytes in the platform default charset, 32 characters, or
	 * "" if MD5 is unavailable.
	 */
	private String md5(String str) {
		MessageDigest md = null;
		StringBuffer hexString = null;
		byte[] digest = null;

		try {
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			digest = md.digest();
			hexString = new StringBuffer();

			for (int i = 0; i < digest.length; ++i) {
				// Adding 0x100 always yields three hex digits, and dropping the first keeps a
				// leading zero: byte 0x0A becomes "10a", then "0a".
				hexString.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16).substring(1));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}

		return hexString.toString().toUpperCase();
	}

    /**
     * Removes a finished pay order from both maps: the order id first finds its key, then each
     * entry is removed. If the key is missing, inQueue gives "" and removing "" changes nothing.
     */
    private boolean popupQueue(final String strOrderId) {
        if (null == mContext) {
            return false;
        }

        toLog(TAG, "popup orderid: " + strOrderId);
        String strKey = inQueue(strOrderId, ORDERID_QUEUE);
        popupQueue(ORDERID_QUEUE, strOrderId);
        popupQueue(REQUEST_QUEUE, strKey);

        return true;
    }

    /**
     * Has no context check of its own; both callers return early when mContext is null, and commit
     * writes the change at once.
     */
    private boolean popupQueue(final String QUEUE, final String strKey) {
        SharedPreferences data = mContext.getSharedPreferences(QUEUE, Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor edit = data.edit();
        edit.remove(strKey);
        edit.commit();

        return true;
    }

	/**
	 * Same two-step removal as popupQueue, but on the monthly-pay maps.
	 */
	private boolean popupQueueMonthlyPay(final String strOrderId) {
		if (null == mContext) {
			return false;
		}

		toLog(TAG, "popup orderid: " + strOrderId);
		String strKey = inQueue(strOrderId, ORDERID_QUEUE_MONTHLYPAY);
		popupQueue(ORDERID_QUEUE_MONTHLYPAY, strOrderId);
		popupQueue(REQUEST_QUEUE_MONTHLYPAY, strKey);

		return true;
	}

    /**
     * Turns the remote pay reply into a responseCode bundle. A non-zero transport status is mapped
     * directly. Otherwise the body is decrypted with appPublicKey: an empty result gives 603, and
     * a JSON error gives 502. The nonce and order id must match what was sent, or the result is
     * 302. Status 0 or 1 gives 0 and copies order_number, amount and date; 2 gives 1, 3 gives 402,
     * 4 gives 403, and any other value gives 604.
     */
    private Bundle processResponse(Bundle b) {
        Bundle r = new Bundle();

        final int status = b.getInt(InternalConst.INTERNAL_RESPONSE_CODE_FROM_TM);
        int ret = 0;

        // The do/while(false) lets each break jump straight to the final putInt, so every path
        // returns a bundle with a responseCode.
        do {
            if (status != InternalResponseCode.PROCESS_REQUEST_OK) {
                ret = mapInternalResponse(status);

                break;
            } else {
                String orderid = b.getString(DataEntry.orderid);
                String response = b.getString(InternalConst.REQUEST_RESPONSE_BODY);
                toLog(TAG, "encrypted response body from TM: " + response);

                JSONObject data = null;
                JSONObject _response = null;

                String _status = "";

                response = Xcrypt.decrypt(response, appPublicKey);
                if ("".equals(response)) {
                    ret = 603;

                    break;
                } else {
                    toLog(TAG, "response body from TM: " + response);

                    try {
                        data = new JSONObject(response);
                        toLog(TAG, "1. create json object from server");

        				final String response_key = data.getString(ResponseDataEntry.response);
        				_response = new JSONObject(response_key);

                        toLog(TAG, "2. create json object from server");

        				final String _nonce = data.getString(DataEntry.nonce);
        				final String _orderid = _response.getString(DataEntry.orderid);
        				_status = _response.getString(DataEntry.status);

                        final int _tmp_status = Integer.valueOf(_status);

                        toLog(TAG, "3. should be error");
                        toLog(TAG, "4. strStatus: " + _status + " status: " + _tmp_status);

        				// Checked before the status, so a mismatched reply never reaches
        				// popupQueue and the pending entry stays.
        				if (!_nonce.equals(mCurrentNonce) || !orderid.equals(_orderid)) {
        					ret = InternalResponseCode.REQUEST_ILEGAL;
        					toLog(TAG, "nonce is different!!!");

        					break;
        				}

                        // map the payment status from the server to a response code
                        switch (_tmp_status) {
                        case 0:
                        case 1:
                            {

                                final String order_number = _response.getString("order_number");
                                final String amount = _response.getString("amount");
                                final String date = _response.getString("date");
                                ret = InternalResponseCode.PROCESS_REQUEST_OK;

                                r.putString("order_number", order_number);
                                r.putString("date", date);
                                r.putString("amount", amount);

                                // Entries are removed only on success, so after a failed or
                                // unknown result a retry for the same item and count gets the same
                                // order id again.
                                popupQueue(orderid);
                            }
                            break;
                        case 2:
                            toLog(TAG, "payment failed. there are too many cases to deal with... like network timeout and so on.");
                            ret = 1;
                            break;
                        case 3:
                            ret = 402;
                            break;
                        case 4:
                            ret = 403;
                            break;
                        default:
                            toLog(TAG, "got unknow status code");
                            ret = InternalResponseCode.ERROR_UNKNOWN;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        toLog(TAG, "failed to get json object from response data.");
                        ret = InternalResponseCode.RESPONSE_ILEGAL;
                    }
                }
            }

        } while(false);

        r.putInt("responseCode", ret);
        return r;
    }

	/**
	 * Used for login, set-payment-method and cancel: any status of 0 becomes 303 (request
	 * accepted) and the reply body is not read.
	 */
	private Bundle processResponseLite(Bundle b) {
		Bundle r = new Bundle();

		final int status = b.getInt(InternalConst.INTERNAL_RESPONSE_CODE_FROM_TM);
		int ret = 0;

		do {
			if (status != InternalResponseCode.PROCESS_REQUEST_OK) {
				ret = mapInternalResponse(status);

				break;
			} else {
				ret = InternalResponseCode.REQUEST_ACCEPTED;
			}

		} while(false);

		r.putInt("responseCode", ret);
		return r;
	}

	/**
	 * Monthly-pay counterpart of processResponse, checked against mCurrentNonceMonthlyPay, with
	 * more status values: 0 or 1 gives success and returns receiptid under "order_number"; 6
	 * removes the pending order and gives 305; 2 or 7 gives 1; 3 gives 402; 4 gives 403; 5 gives
	 * 304; any other value gives 604.
	 */
	private Bundle processResponseMonthlyPay(Bundle b) {
		Bundle r = new Bundle();

		final int status = b.getInt(InternalConst.INTERNAL_RESPONSE_CODE_FROM_TM);
		int ret = 0;

		do {
			if (status != InternalResponseCode.PROCESS_REQUEST_OK) {
				ret = mapInternalResponse(status);

				break;
			} else {
				String orderid = b.getString(MonthlyPayDataEntry.orderid);
				String response = b.getString(InternalConst.REQUEST_RESPONSE_BODY);
				toLog(TAG, "encrypted response body from TM: " + response);

				JSONObject data = null;
				JSONObject _response = null;

				String _status = "";

				response = Xcrypt.decrypt(response, appPublicKey);
				if ("".equals(response)) {
					ret = 603;

					break;
				} else {
					toLog(TAG, "response body from TM: " + response);

					try {
						data = new JSONObject(response);
						toLog(TAG, "1. create json object from server");

						final String response_key = data.getString(ResponseDataEntry.response);
						_response = new JSONObject(response_key);

						toLog(TAG, "2. create json object from server");

						final String _nonce = data.getString(MonthlyPayDataEntry.nonce);
						final String _orderid = _response.getString(MonthlyPayDataEntry.orderid);
						_status = _response.getString(MonthlyPayDataEntry.status);

						final int _tmp_status = Integer.valueOf(_status);

						toLog(TAG, "3. should be error");
						toLog(TAG, "4. strStatus: " + _status + " status: " + _tmp_status);

						/*
						 *  Nonce or OrderId is different.
						 */
						if (!_nonce.equals(mCurrentNonceMonthlyPay) || !orderid.equals(_orderid)) {
							ret = InternalResponseCode.REQUEST_ILEGAL;
							toLog(TAG, "nonce is different!!!");

							break;
						}

						switch (_tmp_status) {
							case 0:
							case 1:
							{
								final String RECEIPTID = _response.getString("receiptid");
								final String amount = _response.getString("amount");
								final String date = _response.getString("date");
								ret = InternalResponseCode.PROCESS_REQUEST_OK;

								r.putString("order_number", RECEIPTID);
								r.putString("date", date);
								r.putString("amount", amount);

								popupQueueMonthlyPay(orderid);
							}
							break;
							// The only failure status that also removes the pending order, so a
							// later attempt gets a new order id.
							case 6:
							{
								popupQueueMonthlyPay(orderid);
								ret = 305;
							}
							break;
							case 2:
							case 7:
								toLog(TAG, "payment failed. there are too many cases to deal with... like network timeout and so on.");
								ret = 1;
								break;
							case 3:
								ret = 402;
								break;
							case 4:
								ret = 403;
								break;
							case 5:
								ret = 304;
								break;
							default:
								toLog(TAG, "got unknow status code");
								ret = InternalResponseCode.ERROR_UNKNOWN;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						toLog(TAG, "failed to get json object from response data.");
						ret = InternalResponseCode.RESPONSE_ILEGAL;
					}
				}
			}

		} while(false);

		r.putInt("responseCode", ret);
		return r;
	}

	/**
	 * The plan list arrives as a plain JSON array, not decrypted and without a nonce check. Each
	 * element becomes a nested bundle stored under its index as a string ("0", "1", …), with the
	 * server keys renamed, for example origprice to planpriceoriginal. Any JSON error gives 502.
	 */
	private Bundle processResponseMonthlyPayGetPlans(Bundle b) {
		Bundle r = new Bundle();

		final int status = b.getInt(InternalConst.INTERNAL_RESPONSE_CODE_FROM_TM);
		int ret = 0;

		Bundle plan_info_bundle = new Bundle();

		do {
			if (status != InternalResponseCode.PROCESS_REQUEST_OK) {
				ret = mapInternalResponse(status);

				break;
			} else {
				final String response = b.getString(InternalConst.REQUEST_RESPONSE_BODY);
				JSONArray data = null;
				try {
					data = new JSONArray(response);
					for (int i = 0; i < data.length(); i++) {
						Bundle plan = new Bundle();
						JSONObject obj = data.optJSONObject(i);
						plan.putString("planid", obj.getString("planid"));
						plan.putString("planpriceoriginal", obj.getString("origprice"));
						plan.putString("planpricetaxed", obj.getString("taxedprice"));
						plan.putString("plancurrency", obj.getString("currency"));
						plan.putString("plantype", obj.getString("plantype"));
						plan_info_bundle.putParcelable(String.valueOf(i), plan);
					}

					ret = InternalResponseCode.PROCESS_REQUEST_OK;
					r.putParcelable("plan_info_bundle", plan_info_bundle);
				} catch (JSONException e) {
					e.printStackTrace();
					ret = InternalResponseCode.RESPONSE_ILEGAL;
				}
			}

		} while(false);

		r.putInt("responseCode", ret);
		return r;
	}

	/**
	 * Decrypts the validation reply and checks only the nonce against
	 * mCurrentNonceMonthlyPayValidate. Status 0 returns productid, planid and valid_duration; 1
	 * gives 1; any other value gives 604; an empty decryption gives 603.
	 */
	private Bundle processResponseMonthlyPayPlanValidate(Bundle b) {
		Bundle r = new Bundle();

		final int status = b.getInt(InternalConst.INTERNAL_RESPONSE_CODE_FROM_TM);
		int ret = 0;

		do {
			if (status != InternalResponseCode.PROCESS_REQUEST_OK) {
				ret = mapInternalResponse(status);

				break;
			} else {
				String strRequestBody = b.getString(InternalConst.REQUEST_RESPONSE_BODY);
				strRequestBody = Xcrypt.decrypt(strRequestBody, appPublicKey);
				JSONObject data = null;
				JSONObject response = null;
				String _status = "";

				if ("".equals(strRequestBody)) {
					ret = 603;

					break;
				} else {
					try {
						data = new JSONObject(strRequestBody);

						final String response_key = data.getString(ResponseDataEntry.response);
						response = new JSONObject(response_key);
						final String _nonce = data.getString(MonthlyPayDataEntry.nonce);
						if (!_nonce.equals(mCurrentNonceMonthlyPayValidate)) {
							ret = InternalResponseCode.REQUEST_ILEGAL;
							toLog(TAG, "nonce is different!!!");

							break;
						}
						_status = response.getString(MonthlyPayDataEntry.status);
						final int _tmp_status = Integer.valueOf(_status);

						switch (_tmp_status) {
							/*
							 * 有効
							 */
							case 0:
								ret = InternalResponseCode.PROCESS_REQUEST_OK;
								r.putString("productid", response.getString(MonthlyPayDataEntry.itemid));
								r.putString(MonthlyPayDataEntry.planid, response.getString(MonthlyPayDataEntry.planid));
								r.putString(MonthlyPayDataEntry.valid_duration, response.getString(MonthlyPayDataEntry.valid_duration));
								break;
							/*
							 * 無効
							 */
							case 1:
								ret = 1;
								break;
							default:
								toLog(TAG, "got unknow status code");
								ret = InternalResponseCode.ERROR_UNKNOWN;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						toLog(TAG, "failed to get json object from response data.");
						ret = InternalResponseCode.RESPONSE_ILEGAL;
					}
				}
			}

		} while(false);

		r.putInt("responseCode", ret);
		return r;
	}

	/**
	 * Parses the user's plan feed as plain JSON, without decryption or a nonce check. The item
	 * array is read only when the total-results count is above zero, so a count of 0 still returns
	 * 0 with an empty product_plans_bundle. Each item becomes a bundle under its index, and its
	 * charge stamp is converted by unixTimestamp2String.
	 */
	private Bundle processResponseMonthlyPayUserPlan(Bundle b) {
		Bundle r = new Bundle();

		final int status = b.getInt(InternalConst.INTERNAL_RESPONSE_CODE_FROM_TM);
		int ret = 0;

		do {
			if (status != InternalResponseCode.PROCESS_REQUEST_OK) {
				ret = mapInternalResponse(status);

				break;
			} else {
				String strRequestBody = b.getString(InternalConst.REQUEST_RESPONSE_BODY);
				JSONObject root = null;

				if ("".equals(strRequestBody)) {
					ret = 603;

					break;
				} else {
					try {
						Bundle plan_bundle = new Bundle();
						root = new JSONObject(strRequestBody);
						// The count is stored as a string under "$t" inside the
						// "opensearch$totalResults" object of rss.channel, so it is parsed with
						// Integer.valueOf.
						final int totalresult = Integer.valueOf(root.getJSONObject("rss").getJSONObject("channel").getJSONObject("opensearch$totalResults").getString("$t"));
						if (totalresult > 0) {
							JSONArray data = root.getJSONObject("rss").getJSONObject("channel").getJSONArray("item");
							for (int i = 0; i < data.length(); i++) {
								Bundle plan = new Bundle();
								JSONObject obj = data.optJSONObject(i);
								final String id = obj.getString("woopie$id");
								final String name = obj.optJSONObject("title").getString("$t");
								final String chargedate = obj.optJSONObject("pubDate").getString("woopie$stamp");
								final String desc = obj.optJSONObject("description").getString("$t");
								final String planid = obj.optJSONObject("woopie$plan").getString("woopie$id");
								final String plantype = obj.optJSONObject("woopie$plan").getString("woopie$type");
								final boolean planvalid = Boolean.parseBoolean(obj.optJSONObject("woopie$plan").optJSONObject("woopie$validation").getString("status"));
								final String planprice = obj.optJSONObject("woopie$plan").optJSONObject("woopie$price").getString("price");
								final String plancurrency = obj.optJSONObject("woopie$plan").optJSONObject("woopie$price").getString("currency");
								final String errorno = obj.optJSONObject("woopie$plan").optJSONObject("woopie$validation").getString("errno");
								final String errdes = obj.optJSONObject("woopie$plan").optJSONObject("woopie$validation").getString("errdes");
								plan.putString("productid",id);
								plan.putString("productname",name);
								plan.putString("chargedate",unixTimestamp2String(chargedate));
								plan.putString("productdescription",desc);
								plan.putString("planid",planid);
								plan.putString("plantype",plantype);
								plan.putBoolean("planvalidation",planvalid);
								plan.putString("planprice",planprice);
								plan.putString("plancurrency",plancurrency);
								plan.putString("errno",errorno);
								plan.putString("errordescription",errdes);
								plan_bundle.putParcelable(String.valueOf(i), plan);
							}
						}

						ret = InternalResponseCode.PROCESS_REQUEST_OK;

						r.putParcelable("product_plans_bundle", plan_bundle);
					} catch (JSONException e) {
						e.printStackTrace();
						toLog(TAG, "failed to get json object from response data.");
						ret = InternalResponseCode.RESPONSE_ILEGAL;
					}
				}
			}

		} while(false);

		r.putInt("responseCode", ret);
		return r;
	}

    /**
     * Records a pay order in both directions so that getOrderId can find it by key and popupQueue
     * can find the key by order id; it uses the itemid and count that PreprocessData put into r,
     * together with mTMUserID.
     */
    private boolean pushQueue(Bundle b) {
        String orderid = b.getString(DataEntry.orderid);
		String key = getKey(b.getString(DataEntry.itemid), b.getInt(DataEntry.count), mTMUserID);

        pushQueue(REQUEST_QUEUE, key, orderid);
        pushQueue(ORDERID_QUEUE, orderid, key);

        return true;
    }

    /**
     * Has no context check; it is reached only after setCallerInformation has already used
     * mContext.
     */
    private boolean pushQueue(final String QUEUE, final String strKey, final String strOrderId) {
        SharedPreferences data = mContext.getSharedPreferences(QUEUE, Context.MODE_WORLD_WRITEABLE);
        SharedPreferences.Editor edit = data.edit();
        edit.putString(strKey, strOrderId);
        edit.commit();

        return true;
    }

	/**
	 * Same as pushQueue on the monthly maps, with the count of 1 set by PreprocessDataMonthlyPay.
	 */
	private boolean pushQueueMonthlyPay(Bundle b) {
		String orderid = b.getString(MonthlyPayDataEntry.orderid);
		String key = getKey(b.getString(MonthlyPayDataEntry.itemid), b.getInt(MonthlyPayDataEntry.count), mTMUserID);

		pushQueue(REQUEST_QUEUE_MONTHLYPAY, key, orderid);
		pushQueue(ORDERID_QUEUE_MONTHLYPAY, orderid, key);

		return true;
	}

	/**
	 * Shared request pattern: a failed preprocess or a null mService gives 501, a RemoteException
	 * gives 604, and otherwise the reply goes to the matching parser, here processResponseLite.
	 */
	private Bundle requestLogin(Bundle b) {
		Bundle ret = new Bundle();
		Bundle r = new Bundle();

		if (PreprocessDataLite(b, r)) {
			try {
				if (null == mService) {
					ret.putInt("responseCode", 501);

					return ret;
				}

				ret = mService.request(getRequestDataPackage(r));
			} catch (RemoteException e) {
				toLog(TAG, "got remoteException: " + e.toString());
				e.printStackTrace();

				ret.putInt("responseCode", InternalResponseCode.ERROR_UNKNOWN);

				return ret;
			} // end of try/catch

			return processResponseLite(ret);
		} else {
			ret.putInt("responseCode", 501);

			return ret;
		}
	}

	private Bundle requestMonthlyPay(Bundle b) {
		Bundle ret = new Bundle();
		Bundle r = new Bundle();

		if (PreprocessDataMonthlyPay(b, r)) {
			try {
				if (null == mService) {
					ret.putInt("responseCode", 501);

					return ret;
				}

				// store request.
				pushQueueMonthlyPay(r);

				toLog(TAG, "before send request");
				toLog(TAG, "send: " + getRequestDataPackage(r).toString());
				// send request.
				ret = mService.request(getRequestDataPackage(r));

				toLog(TAG, "after send request");
				toLog(TAG, "got: " + ret.toString());
			} catch (RemoteException e) {
				toLog(TAG, "got remoteException: " + e.toString());
				e.printStackTrace();

				ret.putInt("responseCode", InternalResponseCode.ERROR_UNKNOWN);

				return ret;
			} // end of try/catch

			return processResponseMonthlyPay(ret);
		} else {
			ret.putInt("responseCode", 501);

			return ret;
		}
	}

	private Bundle requestMonthlyPayGetPlans(Bundle b) {
		Bundle ret = new Bundle();
		Bundle r = new Bundle();

		if (PreprocessDataMonthlyPayGetPlans(b, r)) {
			try {
				if (null == mService) {
					ret.putInt("responseCode", 501);

					return ret;
				}

				// send request.
				ret = mService.request(getRequestDataPackage(r));
			} catch (RemoteException e) {
				toLog(TAG, "got remoteException: " + e.toString());
				e.printStackTrace();

				ret.putInt("responseCode", InternalResponseCode.ERROR_UNKNOWN);

				return ret;
			} // end of try/catch

			return processResponseMonthlyPayGetPlans(ret);
		} else {
			ret.putInt("responseCode", 501);

			return ret;
		}
	}

	private Bundle requestMonthlyPayGetUserPlans(Bundle b) {
		Bundle ret = new Bundle();
		Bundle r = new Bundle();

		if (PreprocessDataMonthlyPayUserPlan(b, r)) {
			try {
				if (null == mService) {
					ret.putInt("responseCode", 501);

					return ret;
				}

				// send request.
				ret = mService.request(getRequestDataPackage(r));
			} catch (RemoteException e) {
				toLog(TAG, "got remoteException: " + e.toString());
				e.printStackTrace();

				ret.putInt("responseCode", InternalResponseCode.ERROR_UNKNOWN);

				return ret;
			} // end of try/catch

			return processResponseMonthlyPayUserPlan(ret);
		} else {
			ret.putInt("responseCode", 501);

			return ret;
		}
	}

	/**
	 * A successful cancel is reported as 303 through processResponseLite; no plan data is
	 * returned.
	 */
	private Bundle requestMonthlyPayPlanCancel(Bundle b) {
		Bundle ret = new Bundle();
		Bundle r = new Bundle();

		if (PreprocessDataMonthlyPayPlanCancel(b, r)) {
			try {
				if (null == mService) {
					ret.putInt("responseCode", 501);

					return ret;
				}

				// send request.
				ret = mService.request(getRequestDataPackage(r));
			} catch (RemoteException e) {
				toLog(TAG, "got remoteException: " + e.toString());
				e.printStackTrace();

				ret.putInt("responseCode", InternalResponseCode.ERROR_UNKNOWN);

				return ret;
			} // end of try/catch

			return processResponseLite(ret);
		} else {
			ret.putInt("responseCode", 501);

			return ret;
		}
	}

	private Bundle requestMonthlyPayPlanValidate(Bundle b) {
		Bundle ret = new Bundle();
		Bundle r = new Bundle();

		if (PreprocessDataMonthlyPayPlanValidate(b, r)) {
			try {
				if (null == mService) {
					ret.putInt("responseCode", 501);

					return ret;
				}

				// send request.
				ret = mService.request(getRequestDataPackage(r));
			} catch (RemoteException e) {
				toLog(TAG, "got remoteException: " + e.toString());
				e.printStackTrace();

				ret.putInt("responseCode", InternalResponseCode.ERROR_UNKNOWN);

				return ret;
			} // end of try/catch

			return processResponseMonthlyPayPlanValidate(ret);
		} else {
			ret.putInt("responseCode", 501);

			return ret;
		}
	}

	private Bundle requestPay(Bundle b) {
        Bundle ret = new Bundle();
        Bundle r = new Bundle();

        if (PreprocessData(b, r)) {
			try {
				if (null == mService) {
					ret.putInt("responseCode", 501);

					return ret;
				}

				// store request.
				pushQueue(r);

				toLog(TAG, "before send request");
				toLog(TAG, "send: " + getRequestDataPackage(r).toString());
				// send request.
				ret = mService.request(getRequestDataPackage(r));

				toLog(TAG, "after send request");
				toLog(TAG, "got: " + ret.toString());
			} catch (RemoteException e) {
				toLog(TAG, "got remoteException: " + e.toString());
				e.printStackTrace();

				ret.putInt("responseCode", InternalResponseCode.ERROR_UNKNOWN);

				return ret;
			} // end of try/catch

			return processResponse(ret);
        } else {
        	ret.putInt("responseCode", 501);

        	return ret;
        }
    }

	private Bundle requestSetPaymentMethod(Bundle b) {
		Bundle ret = new Bundle();
		Bundle r = new Bundle();

		if (PreprocessDataLite(b, r)) {
			try {
				if (null == mService) {
					ret.putInt("responseCode", 501);

					return ret;
				}

				ret = mService.request(getRequestDataPackage(r));
			} catch (RemoteException e) {
				toLog(TAG, "got remoteException: " + e.toString());
				e.printStackTrace();

				ret.putInt("responseCode", InternalResponseCode.ERROR_UNKNOWN);

				return ret;
			} // end of try/catch

			return processResponseLite(ret);
		} else {
			ret.putInt("responseCode", 501);

			return ret;
		}
	}

    /**
     * Reads the package name and versionCode of the context passed to init. On
     * NameNotFoundException it clears both and returns false, which the request methods report as
     * 501. It is reached only through Request, which refuses to run until init has set mContext.
     */
    private boolean setCallerInformation() {
    	mPkgName = mContext.getPackageName();

    	try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mPkgName, 0);
			mPkgVercode = String.valueOf(pi.versionCode);
    	} catch (PackageManager.NameNotFoundException e) {
    		toLog(TAG, "failed to get PackageName and PackageVersion in TMMPService.");
			e.printStackTrace();
			mPkgName = "";
			mPkgVercode = "";

			return false;
		}

    	return true;
    }

    /**
     * Quotes the number as a string: ("count", 2, ",") gives "count":"2",.
     */
    private String toJsonPair(final String key, final int value, final String sep) {
        final String s = "\"%s\":\"%d\"%s";
        final String pair = String.format(s, key, value, sep);

        return pair;
    }

    /**
     * Inserts the value as is inside quotes; a null value comes out as "null", since String.format
     * prints null that way.
     */
    private String toJsonPair(final String key, final String value, final String sep) {
        final String s = "\"%s\":\"%s\"%s";
        final String pair = String.format(s, key, value, sep);

        return pair;
    }

	/**
	 * Leaves the value unquoted so that a prebuilt JSON object can be nested.
	 */
	private String toJsonPair(final String key, final String value) {
		final String s = "\"%s\":%s";
		final String pair = String.format(s, key, value);

		return pair;
	}

    /**
     * Logs at verbose level whatever the mDEBUG setting.
     */
    private void toLog(final String t, final String s) {
    	Log.v(t, s);
    }

	/**
	 * Treats the text as seconds since the epoch, multiplies by 1000 for Date, and formats it in
	 * the default time zone; "hh" is the 12-hour field, and the pattern has no AM/PM marker.
	 */
	private String unixTimestamp2String(final String utc_epoch) {
		long timestamp = Long.valueOf(utc_epoch).longValue();
		String ret = "";

		Date date = new Date(timestamp*1000L);
		SimpleDateFormat jdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		ret = jdf.format(date);

		return ret;
	}

	/**
	 * Strictly positive only, so 0 and any negative value fail.
	 */
	private boolean validInt(int arg) {
		return (0 < arg);
	}

	private boolean validParam(final Context c) {
		return (null != c);
	}

	private boolean validParam(final String str) {
    	return (null != str && !"".equals(str));
    }

	/**
	 * Accepts only an object whose class is exactly PendingIntent; the instanceof check always
	 * passes for a non-null Parcelable.
	 */
	private boolean validPendingIntent(Parcelable p) {
		if (null == p) {
			return false;
		}
		if (!(p instanceof Parcelable)) {
			return false;
		}
		if (!(p.getClass().equals(PendingIntent.class))) {
			return false;
		}

		return true;
	}

	/**
	 * Rejects null, empty, and text longer than MAX_LEN; with a limit of 64, a 65-character id
	 * fails.
	 */
	private boolean validString(final String str, int MAX_LEN) {
    	return (null != str && !"".equals(str) && str.length() <= MAX_LEN);
	}

    /**
     * Entry point. It rejects calls before init or before the service connects with 501, and
     * rejects bad input with 301. Login goes straight to requestLogin. Every other type first
     * needs a non-zero-status check on GET_USER_ID to pass: a failure gives 401 and an exception
     * gives 604. The user id found this way is stored for the builders and queue keys, and then
     * the type is dispatched.
     */
    @Override
    public Bundle Request(Bundle b) {
        Bundle ret = new Bundle();

        if (false == mInitialized || null == mService) {
        	toLog(TAG, "TMMPservice was not well initialized.");

        	ret.putInt("responseCode", 501);

        	return ret;
        }

        if (!inputValid(b, ret)) {
			return ret;
		}

        // global process with request
		final String request = b.getString("requestType");
		if (request.equals("TapnowMarketLogin")) {
			final Bundle r = requestLogin(b);
			ret = r;

			return ret;
		} else {
			// check user is login
			Bundle r = new Bundle();
			// Internal request that asks the remote service for the current user id.
			r.putString("requestType", InternalConst.GET_USER_ID);
			try {
				Bundle t = mService.request(r);
				if (t.getInt(InternalConst.INTERNAL_RESPONSE_CODE_FROM_TM) != InternalResponseCode.PROCESS_REQUEST_OK) {
					ret.putInt("responseCode", InternalResponseCode.USER_IS_NOT_LOGIN);

					return ret;
				} else {
					// Must be set before dispatch, because every PreprocessX and getKey call reads
					// mTMUserID.
					mTMUserID = t.getString(InternalConst.TM_USER_ID);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret.putInt("responseCode", InternalResponseCode.ERROR_UNKNOWN);

				return ret;
			}
		}

		/*
		 * request with user
		 */
		if (request.equals("pay")) {
			final Bundle r = requestPay(b);
			ret = r;
		} else if (request.equals("TapnowMarketSetPaymentMethod")) {
			final Bundle r = requestSetPaymentMethod(b);
			ret = r;
		} else if (request.equals("monthlypay")) {
			final Bundle r = requestMonthlyPay(b);
			ret = r;
		} else if (request.equals("getmonthlyplans")) {
			final Bundle r = requestMonthlyPayGetPlans(b);
			ret = r;
		} else if (request.equals("getmonthlyplansofuser")) {
			final Bundle r = requestMonthlyPayGetUserPlans(b);
			ret = r;
		} else if (request.equals("monthlyplanvalidation")) {
			final Bundle r = requestMonthlyPayPlanValidate(b);
			ret = r;
		} else if (request.equals("cancelplan")) {
			final Bundle r = requestMonthlyPayPlanCancel(b);
			ret = r;
		} else {
			ret.putInt("responseCode", InternalResponseCode.REQUEST_PARAMETER_INVALID);
		}

        return ret;
    }

    /**
     * Returns 2 when no service answers the action, 0 when the bind starts, and 1 when the
     * arguments are invalid or the bind fails; mDEBUG is set first in every case.
     */
    public int init(Context ctx, String APPKeyId, String APPPublicKey, boolean Debug) {
		mDEBUG = Debug;

        if (false == isTapnowMarketInstalled(ctx)) {
            return 2;
        }

        final int ret = init(ctx, APPKeyId, APPPublicKey) ? 0 : 1;
        return ret;
    }

    /**
     * Requires a non-null context and a non-empty key id and public key. It then makes ctx the
     * base context and starts binding to the remote service with BIND_AUTO_CREATE.
     * ContextWrapper.attachBaseContext throws IllegalStateException if a base context is already
     * set, so init runs successfully only once per instance.
     */
    public boolean init(Context ctx, String APPKeyId, String APPPublicKey) {
        if (false == validParam(ctx) || false == validParam(APPKeyId) || false == validParam(APPPublicKey)) {
            return false;
        }

		attachBaseContext(ctx);
        mContext = ctx;
        appKeyId = APPKeyId;
        appPublicKey = APPPublicKey;

        Intent serviceIntent = new Intent();
        serviceIntent.setAction(InternalConst.TMMPS_ACTON);
        
        // The connection arrives asynchronously through onServiceConnected, so a Request made
        // right after init may still see a null mService and get 501.
        mInitialized = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        return mInitialized;
    }

    /**
     * True only when the remote GET_USER_ID call reports status 0; any exception, including one
     * from a null mService, gives false.
     */
    public boolean isTapnowMarketUserLogin() {
        boolean ret = false;
        Bundle r = new Bundle();
        r.putString("requestType", InternalConst.GET_USER_ID);

        try {
            r = mService.request(r);
			int status = r.getInt(InternalConst.INTERNAL_RESPONSE_CODE_FROM_TM);
			if (status == InternalResponseCode.PROCESS_REQUEST_OK) {
				ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        toLog(TAG, "service connected");
        // Wraps the remote binder; from here on, requests can pass the null check on mService.
        mService = ITMmps.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        toLog(TAG, "service disconnected");
        // Later requests get 501 from their null-service checks until the service connects again.
        mService = null;
    }

    /**
     * Releases the binding made in init; the IllegalArgumentException thrown when nothing is bound
     * is printed and ignored.
     */
    public void unbind() {
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } // end of try/catch
    }

}
