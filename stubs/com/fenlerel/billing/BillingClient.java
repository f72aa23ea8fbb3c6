package com.fenlerel.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's client of the store's billing service, which is not here. Setup
 * completes; the store knows no products and reports no purchases; every purchase flow fails and
 * every activity result is rejected, simulated-purchase extras included. Only a test's own call to
 * setOwnedForTest can make the store report a purchase.
 */
public class BillingClient {
    private static final List<String> ownedForTest = new ArrayList<>();

    boolean setupFinished;
    private boolean disposed;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingClient(Activity activity, String publicKey) {
    }

    /** For tests only: the product ids the store reports as owned from now on. */
    static void setOwnedForTest(String... skus) {
        synchronized (ownedForTest) {
            ownedForTest.clear();
            for (String sku : skus) {
                ownedForTest.add(sku);
            }
        }
    }

    public void enableLogging(boolean enable) {
    }

    public boolean isBusy() {
        return false;
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupFinished = true;
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final InventoryQueryListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (ownedForTest) {
            for (String sku : ownedForTest) {
                inventory.purchaseMap.put(sku, new Purchase(sku));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onInventoryQueried(new BillingResult(BillingResult.OK, "Inventory refreshed."), inventory);
                }
            }
        });
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        fail(listener);
    }

    public void launchSubscriptionFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        fail(listener);
    }

    private void fail(final PurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE,
                        "The store is not available."), null);
            }
        });
    }

    /** No request is ever pending here, so no result is taken as a purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void clearRequest(int requestCode) {
    }

    public void setPurchaseFinishedListener(PurchaseFinishedListener listener) {
    }

    public void dispose() {
        disposed = true;
        setupFinished = false;
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface InventoryQueryListener {
        void onInventoryQueried(BillingResult result, Inventory inventory);

        void onRetryConnection();
    }
}
