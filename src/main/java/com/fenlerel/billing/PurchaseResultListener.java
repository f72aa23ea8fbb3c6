/*
 * Completes a simulated purchase. On success it sets the purchased flag, raises the refreshed flag
 * for any type other than OneTime, and reports the sku with the one-time label for every type. It
 * then finishes the activity if asked, whatever the result.
 */
package com.fenlerel.billing;

class PurchaseResultListener implements BillingClient.PurchaseFinishedListener {
    final PurchaseClickListener click;

    PurchaseResultListener(PurchaseClickListener onClickListener) {this.click = onClickListener;}

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        if (result.isSuccess()) {
            click.billing.purchased = true;
            if (click.sku != SkuType.OneTime) {
                click.billing.setInventoryRefreshed(true);
            }
            if (click.callback != null) {
                click.callback.onPurchaseReceived(purchase.getSku(), "one-time");
            }
        }
        if (click.finishActivity) {
            click.activity.finish();
        }
    }
}
