/*
 * Implements BillingProvider on top of a BillingClient, keeping purchase flags, a per-sku details
 * cache and a listener list in memory. addPurchaseListener starts reconnectBilling, which builds a
 * fresh client and hands a SetupListener to its setup. That listener queries inventory, and
 * InventoryListener or RetryListener feed the reply back through cacheInventory and
 * onInventoryLoaded, which set the purchased and refreshed flags and notify each registered
 * callback. purchase either shows a simulated-purchase dialog or resolves a sku from the SkuType
 * and launches the one-time or subscription flow, whose result listeners update the same flags.
 * The price getters read only the cache, so they return null or -1 until an inventory has loaded.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenlerel.msdict.helpers.PromoMessages;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import app.config.SettingsFacade;
import app.config.SettingsReader;
import app.prefs.PromoPrefs;
import app.ui.Connectivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InAppBilling implements BillingProvider {

    /**
     * Replaced on each reconnectBilling; the setup and inventory listeners read it through this
     * field, so they always act on the newest client.
     */
    BillingClient billingClient;
    /**
     * Set true by a non-empty inventory or a successful purchase result, and set false only by an
     * inventory with no purchases.
     */
    boolean purchased = false;
    /**
     * Details of the default dictionary sku, set together with price by InventoryListener when the
     * first inventory query returns them; RetryListener does not set them.
     */
    SkuDetails productDetails;
    /**
     * Backs isInventoryRefreshed; raised by a subscription-type inventory or a successful
     * non-one-time purchase, and cleared only by an inventory without purchases.
     */
    private boolean refreshedFlag = false;
    String price = null;
    /**
     * Cleared at each reconnect and set once an inventory reply is applied, so isReady stays false
     * in between.
     */
    private boolean inventoryLoaded = false;
    /**
     * Sku id to details, rebuilt whole by cacheInventory; empty until the first inventory arrives.
     */
    private HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Created on the first addPurchaseListener call, so it is null before that and
     * onInventoryLoaded then notifies nobody.
     */
    private ArrayList<BillingCheck.PurchaseCallback> listeners;

    /**
     * When the stored referrer contains cliq, the last dot-separated segment of the sku is
     * replaced with cliq, e.g. a.b.monthly becomes a.b.cliq; a null referrer, or one without cliq,
     * returns base unchanged. When the referrer matches, base must contain a dot, because
     * lastIndexOf gives -1 and substring(0, -1) throws.
     */
    private static String applyReferrerSuffix(Activity activity, String base) {
        SharedPreferences prefs = MSDictApp.billingPrefs(activity);
        String referrer = prefs.getString("referrer", null);
        if (referrer != null && referrer.contains("cliq")) {
            String x = base.substring(0, base.lastIndexOf('.'));
            x += ".cliq";
            return x;
        }
        return base;
    }

    /**
     * Uses a new map so skus missing from the new inventory drop out; skus without details are
     * skipped, and a null inventory keeps the old cache.
     */
    final void cacheInventory(Inventory inventory) {
        if (inventory != null) {
            skuDetailsMap = new HashMap<>();
            for (String s : inventory.skuMap.keySet()) {
                SkuDetails details = inventory.getSkuDetails(s);
                if (details != null) {
                    skuDetailsMap.put(s, details);
                }
            }
        }
    }

    /**
     * Turns the owned purchases into a type label by comparing each purchase's sku with the
     * purchase the inventory holds under each LookupManager and PromoMessages name, in the fixed
     * order below. Each loop pass overwrites type, so the last purchase in the list decides the
     * result: for purchases [the getPackName sku, an unknown sku] the result is INAPP_OTHER, and
     * an empty list gives INAPP_NONE.
     */
    private String resolvePurchaseType(Context context, Inventory inventory, List<Purchase> purchaseList) {
        LookupManager lookupManager = LookupManager.getInstance(context);
        Purchase purchase1 = inventory.getPurchase(lookupManager.getPackName());
        Purchase purchase2 = inventory.getPurchase(lookupManager.getPromoName());
        Purchase purchase3 = inventory.getPurchase(lookupManager.getCampaignName());
        Purchase purchase4 = inventory.getPurchase(lookupManager.getAltName());
        Purchase purchase5 = inventory.getPurchase(lookupManager.getBonusName());
        Purchase purchase6 = inventory.getPurchase(lookupManager.getLegacyName());
        Purchase purchase7 = inventory.getPurchase(lookupManager.getLinkName());
        Purchase purchase8 = inventory.getPurchase(lookupManager.getSuggestName());
        Purchase purchase9 = inventory.getPurchase(lookupManager.getExtraName());
        Purchase purchase10 = inventory.getPurchase(lookupManager.getExtraBonusName());
        Purchase purchase11 = inventory.getPurchase(PromoMessages.buildDefaultLink(context));
        Purchase purchase12 = inventory.getPurchase(PromoMessages.buildPromoLink(context));
        Purchase purchase13 = inventory.getPurchase(lookupManager.getNormalName());
        Purchase purchase14 = inventory.getPurchase(lookupManager.getOtherName());
        Purchase purchase15 = inventory.getPurchase(lookupManager.getCacheName());
        Purchase purchase16 = inventory.getPurchase(lookupManager.getDirectoryName());
        Purchase purchase17 = inventory.getPurchase(lookupManager.getUpgradeName());
        String type = "INAPP_NONE";
        // A name the inventory holds no purchase for yields null and its branch is skipped; if
        // several names resolve to the same sku, the earliest branch wins.
        for (final Purchase purchase : purchaseList) {
            if (purchase1 != null && purchase.getSku().equals(purchase1.getSku())) {
                type = "INAPP_ID_MONTHLY";
            }
            else if (purchase2 != null && purchase.getSku().equals(purchase2.getSku())) {
                type = "INAPP_ID_QUARTERLY";
            }
            else if (purchase3 != null && purchase.getSku().equals(purchase3.getSku())) {
                type = "INAPP_ID_YEARLY";
            }
            else if (purchase4 != null && purchase.getSku().equals(purchase4.getSku())) {
                type = "INAPP_ID_MONTHLY_YEARLY";
            }
            else if (purchase5 != null && purchase.getSku().equals(purchase5.getSku())) {
                type = "INAPP_ID_MONTHLY_YEARLY_20";
            }
            else if (purchase6 != null && purchase.getSku().equals(purchase6.getSku())) {
                type = "INAPP_ID_MONTHLY_PROMO";
            }
            else if (purchase7 != null && purchase.getSku().equals(purchase7.getSku())) {
                type = "INAPP_ID_QUARTERLY_PROMO";
            }
            else if (purchase8 != null && purchase.getSku().equals(purchase8.getSku())) {
                type = "INAPP_ID_YEARLY_PROMO";
            }
            else if (purchase9 != null && purchase.getSku().equals(purchase9.getSku())) {
                type = "INAPP_ID_MONTHLY_YEARLY_PROMO";
            }
            else if (purchase10 != null && purchase.getSku().equals(purchase10.getSku())) {
                type = "INAPP_ID_MONTHLY_YEARLY_20_PROMO";
            }
            else if (purchase11 != null && purchase.getSku().equals(purchase11.getSku())) {
                type = "INAPP_ID_PERSONAL_PROMO";
            }
            else if (purchase12 != null && purchase.getSku().equals(purchase12.getSku())) {
                type = "INAPP_ID_BULK_PROMO";
            }
            else if (purchase13 != null && purchase.getSku().equals(purchase13.getSku())) {
                type = "INAPP_ID_NORMAL";
            }
            else if (purchase14 != null && purchase.getSku().equals(purchase14.getSku())) {
                type = "INAPP_ID_MONTH_PROMO";
            }
            else if (purchase15 != null && purchase.getSku().equals(purchase15.getSku())) {
                type = "INAPP_ID_YEARLY_10_PROMO";
            }
            else if (purchase16 != null && purchase.getSku().equals(purchase16.getSku())) {
                type = "INAPP_ID_MONTLY_INTRO_PRICE";
            }
            else if (purchase17 != null && purchase.getSku().equals(purchase17.getSku())) {
                type = "INAPP_ID_WEEKLY";
            }
            else {
                type = "INAPP_OTHER";
            }
        }
        return type;
    }

    /**
     * A non-empty purchase list marks purchased and resolves its type, and raises the refreshed
     * flag only when BillingCheck.isSubscriptionState accepts that type, otherwise leaving it
     * unchanged. An empty list clears both flags. A null inventory changes neither flag and
     * reports INAPP_NONE.
     */
    final void onInventoryLoaded(Context context, Inventory inventory) {
        String purchaseType = "INAPP_NONE";
        if (inventory != null) {
            List<Purchase> purchaseList = inventory.getAllPurchases();
            if (!purchaseList.isEmpty()) {
                purchased = true;
                purchaseType = resolvePurchaseType(context, inventory, purchaseList);
                if (BillingCheck.isSubscriptionState(purchaseType)) {
                    setInventoryRefreshed(true);
                }
            }
            else {
                purchased = false;
                setInventoryRefreshed(false);
            }
        }

        // Set before the callbacks run, so a listener that calls isReady sees true as long as the
        // client is set up and idle.
        inventoryLoaded = true;

        // Every non-null listener receives the same type; null entries are skipped.
        if (listeners != null) {
            for (BillingCheck.PurchaseCallback l : listeners) {
                if (l != null) {
                    l.onInAppStateChanged(purchaseType);
                }
            }
        }
    }

    /**
     * Requires a client whose setup has finished and that is not busy; SetupListener and isReady
     * both depend on this check.
     */
    final boolean isClientReady() {
        return billingClient != null && billingClient.setupFinished && !billingClient.isBusy();
    }

    /**
     * Launches the one-time flow under request code 10001, the same code PurchaseClickListener
     * clears and replays, and onActivityResult passes results for it to the client. On success the
     * purchased flag is set and the callback gets the sku with the one-time label. The activity is
     * finished whenever finishActivity is set, whether or not the purchase succeeded.
     */
    private void purchaseOneTimeInternal(final Activity activity, String sku,
                                         final boolean finishActivity, final BillingCheck.PurchaseCallback callback) {
        billingClient.launchPurchaseFlow(activity, sku, 10001,
                                         new BillingClient.PurchaseFinishedListener() {
                                             @Override
                                             public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                                                 if (result.isSuccess()) {
                                                     purchased = true;
                                                     if (callback != null) {
                                                         callback.onPurchaseReceived(purchase.getSku(), "one-time");
                                                     }
                                                 }
                                                 if (finishActivity) {
                                                     activity.finish();
                                                 }
                                             }
                                         });
    }

    /**
     * Runs only when the client reports subscription support; otherwise nothing happens, the
     * callback is never called and the activity is not finished. On success both the purchased and
     * refreshed flags are set, and the callback gets the caller's type label.
     */
    private void purchaseSubscriptionInternal(final Activity activity, String sku, final boolean finishActivity,
                                              final BillingCheck.PurchaseCallback callback, final String type) {
        if (billingClient.subscriptionsSupported()) {
            billingClient.launchSubscriptionFlow(activity, sku, 10001,
                                                 new BillingClient.PurchaseFinishedListener() {
                                                     @Override
                                                     public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                                                         if (result.isSuccess()) {
                                                             purchased = true;
                                                             setInventoryRefreshed(true);
                                                             if (callback != null) {
                                                                 callback.onPurchaseReceived(purchase.getSku(), type);
                                                             }
                                                         }
                                                         else if (result.getResponse() == 6777006 && callback instanceof MainActivity
                                                                  && !PromoPrefs.isShownOnce(activity)
                                                                  && SettingsFacade.getAccessLevel(activity) == Connectivity.five.getValue()) {
                                                             MainActivity mainActivity = (MainActivity)callback;
                                                         }
                                                         // Runs after success and failure alike, so a
                                                         // cancelled subscription still closes the activity
                                                         // when asked to.
                                                         if (finishActivity) {
                                                             activity.finish();
                                                         }
                                                     }
                                                 });
        }
    }

    /**
     * Resolves the sku first, then chooses the flow and the label the callback will receive:
     * OneTime goes to the one-time flow, the Monthly, Quarterly and Yearly subscriptions report
     * subscription-triple, and the other subscriptions report subscription.
     */
    private void startPurchaseFlow(final Activity activity, final boolean finishActivity,
                                   final BillingCheck.PurchaseCallback callback, SkuType skuType) {
        final String sku = getSkuForType(activity, skuType);
        final boolean billingAreaVisible = SettingsReader.isUseConfigApp(activity);
        // With the config-app setting on, the resolved sku is shown in a long toast before the
        // flow starts.
        if (billingAreaVisible) {
            Toast.makeText(activity, sku, Toast.LENGTH_LONG).show();
        }
        switch (skuType) {
            case OneTime:
                purchaseOneTimeInternal(activity, sku, finishActivity, callback);
                break;
            case SubscriptionMonthly:
                purchaseSubscriptionInternal(activity, applyReferrerSuffix(activity, sku), finishActivity,
                                             callback, "subscription-triple");
                break;
            case SubscriptionQuarterly:
                purchaseSubscriptionInternal(activity, applyReferrerSuffix(activity, sku), finishActivity,
                                             callback, "subscription-triple");
                break;
            case SubscriptionYearly:
                purchaseSubscriptionInternal(activity, applyReferrerSuffix(activity, sku), finishActivity,
                                             callback, "subscription-triple");
                break;
            case SubscriptionYearly20:
                purchaseSubscriptionInternal(activity, applyReferrerSuffix(activity, sku), finishActivity,
                                             callback, "subscription");
                break;
            // The only subscription case that skips the referrer suffix and keeps the configured
            // sku unchanged.
            case SubscriptionYearly20Promo:
                purchaseSubscriptionInternal(activity, sku, finishActivity,
                                             callback, "subscription");
                break;
            case SubscriptionMonthChargedYearly:
                purchaseSubscriptionInternal(activity, applyReferrerSuffix(activity, sku), finishActivity,
                                             callback, "subscription");
                break;
            case SubscriptionYearly10Promo:
                purchaseSubscriptionInternal(activity, applyReferrerSuffix(activity, sku), finishActivity,
                                             callback, "subscription");
                break;
            case SubscriptionMonthPromo:
                purchaseSubscriptionInternal(activity, applyReferrerSuffix(activity, sku), finishActivity,
                                             callback, "subscription");
                break;
            case SubscriptionWeekly:
                purchaseSubscriptionInternal(activity, applyReferrerSuffix(activity, sku), finishActivity,
                                             callback, "subscription");
                break;
            // Types without a case here, such as SubscriptionMonthIntro, start no flow and never
            // call back.
            default:
                break;
        }
    }

    /**
     * Only writer of refreshedFlag; called from the inventory path and from both purchase result
     * listeners.
     */
    final void setInventoryRefreshed(boolean refreshed) {
        refreshedFlag = refreshed;
    }

    /**
     * First connection: passes reconnecting as false, so a later retry request can still trigger
     * one reconnect.
     */
    private void connectBilling(Activity activity) {
        reconnectBilling(activity, false);
    }

    /**
     * Resets BillingCheck state and marks the inventory as unloaded, so isReady stays false until
     * the new reply arrives. It then replaces the client and begins setup with a SetupListener
     * that carries the default dictionary name. The reconnecting flag travels in that listener,
     * and the inventory listeners call back here only when it is false, so a connection made by a
     * retry never starts another.
     */
    final void reconnectBilling(final Activity activity, final boolean reconnecting) {
        BillingCheck.resetState(activity);

        inventoryLoaded = false;

        final LookupManager lookupManager = LookupManager.getInstance(activity);

        final String langName = lookupManager.getLangName();
        final String defaultName = lookupManager.getDefaultDictName(activity);
        // The client is built from the language name; earlier listeners still point at this object
        // and see the new client through the field.
        billingClient = new BillingClient(activity, langName);
        billingClient.enableLogging(true);
        final SetupListener setup = new SetupListener(this, lookupManager, activity, defaultName, reconnecting);
        billingClient.startSetup(setup);
    }

    private void showSimulatedPurchaseDialog(final Activity activity, final boolean finishActivity,
                                             final BillingCheck.PurchaseCallback callback, final SkuType skuType) {
        // Shown when simulated purchases are on: BUY hands over to PurchaseClickListener, and
        // Cancel only dismisses.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage("THIS SIMULATES A PURCHASE.\n IT WILL NOT MAKE A REAL PURCHASE!");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "BUY",
                         new PurchaseClickListener(this, skuType, callback, finishActivity, activity));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The connection starts on the first addPurchaseListener call instead.
     */
    @Override
    public void initialize(Context context) {
        // ignore it
    }

    @Override
    public void launchOneTimePurchase(Activity activity, boolean finishActivity, BillingCheck.PurchaseCallback callback) {
        purchase(activity, finishActivity, callback, SkuType.OneTime);
    }

    @Override
    public SkuDetails getProductDetails() {
        return productDetails;
    }

    @Override
    public boolean isInventoryRefreshed() {
        return refreshedFlag;
    }

    /**
     * With no client yet, or with one that is idle and has inventory loaded, earlier listeners are
     * dropped, this callback becomes the only one, and a fresh connection is made so it hears the
     * new load. While a connection is still setting up or loading, the callback is appended and is
     * notified when that load finishes.
     */
    @Override
    public void addPurchaseListener(Activity activity, BillingCheck.PurchaseCallback callback) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!isConnected() || isReady()) {
            listeners.clear();
            listeners.add(callback);
            connectBilling(activity);
        }
        else {
            listeners.add(callback);
        }
    }

    /**
     * Always null; titles are not read from the cache.
     */
    @Override
    public String getSkuTitle(String itemId) {
        return null;
    }

    /**
     * True only after the latest connection's inventory has been applied and the client is set up
     * and idle.
     */
    @Override
    public boolean isReady() {
        return isClientReady() && inventoryLoaded;
    }

    @Override
    public String getPrice() {
        return price;
    }

    /**
     * Null until an inventory containing this sku has been cached.
     */
    @Override
    public String getPriceForSku(String sku) {
        if (skuDetailsMap.containsKey(sku)) {
            return skuDetailsMap.get(sku).getPrice();
        }
        return null;
    }

    /**
     * Each supported type prefers the id from SettingsFacade and falls back to a LookupManager
     * name when that id is null or empty. OneTime uses the promo id while
     * Notificator.isOfferActive returns true. Any other type throws IllegalArgumentException.
     */
    @Override
    public String getSkuForType(Context context, SkuType skuType) {
        final LookupManager lookupManager = LookupManager.getInstance(context);
        String id = null;
        switch (skuType) {
            case OneTime:
                boolean hasCountry = Notificator.isOfferActive(context);
                id = hasCountry ? SettingsFacade.getInAppOneTimePromo() : SettingsFacade.getInAppOneTime();
                if (TextUtils.isEmpty(id)) {
                    id = lookupManager.getDefaultDictName(context);
                }
                break;
            case SubscriptionYearly20Promo:
                id = SettingsFacade.getYearlySubscription(context);
                if (TextUtils.isEmpty(id)) {
                    id = lookupManager.getExtraBonusName();
                }
                break;
            case SubscriptionYearly10Promo:
                id = SettingsFacade.getYearlyPromo(context);
                if (TextUtils.isEmpty(id)) {
                    id = lookupManager.getCacheName();
                }
                break;
            case SubscriptionMonthPromo:
                id = SettingsFacade.getMonthlySubscription(context);
                if (TextUtils.isEmpty(id)) {
                    id = lookupManager.getOtherName();
                }
                break;
            case SubscriptionMonthIntro:
                id = SettingsFacade.getMonthlyIntroSubscription(context);
                if (TextUtils.isEmpty(id)) {
                    id = lookupManager.getDirectoryName();
                }
                break;
            case SubscriptionWeekly:
                id = SettingsFacade.getWeeklySubscription(context);
                if (TextUtils.isEmpty(id)) {
                    id = lookupManager.getUpgradeName();
                }
                break;
            default: throw new IllegalArgumentException("Purcahse type not supported: " + skuType);
        }
        return id;
    }

    /**
     * The client reports whether it handled the request code; without a client nothing is handled
     * and false is returned.
     */
    @Override
    public boolean onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (billingClient != null) {
            return billingClient.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Hidden when billing is unavailable or the lookup has no index. Otherwise it is shown for a
     * Wordnet build that is not yet purchased, even a paid one, and else only when the build is
     * not paid.
     */
    @Override
    public boolean shouldShowPurchase(Context context) {
        if (!BillingCheck.isBillingAvailable()) {
            return false;
        }

        final LookupManager lookupManager = LookupManager.getInstance(context);
        if (!lookupManager.hasIndex()) {
            return false;
        }

        boolean paid = MSDictApp.isPaidVersion(context);
        if (MSDictApp.isWordnet(context) && !MSDictApp.isPurchased(context)) {
            return true;
        }
        return !paid;
    }

    @Override
    public boolean isPromoAvailable() {
        return false;
    }

    /**
     * Ignores context and returns the in-memory flag, which starts false for each instance until
     * an inventory or a purchase sets it.
     */
    @Override
    public boolean isPurchased(Context context) {
        return purchased;
    }

    /**
     * Returns -1 when the sku is not cached, so callers can tell it apart from a real amount.
     */
    @Override
    public long getPriceMicros(String sku) {
        if (skuDetailsMap.containsKey(sku)) {
            return skuDetailsMap.get(sku).getPriceAmountMicros();
        }
        return -1;
    }

    /**
     * Returns the cached currency code for the sku, or null when the sku is not cached.
     */
    @Override
    public String getSkuDescription(String sku) {
        if (skuDetailsMap.containsKey(sku)) {
            return skuDetailsMap.get(sku).getPriceCurrencyCode();
        }
        return null;
    }

    /**
     * Can throw through getSkuForType for unsupported types, and returns null when the resolved
     * sku is not cached.
     */
    @Override
    public String getPriceForType(Context context, SkuType skuType) {
        return getPriceForSku(getSkuForType(context, skuType));
    }

    /**
     * True as soon as any client exists, even before its setup finishes; addPurchaseListener uses
     * this to tell a pending connection from no connection.
     */
    @Override
    public boolean isConnected() {
        return billingClient != null;
    }

    /**
     * The simulated setting chooses between the confirmation dialog, which replays a result
     * through the activity, and a real store flow.
     */
    @Override
    public void purchase(Activity activity, boolean finishActivity, BillingCheck.PurchaseCallback callback, SkuType skuType) {
        final boolean simulated = SettingsFacade.isSimulatedPurchase(activity);
        if (simulated) {
            showSimulatedPurchaseDialog(activity, finishActivity, callback, skuType);
        }
        else {
            startPurchaseFlow(activity, finishActivity, callback, skuType);
        }
    }
}
