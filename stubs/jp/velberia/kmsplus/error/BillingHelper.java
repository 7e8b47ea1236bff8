package jp.velberia.kmsplus.error;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the Play in-app billing helper (an IabHelper-style wrapper around the Play Store's
 * billing service), which this build cannot reach. Setup always finishes successfully, the
 * inventory lists the queried products and holds no purchase, and a purchase flow ends unpaid
 * (response 1, cancelled). Only test code may record an owned item through {@link #setOwned}.
 * Every callback is posted to the main looper, as the real helper answers asynchronously.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, UserRegistry inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Thrown when an asynchronous operation is started while another one is still running. */
    public static class BillingException extends AppException {
        public BillingException(int response, String message) {
            super(response, message);
        }
    }

    /** Items owned by this device's account: sku to item type ("inapp" or "subs"). */
    private static final Map<String, String> owned = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;
    private String asyncOperation = "";
    private boolean debugLog;
    private String debugTag = "BillingHelper";

    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the account owns sku (item type "inapp" or "subs") from now on. */
    public static void setOwned(String sku, String itemType) {
        synchronized (owned) {
            owned.put(sku, itemType);
        }
    }

    /** For tests only: the account owns nothing. */
    public static void clearOwned() {
        synchronized (owned) {
            owned.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(final SetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupDone = true;
        logDebug("Billing service connected.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(new BillingResult(0, "Setup successful."));
                }
            }
        });
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    public void queryInventoryAsync(QueryInventoryListener listener) throws BillingException {
        queryInventoryAsync(true, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryListener listener)
            throws BillingException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        final UserRegistry inventory = new UserRegistry();
        synchronized (owned) {
            for (Map.Entry<String, String> item : owned.entrySet()) {
                inventory.addItem(new Purchase(item.getKey(), item.getValue(), 0));
            }
        }
        if (querySkuDetails) {
            List<String> skus = new ArrayList<>(inventory.getItems().keySet());
            if (moreItemSkus != null) {
                skus.addAll(moreItemSkus);
            }
            if (moreSubsSkus != null) {
                skus.addAll(moreSubsSkus);
            }
            String currency = "XXX"; // ISO 4217: no currency, when the locale names no country
            try {
                currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            } catch (IllegalArgumentException e) {
                logDebug("no currency for " + Locale.getDefault());
            }
            for (String sku : skus) {
                inventory.addGroup(new SkuDetails(sku, 0L, currency));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener) throws BillingException {
        launchPurchaseFlow(activity, sku, requestCode, listener, "");
    }

    /**
     * No store can take the payment here: an item the account owns answers 7 (already owned),
     * any other ends as cancelled by the user (1) with no purchase.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final PurchaseListener listener, String extraData) throws BillingException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        final boolean alreadyOwned;
        synchronized (owned) {
            alreadyOwned = owned.containsKey(sku);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                BillingResult result = alreadyOwned
                        ? new BillingResult(7, "Item already owned: " + sku)
                        : new BillingResult(1, "User canceled.");
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
            }
        });
    }

    /** The stand-in starts no store screen, so no activity result is ever its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** A purchase is genuine when the account owns its item. */
    public boolean verifyPurchase(Purchase purchase) {
        if (purchase == null || purchase.getPurchaseState() != 0) {
            return false;
        }
        synchronized (owned) {
            return owned.containsKey(purchase.getSku());
        }
    }

    /** The device's Android ID, or null when it has none. */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The first Google account on the device, or null (needs GET_ACCOUNTS). */
    public static String getEmail(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** A fresh developer payload for one purchase. */
    public static String generatePayload(Context context) {
        return UUID.randomUUID().toString();
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private synchronized void flagStartAsync(String operation) throws BillingException {
        if (asyncInProgress) {
            throw new BillingException(-1008, "Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }
}
