/*
 * Declares the billing operations the app relies on: connecting and registering purchase
 * listeners, launching one-time or subscription purchases chosen by SkuType, forwarding activity
 * results, and reading cached prices, product details and purchase state. InAppBilling in this
 * package implements it, and callers learn purchase outcomes through BillingCheck.PurchaseCallback
 * rather than return values.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface BillingProvider {
    void initialize(Context context);

    void launchOneTimePurchase(Activity activity, boolean finish, BillingCheck.PurchaseCallback callback);

    SkuDetails getProductDetails();

    boolean isInventoryRefreshed();

    void addPurchaseListener(Activity activity, BillingCheck.PurchaseCallback callback);

    String getSkuTitle(String itemId);

    boolean isReady();

    String getPrice();

    String getPriceForSku(String s);

    String getSkuForType(Context context, SkuType type);

    boolean onActivityResult(Context context, int requestCode, int resultCode, Intent data);

    boolean shouldShowPurchase(Context context);

    boolean isPromoAvailable();

    boolean isPurchased(Context context);

    long getPriceMicros(String sku);

    String getSkuDescription(String s);

    String getPriceForType(Context context, SkuType type);

    boolean isConnected();

    void purchase(Activity activity, boolean finish, BillingCheck.PurchaseCallback callback, SkuType type);
}
