/*
 * Sends analytics events through AppsFlyerLib, each one only when the edition 310 check holds.
 * setSku stores the product id in a static field that reportPurchase later looks up in the SKU
 * details map from AppContext, so setSku must be called first; if there is no match, nothing is
 * sent. The other methods send a named event, carrying the serial code where one is passed.
 */
package jp.velberia.kmsplus;

import android.content.Context;

import com.drarivik.duba.ibattery.dependence.AppContext;

import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.error.SkuDetails;

public class PurchaseTracker {

	public static String serialCodeStartEvent = "verification_serial_code_start";
	public static String serialCodeFinishEvent = "verification_serial_code_finish";
	public static String serialCodeGoShopEvent = "verification_serial_code_go_shop";
	public static String purchaseStartEvent = "verification_purchase_start";
	public static String launchEventPrefix = "launch_";

	/**
	 * Shared by every caller in the process; the most recent setSku value wins.
	 */
	private static String sku;

	public static void reportPurchase(Context context){
		if (AppConfig.isEdition310()){
			HashMap<String, SkuDetails> skuDetailsMap = AppContext.getInstance().getSkuDetailsMap();
			// A missing map, or no details for the stored sku, skips the event without any error.
			if(null != skuDetailsMap){
				SkuDetails skuDetails = skuDetailsMap.get(sku);
				if (null != skuDetails) {
					Map<String, Object> eventValues = new HashMap<String, Object>();
					// The price is in micros, so 1200000000 becomes 1200.0 revenue, narrowed to
					// float.
					eventValues.put("af_revenue", (float) (skuDetails.getPriceMicros() / 1000000.0));
					eventValues.put("af_content_type", "inner_purchase");
					eventValues.put("af_content_id", skuDetails.getSkuId());
					eventValues.put("af_currency", skuDetails.getCurrencyCode());
					// Passes the application context, while the other reports pass the context
					// they were given.
					com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), "af_purchase", eventValues);
				}
			}
		}
	}

	public static void reportSerialCodeFinish(Context context, String serial_code_value){
		if (AppConfig.isEdition310()){
			Map<String, Object> eventValues = new HashMap<String, Object>();
			eventValues.put("serial_code", serial_code_value);
			com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, serialCodeFinishEvent, eventValues);
		}
	}

	public static void setSku(String sku_value){
		sku = sku_value;
	}

	public static void reportPurchaseStart(Context context){
		if (AppConfig.isEdition310()){
			Map<String, Object> eventValues = new HashMap<String, Object>();
			com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, purchaseStartEvent, eventValues);
		}
	}


	public static void reportLaunch(Context context, String click_manner){
		if (AppConfig.isEdition310()){
			// Example: a click_manner of "icon" yields the event name "launch_icon".
			String launchEvent = launchEventPrefix + click_manner;
			Map<String, Object> eventValues = new HashMap<String, Object>();
			com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, launchEvent, eventValues);
		}
	}

	public static void reportSerialCodeGoShop(Context context){
		if (AppConfig.isEdition310()){
			Map<String, Object> eventValues = new HashMap<String, Object>();
			com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, serialCodeGoShopEvent, eventValues);
		}
	}

	public static void reportSerialCodeStart(Context context, String serial_code_valuse){
		if (AppConfig.isEdition310()){
			Map<String, Object> eventValues = new HashMap<String, Object>();
			eventValues.put("serial_code", serial_code_valuse);
			com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, serialCodeStartEvent, eventValues);
		}
	}
}
