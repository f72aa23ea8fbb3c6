/*
 * Base activity for purchase and license flows, with hooks that subclasses implement to refresh
 * their own state and UI. startPurchaseFlow picks a payment method: a single method goes straight
 * to purchaseByProvider, and otherwise a chooser fragment is shown. Store purchases go through
 * BillingCheck, and card payment opens a web activity for a result. BillingCheck's purchase and
 * in-app state callbacks update BillingPrefs and then call the hooks. wasStopped records whether
 * the activity was stopped or restored, so that purchases are queried again on the next resume.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.prefs.BillingPrefs;
import com.fenlerel.billing.BillingCheck;
import com.fenlerel.billing.SkuType;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.registration.RedeemDialog;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryInfo;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.dialog.PaymentMethodFragment;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BillingActivity extends ComponentBase implements BillingCheck.PurchaseCallback,
        RedeemDialog.Callback {
    private boolean wasStopped;

    /**
     * When billing is unavailable, the toast tells a missing network apart from other causes. The
     * purchase counts as a first run when DictionaryInfo has no entries (count zero or less). An
     * IllegalStateException is shown to the user as a toast with its message.
     */
    protected void launchPurchase(SkuType skuType) {

        try {
            if (BillingCheck.isBillingAvailable()) {
                int count = DictionaryInfo.getInstance(this).getCount();
                boolean isFirstRun = (count <= 0);
                BillingCheck.startPurchase(this, isFirstRun, this, skuType);
            } else if (!AppUtils.isNetworkConnected(this)) {
                Toast.makeText(this, getString(R.string.b1),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.n),
                        Toast.LENGTH_LONG).show();
            }
        } catch (IllegalStateException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected abstract void onPurchaseReset();

    /**
     * Only RESULT_OK is handled, and other result codes are ignored. A nonzero response code stops
     * processing, but only code 6 shows an error dialog. On success the result must carry
     * PurchaseData with a non-empty transactionId. That id is stored through
     * RegistrationManager.setExtra and reported as a one-time purchase. State and UI are then
     * refreshed here, because onPurchaseReceived does not refresh them for one-time purchases.
     */
    protected void handlePurchaseResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data == null) {
                showError("No response data");
                return;
            }

            final int responseCode = data.getIntExtra("RESPONSE_CODE", -1);

            if (responseCode != 0) {
                if (responseCode == 6) {
                    showError("Billing error.");
                }
                return;
            }

            if (!data.hasExtra("INAPP_PURCHASE_DATA")) {
                showError("No purchase data.");
                return;
            }

            Serializable serializable = data.getSerializableExtra("INAPP_PURCHASE_DATA");

            if (serializable != null && serializable instanceof PayWithCardWebActivity.PurchaseData) {
                PayWithCardWebActivity.PurchaseData pd = (PayWithCardWebActivity.PurchaseData) serializable;
                if (!TextUtils.isEmpty(pd.transactionId)) {
                    RegistrationManager.getInstance().setExtra(pd.transactionId);
                    onPurchaseReceived(null, "one-time");
                    refreshPurchaseState();
                    refreshUi();
                    return;
                } else {
                    showError("No transaction id");
                    return;
                }
            } else {
                showError("Cannot cast serializable");
                return;
            }
        }
    }

    protected abstract void refreshPurchaseState();

    protected abstract void refreshUi();

    /**
     * onLicenseVerified runs only after RegistrationManager reports it is ready and the app is
     * registered; otherwise nothing happens.
     */
    public void verifyLicense() {

        RegistrationManager.start(this, new RegistrationManager.RegistrationCallback() {
            @Override
            public void onReady() {
                RegistrationManager rm = RegistrationManager.getInstance();
                if (rm.isRegistered()) {
                    onLicenseVerified();
                }
            }
        });
    }

    protected abstract void onPremiumChanged();

    /**
     * Called when the license is verified.
     */
    protected abstract void onLicenseVerified();

    public void startCardPayment() {
        Intent i = new Intent(this, PayWithCardWebActivity.class);
        i.putExtra("show_progress_bar", true);
        i.putExtra("show_error_on_warning", false);
        // Request code 4101 is how this card payment result is recognised when it comes back.
        startActivityForResult(i, 4101);
    }

    public void startOneTimePurchase() {
        startPurchaseFlow(SkuType.OneTime);
    }

    /**
     * Does nothing when billing is unavailable. With exactly one method the chooser is skipped;
     * with zero or several methods the chooser is shown with the list as it is.
     */
    public void startPurchaseFlow(SkuType ackedSkuType) {
        if (BillingCheck.isBillingAvailable()) {
            ArrayList<String> paymentMethods = PaymentMethodFragment.loadPaymentMethods();
            if (paymentMethods.size() == 1) {
                purchaseByProvider(paymentMethods.get(0), ackedSkuType);
                return;
            }

            showChooserDialog(paymentMethods);
        }
    }

    /**
     * A null or unrecognised provider does nothing. The two store providers both go through
     * launchPurchase, and "card" opens the web payment instead.
     */
    public void purchaseByProvider(String provider, SkuType ackedSkuType) {
        if (provider == null) {
            return;
        }
        switch (provider) {
            case "google":
                launchPurchase(ackedSkuType);
                break;
            case "card":
                startCardPayment();
                break;
            case "huawei":
                launchPurchase(ackedSkuType);
                break;
            default:
                break;
        }
    }

    protected void queryPurchases() {
        BillingCheck.initBilling(this, this);
    }

    protected abstract boolean shouldQueryPurchases();

    /**
     * The dialog is built inside runOnUiThread, so this method can be called from billing
     * callbacks on other threads.
     */
    protected void showError(String message) {
        final String dialogMessage = getString(R.string.c) + ": " + message;
        dialogMessage.replace(" ", "_").replace(":", "_");
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(BillingActivity.this)
                        .setMessage(dialogMessage)
                        .setPositiveButton(R.string.w, null)
                        .setCancelable(false).show();
            }
        });
    }

    public void showChooserDialog(final ArrayList<String> paymentMethods) {
        // The Handler uses the calling thread's looper, and posting delays the transaction until
        // the current work is done. commitAllowingStateLoss lets the transaction commit even after
        // the activity state has been saved.
        Handler handler = new Handler();
        final BillingActivity activity = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                PaymentMethodFragment fragment = PaymentMethodFragment.newInstance(paymentMethods);
                ft.add(fragment, PaymentMethodFragment.TAG);
                ft.commitAllowingStateLoss();
            }
        });
    }

    public void showRedeemDialog(boolean closeOnExit) {
        RegistrationManager reg = RegistrationManager.getInstance();
        // No dialog is shown when there is no RegistrationManager instance yet or when the app is
        // already registered.
        if (reg == null || reg.isRegistered()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Remove any old dialog
        Fragment prev = getSupportFragmentManager().findFragmentByTag(
                "RedeemDialog");
        // Removes an earlier dialog with the same tag, so that a second one is not stacked on top
        // of it.
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        ft.commit();

        RedeemDialog d = new RedeemDialog();
        Bundle args = new Bundle();
        args.putBoolean("closeOnExit", closeOnExit);
        d.setArguments(args);
        d.show(getSupportFragmentManager(), "RedeemDialog");
    }

    @Override
    public void onRedeemDialogDismissed(RedeemDialog r) {
        // Closes the activity once the user is premium, unless the dialog was opened with
        // closeOnExit set.
        if (RegistrationManager.getInstance().isPremium() && !r.isCloseOnExit()) {
            finish();
        }
    }

    @Override
    public void onPurchaseReceived(String purchaseData, String signature) {
        BillingPrefs.recordTime(this, purchaseData);

        // Subscription signatures also refresh the purchase state and UI, while "one-time" only
        // signals the premium change. Any other signature only records the time.
        switch (signature) {
            case "subscription-triple":
            case "subscription":
                onPremiumChanged();
                refreshPurchaseState();
                refreshUi();
                break;
            case "one-time":
                onPremiumChanged();
                break;
        }
    }

    @Override
    public void onInAppStateChanged(String productId) {
        // "INAPP_NONE" clears a subscription that was stored before, resets the subscriber and
        // lookup service, and looks up the first entry if no index exists. onPremiumChanged runs
        // at the end for every state, including ones this method does not otherwise handle.
        if ("INAPP_NONE".equals(productId)) {
            if (BillingPrefs.isSubscribed(this)) {
                BillingPrefs.setSubscribed(this, false);
                onPurchaseReset();
                LookupManager.getInstance(this).resetService();
                if (!LookupManager.getInstance(this).hasIndex()) {
                    LookupManager.getInstance(this).lookupFirst();
                }
            }
        } else if (BillingCheck.isSubscriptionState(productId)) {
            BillingPrefs.setSubscribed(this, true);
        }
        onPremiumChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingCheck sees each result before the superclass passes it on to fragments.
        BillingCheck.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh creation queries purchases right away if the subclass allows it. A restored
        // instance is marked as stopped so that onResume decides whether to query.
        if (savedInstanceState == null) {
            wasStopped = false;
            if (shouldQueryPurchases()) {
                queryPurchases();
            }
        } else {
            wasStopped = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (wasStopped) {
            // After a stop or restore, purchases are queried again only for subscribers or when
            // billing is not connected. The flag is cleared on every resume, so the first resume
            // after a fresh creation does not query a second time.
            if (BillingPrefs.isSubscribed(this) || !BillingCheck.isConnected()) {
                queryPurchases();
            }
        }

        wasStopped = false;
    }

    @Override
    protected void onStop() {
        wasStopped = true;
        super.onStop();
    }
}
