/*
 * Wraps a TMMPService instance for login, monthly payment, plan validation and plan cancellation
 * requests. init2 creates and initialises the service, and it must run before any request method,
 * because each of those calls Request on that field. Every request builds a Bundle keyed by
 * "requestType", sends it through Request, and returns the int the reply holds under
 * "responseCode". TapnowVerifyActivity treats 0 as success. disconnect unbinds and stops the
 * service only once it exists.
 */
package jp.velberia.kmsplus.tapnow;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.bravotra.tapnowmarket.mobilepayment.TMMPService;

public class TapnowPaymentClient {
	public static String TAG="tqtest";
	private TMMPService service;
	private Context context;

	public TapnowPaymentClient(Context context) {
		this.context=context;
	}

	
	/**
	 * The pending intent handed to the service targets TapnowTransparentActivity, which finishes
	 * as soon as it is created.
	 */
	public int cancelPlan(Activity activity){
		Bundle bundle = new Bundle();
		bundle.putString("requestType", "cancelplan");
		Intent intent=new Intent();
		intent.setClassName(activity.getPackageName(), "jp.velberia.kmsplus.tapnow.TapnowTransparentActivity");

		PendingIntent pendingIntent=PendingIntent.getActivity(activity, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		bundle.putParcelable("pendingintentonfinished", pendingIntent);
		bundle = service.Request(bundle);
		int resultCode = bundle.getInt("responseCode");
		Log.i("tqtest", "responseCode:" + resultCode);
		return resultCode;
	}
	
	public void disconnect() {
		if (service != null && context != null) {
			service.unbind();
			service.stopSelf();
		}
	}	
	public int init2(){
		service = new TMMPService();
		
		int init_return = service.init(
		          context,
		          "YOUR_APP_ID",
		          "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDTR3b1uZkTj4NGKEDNTtZ1p+Auhs85Q9cZrpIc8lnUls8KFQNJBcCaPZ8vCg+5KxYMPlmc3CDOr8pzVCe/cDxocSb4eDss2Wo0zVy7jYpY1scBG4sZ3Aa09xEjhQYBQeqYMMQFEQoXIRQWIh6ZDjxokFyznccihNd0RXn9kHp2eQIDAQAB",
		          false);
		return init_return;
	}
	
	
	
	/**
	 * Unlike cancelPlan, the pending intent here targets TapnowVerifyActivity, which runs plan
	 * validation when it starts.
	 */
	public int login(Activity activity){
		Bundle bundle = new Bundle();
		bundle.putString("requestType", "TapnowMarketLogin");
		Intent intent=new Intent();
		intent.setClassName(activity.getPackageName(), "jp.velberia.kmsplus.tapnow.TapnowVerifyActivity");
		PendingIntent pendingIntent = PendingIntent
				.getActivity(activity.getApplicationContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		bundle.putParcelable("pendingintentonfinished", pendingIntent);
		Log.i(TAG,"begin login process...");
		bundle = service.Request(bundle);
		Log.i(TAG,"end login process...");
		int resultCode = bundle.getInt("responseCode");
		Log.i("tqtest", resultCode+"");
		return resultCode;
	}
	
	/**
	 * The product and plan identifiers are fixed. validatePlan checks the same productId, so the
	 * two must change together.
	 */
	public int monthlyPay(){
		Bundle bundle = new Bundle();
		bundle.putString("requestType", "monthlypay");
		bundle.putString("productId", "jp.velberia.kmsplusoem4.mp.permanentserial");
		bundle.putString("productName","jp.velberia.kmsplusoem4");
		bundle.putString("productDescription","jp.velberia.kmsplusoem4");
		bundle.putString("planId", "26");
		bundle = service.Request(bundle);
		int resultCode = bundle.getInt("responseCode");
		Log.i("tqtest", "responseCode:" + resultCode);
		return resultCode;
	}
	public int validatePlan() {
		Bundle bundle = new Bundle();
		bundle.putString("requestType", "monthlyplanvalidation");
		bundle.putString("productId","jp.velberia.kmsplusoem4.mp.permanentserial");
		bundle = service.Request(bundle);
		int resultCode = bundle.getInt("responseCode");
		Log.i("tqtest", "responseCode:" + resultCode);
		return resultCode;
	}
	
}
