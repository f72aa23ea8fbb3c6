/*
 * Handles the reply to the second inventory query made after a failed first one. A further failure
 * is dropped, leaving isReady false until the next reconnect. A successful reply is cached and
 * applied without updating price or product details. Retry-connection requests follow the same
 * single-reconnect rule as InventoryListener.
 */
package com.fenlerel.billing;

class RetryListener implements BillingClient.InventoryQueryListener {
    final InventoryListener inventory;

    RetryListener(InventoryListener inventory) {this.inventory = inventory;}

    @Override
    public void onRetryConnection() {
        if (!inventory.setup.reconnect) {
            inventory.setup.billing.reconnectBilling(inventory.setup.activity, true);
        }
    }

    @Override
    public void onInventoryQueried(BillingResult result, Inventory list) {
        if (result.isFailure()) {
            return;
        }
        inventory.setup.billing.cacheInventory(list);
        inventory.setup.billing.onInventoryLoaded(inventory.setup.activity, list);
    }
}
