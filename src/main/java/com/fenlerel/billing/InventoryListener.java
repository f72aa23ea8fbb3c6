/*
 * Handles the reply to a connection's first inventory query, which SetupListener starts. A failed
 * reply on an idle, set-up client triggers one more query through RetryListener. Otherwise, a
 * returned inventory fills the details cache, the default sku's price and product details, and
 * then the purchase state. A retry-connection request reconnects only when this connection was not
 * itself a reconnect.
 */
package com.fenlerel.billing;

import java.util.List;

class InventoryListener implements BillingClient.InventoryQueryListener {

    final SetupListener setup;
    /**
     * Kept so that the retry query asks for the same products.
     */
    final List list;

    InventoryListener(SetupListener setup, List list) {
        this.setup = setup;
        this.list = list;
    }

    @Override
    public void onRetryConnection() {
        if (!setup.reconnect) {
            setup.billing.reconnectBilling(setup.activity, true);
        }
    }

    @Override
    public void onInventoryQueried(BillingResult result, Inventory inventory) {

        if (setup.billing.billingClient == null) {
            return;
        }

        if (result.isFailure() && !setup.billing.billingClient.isBusy()
            && setup.billing.billingClient.setupFinished) {
            setup.billing.billingClient.queryInventoryAsync(false, list, new RetryListener(this));
            return;
        }

        if (inventory != null) {
            setup.billing.cacheInventory(inventory);
            SkuDetails details = inventory.getSkuDetails(setup.defaultName);
            if (details != null) {
                setup.billing.price = details.getPrice();
                setup.billing.productDetails = details;
            }
            setup.billing.onInventoryLoaded(setup.activity, inventory);
        }
    }
}
