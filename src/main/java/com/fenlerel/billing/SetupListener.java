/*
 * Continues a connection once the client's setup completes. A failed setup or a missing client
 * stops here; otherwise it builds the product list and queries inventory through an
 * InventoryListener. The query runs only when a default dictionary name exists and the client is
 * idle, so otherwise isReady stays false until the next reconnect. Its fields carry the billing
 * object, activity, default name and reconnect flag to the inventory listeners.
 */
package com.fenlerel.billing;

import android.app.Activity;

import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.util.List;

class SetupListener implements BillingClient.SetupFinishedListener {

    final InAppBilling billing;
    final LookupManager lookup;
    final String defaultName;
    final Activity activity;
    final boolean reconnect;

    SetupListener(InAppBilling billing, LookupManager lookup, Activity activity, String defaultName,
                  boolean reconnect) {
        this.billing = billing;
        this.lookup = lookup;
        this.activity = activity;
        this.defaultName = defaultName;
        this.reconnect = reconnect;
    }
    @Override
    public void onSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
            return;
        }
        if (billing.billingClient == null) {
            return;
        }
        List<String> productList = lookup.buildProductList(activity);
        if (defaultName != null && billing.isClientReady()) {
            billing.billingClient.queryInventoryAsync(true, productList, new InventoryListener(this,
                                                                                               productList));
        }
    }
}
