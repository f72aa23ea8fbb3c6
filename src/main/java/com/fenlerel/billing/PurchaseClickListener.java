/*
 * BUY handler of the simulated-purchase dialog. It drops any pending request 10001 on the client,
 * installs a PurchaseResultListener, and passes a successful result built here to the activity's
 * onActivityResult, so the purchase completes through the normal result path without a store
 * transaction. The click throws unless the activity is a BillingActivity and a client exists.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenlerel.msdict.viewer.BillingActivity;

class PurchaseClickListener implements DialogInterface.OnClickListener {

    final SkuType sku;
    final BillingCheck.PurchaseCallback callback;
    final boolean finishActivity;
    final Activity activity;
    final InAppBilling billing;

    PurchaseClickListener(final InAppBilling billing, final SkuType sku,
                          BillingCheck.PurchaseCallback callback, boolean finishActivity, Activity activity) {
        this.billing = billing;
        this.sku = sku;
        this.callback = callback;
        this.finishActivity = finishActivity;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        billing.billingClient.clearRequest(10001);
        billing.billingClient.setPurchaseFinishedListener(new PurchaseResultListener(this));

        // Response code 0 with non-empty purchase data and signature extras, delivered with
        // RESULT_OK.
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", Integer.valueOf(0));
        data.putExtra("INAPP_PURCHASE_DATA", "not null");
        data.putExtra("INAPP_DATA_SIGNATURE", "not null");
        ((BillingActivity)activity).onActivityResult(10001, Activity.RESULT_OK, data);
    }
}
