/*
 * Exposes app settings and entitlement state as static methods that mostly forward to one lazily
 * created SettingsBackend, so callers never hold the backend themselves. The first call of any
 * forwarding method builds a FirebaseConfigSource, and every later call reuses that same instance.
 * A few methods add logic of their own: getUserKey joins two backend values, isSubscribed picks
 * one of two backend flags by in-app type, and isPromoEnabled and isUpgradeAvailable also require
 * access level 1. isSimulatedPurchase skips the backend entirely and asks SettingsReader instead.
 */
package app.config;

import android.content.Context;

import com.fenlerel.msdict.distribution.DistributionChannel;

public class SettingsFacade {
    /**
     * Single backend shared by every method here; it stays null until getBackend first runs and is
     * only ever assigned inside getBackend.
     */
    private static SettingsBackend backend;

    public static String getBulkNotificationType() {
        return getBackend().getBulkNotificationType();
    }

    public static int getWebCheckoutTimeout() {
        return getBackend().getWebCheckoutTimeout();
    }

    public static String getCommercialScreenType() {
        return getBackend().getCommercialScreenType();
    }

    public static int getYearlySaving(Context context) {
        return getBackend().getYearlySaving(context);
    }

    public static boolean isTrialActive() {
        return getBackend().isTrialActive();
    }

    public static boolean isFixedWotdEnabled() {
        return getBackend().isFixedWotdEnabled();
    }

    public static boolean isPremium() {
        return getBackend().isPremium();
    }

    public static String getDictsWithRemoveAds() {
        return getBackend().getDictsWithRemoveAds();
    }

    public static DistributionChannel getDistributionChannel() {
        return getBackend().getDistributionChannel();
    }

    /**
     * Double-checked creation: the unlocked null test lets later calls skip the class lock, and
     * the second test inside the lock stops two threads that both saw null from each building a
     * backend.
     */
    private static SettingsBackend getBackend() {
        if (backend == null) {
            synchronized (SettingsFacade.class) {
                if (backend == null) {
                    backend = new FirebaseConfigSource();
                }
            }
        }
        // Once set, the instance is kept for the life of the class, since nothing in this class
        // clears it.
        return backend;
    }

    public static String getUserId(Context context) {
        return getBackend().getUserId(context);
    }

    /**
     * Concatenates base key and user id in that order, e.g. base "u_" and id "42" give "u_42"; a
     * null part turns into the text "null" through Java string concatenation.
     */
    public static String getUserKey(Context context) {
        return getBackend().getBaseKey() + getUserId(context);
    }

    public static String getBaseKey() {
        return getBackend().getBaseKey();
    }

    public static Class getActivityClass() {
        return getBackend().getActivityClass();
    }

    /**
     * The promo and upgrade checks below treat only the value 1 returned here as eligible.
     */
    public static int getAccessLevel(Context context) {
        return getBackend().getAccessLevel(context);
    }

    public static boolean isOnline() {
        return getBackend().isOnline();
    }

    /**
     * Distinct from isFirstLaunch further down; each reads its own backend method.
     */
    public static boolean isFirstRun() {
        return getBackend().isFirstRun();
    }

    public static boolean isRegistered() {
        boolean registered = getBackend().isRegistered();
        return registered | registered;
    }

    public static boolean isUpgradable() {
        return getBackend().isUpgradable();
    }

    public static boolean isHindiCardEnabled() {
        return getBackend().isHindiCardEnabled();
    }

    /**
     * Subscription state depends on the purchase model: only when getInAppType returns exactly
     * "subscription" is the backend's isSubscribed used; any other type, including null, falls
     * back to isSubscriptionOther.
     */
    public static boolean isSubscribed() {
        if ("subscription".equals(getInAppType())) {
            return getBackend().isSubscribed();
        }
        return getBackend().isSubscriptionOther();
    }

    public static String getInAppOneTime() {
        return getBackend().getInAppOneTime();
    }

    public static String getInAppOneTimePromo() {
        return getBackend().getInAppOneTimePromo();
    }

    public static String getInAppType() {
        return getBackend().getInAppType();
    }

    public static String getInterstitialType() {
        return getBackend().getInterstitialType();
    }

    public static boolean isAdsEnabled() {
        return getBackend().isAdsEnabled();
    }

    public static String getLookupHelpShowDisable() {
        return getBackend().getLookupHelpShowDisable();
    }

    public static String getOfferApps() {
        return getBackend().getOfferApps();
    }

    public static int getAdFreeDaysFc() {
        return getBackend().getAdFreeDaysFc();
    }

    public static boolean isLicensed() {
        return getBackend().isLicensed();
    }

    public static int getAdFreeDaysMedia() {
        return getBackend().getAdFreeDaysMedia();
    }

    public static boolean isOnStartOfferApp() {
        return getBackend().isOnStartOfferApp();
    }

    public static int getAdFreeDaysOffice() {
        return getBackend().getAdFreeDaysOffice();
    }

    public static boolean isOnStartRemoveAdsEnabled() {
        return getBackend().isOnStartRemoveAdsEnabled();
    }

    public static int getAdFreeDaysQpdf() {
        return getBackend().getAdFreeDaysQpdf();
    }

    public static String getPaymentMethod() {
        return getBackend().getPaymentMethod();
    }

    public static int getAdFreeDaysTranslator() {
        return getBackend().getAdFreeDaysTranslator();
    }

    public static String getSyncToken() {
        return getBackend().getSyncToken();
    }

    public static int getEnabledFlag() {
        return getBackend().getEnabledFlag();
    }

    public static String getPersonalPromoBody() {
        return getBackend().getPersonalPromoBody();
    }

    public static int getArticleDownloadFirst() {
        return getBackend().getArticleDownloadFirst();
    }

    /**
     * Both conditions must hold; with an access level other than 1 the && short-circuits and the
     * backend's promo flag is never read.
     */
    public static boolean isPromoEnabled(Context context) {
        return getAccessLevel(context) == 1 && getBackend().isPromoEnabled();
    }

    public static int getArticleGoPremiumFirst() {
        return getBackend().getArticleGoPremiumFirst();
    }

    public static int getPersonalPromoInterval() {
        return getBackend().getPersonalPromoInterval();
    }

    public static int getArticleInterstitialFirst() {
        return getBackend().getArticleInterstitialFirst();
    }

    public static String getPersonalPromoTitle() {
        return getBackend().getPersonalPromoTitle();
    }

    public static int getArticleLicenseFirst() {
        return getBackend().getArticleLicenseFirst();
    }

    public static String getPremiumCards() {
        return getBackend().getPremiumCards();
    }

    public static String getArticleNativeAd() {
        return getBackend().getArticleNativeAd();
    }

    public static boolean isRateDialogEnabled() {
        return getBackend().isRateDialogEnabled();
    }

    public static int getArticleOfferAppFirst() {
        return getBackend().getArticleOfferAppFirst();
    }

    public static int getRateInterval() {
        return getBackend().getRateInterval();
    }

    public static int getArticlePopupInterval() {
        return getBackend().getArticlePopupInterval();
    }

    public static int getRateShowFirst() {
        return getBackend().getRateShowFirst();
    }

    public static String getArticlePopupTypes() {
        return getBackend().getArticlePopupTypes();
    }

    /**
     * Registration goes through getBackend, so calling this first also creates the backend.
     */
    public static void registerListener(FetchCallback callback) {
        getBackend().registerListener(callback);
    }

    public static int getArticleRateFirst() {
        return getBackend().getArticleRateFirst();
    }

    public static int getRewardAdFreeWords() {
        return getBackend().getRewardAdFreeWords();
    }

    public static int getArticleRemoveAdsFirst() {
        return getBackend().getArticleRemoveAdsFirst();
    }

    public static String getRewardAdType() {
        return getBackend().getRewardAdType();
    }

    public static int getBatchSize() {
        return getBackend().getBatchSize();
    }

    /**
     * The reset is applied to the one shared backend that every getter in this class reads from.
     */
    public static void resetSettings() {
        getBackend().resetSettings();
    }

    public static int getLocaleId() {
        return getBackend().getLocaleId();
    }

    public static boolean isFirstLaunch() {
        return getBackend().isFirstLaunch();
    }

    public static String getBannerType() {
        return getBackend().getBannerType();
    }

    /**
     * Reads the SIMULATED_PURCHASE column through SettingsReader rather than the backend, so this
     * call never creates the backend and queries the settings provider again on each call.
     */
    public static boolean isSimulatedPurchase(Context context) {
        return SettingsReader.isSimulatedPurchaseFlag(context);
    }

    public static String getBulkNotificationBigPicture() {
        return getBackend().getBulkNotificationBigPicture();
    }

    public static int getSpecialOfferInterval() {
        return getBackend().getSpecialOfferInterval();
    }

    public static String getBulkNotificationDate() {
        return getBackend().getBulkNotificationDate();
    }

    /**
     * The subscription id getters take a Context and pass it on unchanged, unlike most getters
     * here, which read the backend without one.
     */
    public static String getMonthlySubscription(Context context) {
        return getBackend().getMonthlySubscription(context);
    }

    public static String getSkin() {
        return getBackend().getSkin();
    }

    public static String getMonthlyIntroSubscription(Context context) {
        return getBackend().getMonthlyIntroSubscription(context);
    }

    /**
     * Same gate as isPromoEnabled: access level 1 is required before the backend's upgrade flag is
     * consulted.
     */
    public static boolean isUpgradeAvailable(Context context) {
        return getAccessLevel(context) == 1 && getBackend().isUpgradeAvailable();
    }

    public static String getWeeklySubscription(Context context) {
        return getBackend().getWeeklySubscription(context);
    }

    public static String getBulkNotificationInApp() {
        return getBackend().getBulkNotificationInApp();
    }

    public static String getYearlySubscription(Context context) {
        return getBackend().getYearlySubscription(context);
    }

    public static String getBulkNotificationText() {
        return getBackend().getBulkNotificationText();
    }

    public static String getYearlyPromo(Context context) {
        return getBackend().getYearlyPromo(context);
    }

    public static String getBulkNotificationTitle() {
        return getBackend().getBulkNotificationTitle();
    }

    public static boolean isUserNotSpend() {
        return getBackend().isUserNotSpend();
    }

}
