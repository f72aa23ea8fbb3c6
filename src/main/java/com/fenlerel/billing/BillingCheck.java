package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenlerel.msdict.viewer.BillingActivity;

/**
 * Static front of in-app billing. Creates and owns the one InAppBilling of the process.
 */
public class BillingCheck {

    /**
     * Told of a purchase (product id and purchase type) and of the purchase state found when the
     * inventory is loaded ("INAPP_NONE", "INAPP_OTHER" or an "INAPP_ID_..." type).
     */
    public interface PurchaseCallback {
        void onPurchaseReceived(String purchaseData, String signature);

        void onInAppStateChanged(String productId);
    }

    private static InAppBilling billing;

    private static synchronized InAppBilling getBilling() {
        if (billing == null) {
            billing = new InAppBilling();
        }
        return billing;
    }

    public static void startPurchase(Activity activity, boolean finish, PurchaseCallback callback, SkuType skuType) {
        getBilling().purchase(activity, finish, callback, skuType);
    }

    public static void startPurchase(Activity activity, boolean finish, PurchaseCallback callback) {
        getBilling().launchOneTimePurchase(activity, finish, callback);
    }

    /** Connects to the store and reports the purchase state to the callback. */
    public static void initBilling(Activity activity, PurchaseCallback callback) {
        getBilling().addPurchaseListener(activity, callback);
    }

    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return getBilling().onActivityResult(activity, requestCode, resultCode, data);
    }

    public static boolean isConnected() {
        return getBilling().isConnected();
    }

    public static boolean isPurchased(Context context) {
        return getBilling().isPurchased(context);
    }

    public static String getPriceText(Context context, SkuType skuType) {
        return getBilling().getPriceForType(context, skuType);
    }

    /** True once the store is set up and the inventory is loaded. */
    public static boolean isBillingAvailable() {
        return getBilling().isReady();
    }

    public static boolean isMonthPromo() {
        return getBilling().isPromoAvailable();
    }

    public static SkuDetails getProductDetails() {
        return getBilling().getProductDetails();
    }

    /** The hidden purchase button: starts the one-time purchase from a purchase screen. */
    public static void launch(Context context) {
        if (context instanceof BillingActivity) {
            ((BillingActivity) context).startOneTimePurchase();
        }
    }

    /** Releases the store connection before a new one is made. */
    static void resetState(Activity activity) {
        InAppBilling b = getBilling();
        if (b.billingClient != null) {
            b.billingClient.dispose();
            b.billingClient = null;
        }
    }

    /** Every "INAPP_ID_..." purchase type is a subscription; INAPP_OTHER and INAPP_NONE are not. */
    public static boolean isSubscriptionState(String purchaseType) {
        return purchaseType != null && purchaseType.startsWith("INAPP_ID_");
    }
}
