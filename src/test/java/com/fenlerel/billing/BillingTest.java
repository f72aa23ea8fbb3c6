/*
 * Tests BillingCheck against a BillingClient whose owned products are set with setOwnedForTest,
 * using a Robolectric activity. connect starts billing and runs the main looper, so the callback
 * already holds the state when it returns. The owned products are shared across tests, so the
 * restore test resets them and reconnects in finally, leaving the unpaid state for other tests.
 */
package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenlerel.msdict.viewer.MSDictApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    static class Callback implements BillingCheck.PurchaseCallback {
        String state;
        String purchase;

        @Override
        public void onPurchaseReceived(String purchaseData, String signature) {
            purchase = purchaseData;
        }

        @Override
        public void onInAppStateChanged(String productId) {
            state = productId;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Callback connect() {
        Callback callback = new Callback();
        BillingCheck.initBilling(activity, callback);
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    @Test
    public void newInstallIsUnpaid() {
        // With no arguments, the store reports no owned products.
        BillingClient.setOwnedForTest();
        Callback callback = connect();
        assertEquals("INAPP_NONE", callback.state);
        assertFalse(BillingCheck.isPurchased(activity));
        assertFalse(MSDictApp.isPaidVersion(activity));
    }

    @Test
    public void restoreFindsWhatTheStoreReports() {
        BillingClient.setOwnedForTest("some.product");
        try {
            Callback callback = connect();
            // An unlisted product id is reported as INAPP_OTHER but still counts as a purchase.
            assertEquals("INAPP_OTHER", callback.state);
            assertTrue(BillingCheck.isPurchased(activity));
            assertTrue(MSDictApp.isPaidVersion(activity));
        } finally {
            BillingClient.setOwnedForTest();
            connect();
        }
        // After the reset and reconnect, the purchase is no longer seen.
        assertFalse(BillingCheck.isPurchased(activity));
    }
}
