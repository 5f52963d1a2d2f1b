// Stand-in for the in-app billing library's com.anjlab.android.iab.v3.BillingProcessor. There is
// no store here, so it answers unpaid: nothing is purchased, and purchase() reports a billing
// error. Only a test's own call to markPurchasedForTest makes a product bought; then isPurchased
// is true for it, purchase() reports onProductPurchased and consumePurchase() clears it again.
// No licence key, start or setting changes this. Callbacks arrive on the main thread.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {
    /** The store's "billing unavailable" response code. */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> purchasedByTest = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IBillingHandler handler;
    private boolean initialized;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    /** Test-only: marks a product as bought, as a completed purchase on the store would. */
    public static void markPurchasedForTest(String productId) {
        synchronized (purchasedByTest) {
            purchasedByTest.add(productId);
        }
    }

    /** Test-only: forgets every product a test marked bought. */
    public static void clearPurchasesForTest() {
        synchronized (purchasedByTest) {
            purchasedByTest.clear();
        }
    }

    public void initialize() {
        initialized = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onBillingInitialized();
                }
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isPurchased(String productId) {
        synchronized (purchasedByTest) {
            return purchasedByTest.contains(productId);
        }
    }

    /** There is no store to ask; the owned products are the ones already known. */
    public boolean loadOwnedPurchasesFromGoogle() {
        return initialized;
    }

    public boolean purchase(Activity activity, final String productId) {
        if (!initialized) {
            return false;
        }
        final boolean bought = isPurchased(productId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler == null) {
                    return;
                }
                if (bought) {
                    handler.onProductPurchased(productId, new TransactionDetails(productId));
                } else {
                    handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                }
            }
        });
        return true;
    }

    public boolean consumePurchase(String productId) {
        synchronized (purchasedByTest) {
            return purchasedByTest.remove(productId);
        }
    }

    /** No purchase flow is ever started, so no activity result belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        initialized = false;
        handler = null;
    }
}
