/*
 * Application subclass that, on startup, reads the numeric edition from a string resource,
 * installs a crash handler, warms a scan-result cache on a background thread, and, only for
 * edition 310, sets up in-app billing and attribution tracking. Premium status flows from
 * checkPremium, which asynchronously queries inventory for the monthly and yearly subscriptions,
 * through mGotInventoryListener into updatePremiumInfo, which sets mIsPremium and mUpdatedPremium.
 * Once past the edition check, checkPremium's error handlers and each return path of
 * updatePremiumInfo send the premium action broadcast, so receivers can then read isPremium and
 * updatedPremium.
 */
package com.drarivik.duba.ibattery.dependence;

import androidx.multidex.MultiDex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.anti.ScanResultCache;
import jp.velberia.kmsplus.debug.CrashHandler;
import jp.velberia.kmsplus.error.BillingHelper;
import jp.velberia.kmsplus.error.BillingResult;
import jp.velberia.kmsplus.error.Purchase;
import jp.velberia.kmsplus.error.SkuDetails;
import jp.velberia.kmsplus.error.UserRegistry;

public class AppContext extends Application {

    public BillingHelper iabHelper;
    public static final String PREMIUM_MONTHLY = "premium.monthly";
    public static final String PREMIUM_YEARLY = "premium.yearly";
    /**
     * Public key of the app on Google Play
     */
    public static final String BASE64_ENCODE_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * True once billing setup has finished, whether or not it succeeded; a setup failure is only
     * logged.
     */
    private boolean mIsBillingReady = false;
    private boolean mIsPremium = false;
    /**
     * Set when a premium check has completed by any path, so a reader can tell an unchecked false
     * in mIsPremium from a checked one.
     */
    private boolean mUpdatedPremium = false;
    /**
     * SKU details keyed by product id, replaced on each successful inventory query; null until the
     * first one.
     */
    private HashMap<String, SkuDetails> hashMap;

    private static final String senderId = "YOUR_GCM_SENDER_ID";
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static final String TAG = "AppContext";

    private static AppContext appContext;

    /**
     * Android creates the application instance and this constructor records it, so after startup
     * getInstance returns that instance instead of building a new one.
     */
    public AppContext()
    {
	    appContext = this;
    }

    public static AppContext getInstance()
    {
    	if(appContext == null)
    	{
    		appContext = new AppContext();
    	}
    	
    	return appContext;
    }
    
    @Override
    protected void attachBaseContext(Context base) {
	super.attachBaseContext(base);
	// MultiDex.install runs here, before onCreate loads app classes, so classes in secondary dex
	// files can be found.
	MultiDex.install(this);
    }
        
    @Override
    public void onCreate() {
		super.onCreate();
		
		// The version string resource must parse as an integer, otherwise NumberFormatException
		// aborts startup; every edition check in this class depends on this value.
		AppConfig.setEdition(Integer.parseInt(getResources().getString(R.string.version)));
	
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		new Thread(new Runnable() {
			
		    @Override
		    public void run() {
			// Runs the cache's first access off the main thread so its work does not delay
			// onCreate.
			ScanResultCache.getInstance(AppContext.this.getApplicationContext());
		    }
		}).start();
		
		// Both calls return at once unless the edition is 310.
		initBilling();
		initAppsFlyer();
    }

    @Override
	public void onTerminate() {
		super.onTerminate();
		// Disposing and nulling the helper makes later updatePremiumInfo calls take their
		// null-helper branch.
		releaseBilling();
	}

    public boolean isBillingReady(){
	return mIsBillingReady;
    }
    
    public boolean isPremium(){
	return mIsPremium;
    }
    
    public void setPremium(boolean premium){
    	 mIsPremium = premium;
    }
    
    public boolean updatedPremium(){
    	return mUpdatedPremium;
    }

    private void initBilling() {
		if (!AppConfig.isEdition310()) {
			return;
		}
		// Setup is asynchronous; the listener below runs when it completes.
		iabHelper = new BillingHelper(this, BASE64_ENCODE_PUBLIC_KEY);
		iabHelper.enableDebugLogging(true, "AppContext");
		iabHelper.startSetup(new BillingHelper.SetupFinishedListener() {
		    @Override
		    public void onIabSetupFinished(BillingResult result) {
				Log.i(TAG, "IAB Setup finished.");
				// The check broadcast and the ready flag are set on success and failure alike, so
				// they signal only that setup finished.
				sendBroadcast(new Intent(
					"com.ixvatra.security.main.action.check"));
				mIsBillingReady = true;
		
				if (!result.isSuccess()) {
				    Log.e(TAG, "Problem setting up in-app billing: "
					    + result);
				}
		    }
		});
    }

    private void releaseBilling(){
    	if (!AppConfig.isEdition310()) {
            return;
        }
	if (iabHelper != null) {
	    iabHelper.dispose();
	    iabHelper = null;
	}
    }
    
    public HashMap<String, SkuDetails> getSkuDetailsMap(){
    	return hashMap;
    }
    
    public void updatePremiumInfo(BillingResult result, UserRegistry inventory){
    	if (!AppConfig.isEdition310()) {
            return;
        }
    	Log.i(TAG, "Query inventory finished.");
    	  	
    	// With no helper, whether released or never created, the check still completes: premium
    	// state is left unchanged and the premium broadcast is sent.
    	if(iabHelper == null) {
    		mUpdatedPremium = true;
    		sendBroadcast(new Intent(
    				"com.ixvatra.security.main.action.premium"));
			return;
    	}

        if (result.isFailure()) {
            Log.i(TAG, "Failed to query inventory: " + result);
            mUpdatedPremium = true;
            sendBroadcast(new Intent(
    				"com.ixvatra.security.main.action.premium"));
			return;
        }

    	// A SKU counts only when both its details and a purchase in state 0 exist. Example:
    	// monthly details with a state-0 purchase and no yearly details give monthly true and
    	// yearly false, so mIsPremium becomes true.
    	boolean monthly = false, yearly = false;
    	hashMap = (HashMap<String, SkuDetails>) inventory
    		.getGroups();
    	SkuDetails skuDetails = hashMap
    		.get(PREMIUM_MONTHLY);
    	if (skuDetails != null) {
    	    Purchase purchase = inventory.getItems().get(
    		    PREMIUM_MONTHLY);
    	    if (null != purchase
    		    && purchase.getPurchaseState() == 0) {
    		monthly = true;
    	    }
    	}
    	skuDetails = hashMap
    		.get(PREMIUM_YEARLY);
    	if (skuDetails != null) {
    	    Purchase purchase = inventory.getItems().get(
    		    PREMIUM_YEARLY);
    	    if (null != purchase
    		    && purchase.getPurchaseState() == 0) {
    		yearly = true;
    	    }
    	}
    	// mIsPremium is overwritten on every successful query, so it turns false when neither SKU
    	// qualifies; the preferences below are only written when it is true and are never cleared
    	// here.
    	mIsPremium = monthly || yearly;

    	if(mIsPremium){
    		AppPreferences settings = AppPreferences
    	    		.getInstance(this.getBaseContext());
    			    settings.setNosnPremium(true);
    			    settings.setSerialExpire(false);
    	}
    	mUpdatedPremium = true;
    	sendBroadcast(new Intent(
				"com.ixvatra.security.main.action.premium"));
    }
    
    public void checkPremium(){
    	if (!AppConfig.isEdition310()) {
            return;
        }
    	// Both product ids are queried together so one listener call covers them.
    	ArrayList<String> skuList = new ArrayList<String>();
    	skuList.add(PREMIUM_MONTHLY);
    	skuList.add(PREMIUM_YEARLY);
    	try {
    		// The result arrives later through mGotInventoryListener; only failures to start the
    		// query are handled here, by marking the check done and sending the premium broadcast.
    		iabHelper.queryInventoryAsync(true, null, skuList,
    		    mGotInventoryListener);
    	} catch (BillingHelper.BillingException e) {
    		e.printStackTrace();
    		mUpdatedPremium = true;
    		sendBroadcast(new Intent(
    				"com.ixvatra.security.main.action.premium"));
    	} catch (IllegalStateException e) {
    		e.printStackTrace();
    		mUpdatedPremium = true;
    		sendBroadcast(new Intent(
    				"com.ixvatra.security.main.action.premium"));
    	}
    }
    
    private void initAppsFlyer()
    {
	if (!AppConfig.isEdition310()) {
	    return;
	}

	// All four callbacks are empty, so attribution data and failures are ignored.
	AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

	    @Override
	    public void onAppOpenAttribution(Map<String, String> conversionData) {
	    }

	    @Override
	    public void onAttributionFailure(String errorMessage) {
	    }

	    @Override
	    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
	    }

	    @Override
	    public void onInstallConversionFailure(String errorMessage) {
	    }
	};

	// The GCM project number and dev key are set before startTracking, which begins tracking for
	// this application.
	AppsFlyerLib.getInstance().setGCMProjectNumber(senderId);
	AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, getApplicationContext());
	AppsFlyerLib.getInstance().startTracking(this);
    }
    
    /**
     * Field initializers run before the constructor body, so this listener exists before onCreate
     * or checkPremium can use it; it forwards each query result to updatePremiumInfo.
     */
    private BillingHelper.QueryInventoryListener mGotInventoryListener = new BillingHelper.QueryInventoryListener() {
	    	@Override
	    	public void onQueryInventoryFinished(BillingResult result, UserRegistry inventory) {
	    	    updatePremiumInfo(result, inventory);
	    	}
    	};
}
