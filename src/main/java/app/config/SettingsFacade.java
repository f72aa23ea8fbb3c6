package app.config;

import android.content.Context;

import com.fenlerel.msdict.distribution.DistributionChannel;

public class SettingsFacade {
    private static SettingsBackend backend;

    public static String getAppName() {
        return getBackend().getAppName();
    }

    public static int getWebCheckoutTimeout() {
        return getBackend().getWebCheckoutTimeout();
    }

    public static String getCommercialScreenType() {
        return getBackend().getCommercialScreenType();
    }

    public static int getLaunchCount(Context context) {
        return getBackend().getLaunchCount(context);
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

    private static SettingsBackend getBackend() {
        if (backend == null) {
            synchronized (SettingsFacade.class) {
                if (backend == null) {
                    backend = new FirebaseConfigSource();
                }
            }
        }
        return backend;
    }

    public static String getUserId(Context context) {
        return getBackend().getUserId(context);
    }

    public static String getUserKey(Context context) {
        return getBackend().getBaseKey() + getUserId(context);
    }

    public static String getBaseKey() {
        return getBackend().getBaseKey();
    }

    public static Class getActivityClass() {
        return getBackend().getActivityClass();
    }

    public static int getAccessLevel(Context context) {
        return getBackend().getAccessLevel(context);
    }

    public static boolean isOnline() {
        return getBackend().isOnline();
    }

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

    public static boolean isSubscribed() {
        if ("subscription".equals(getSubscriptionType())) {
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

    public static String getSubscriptionType() {
        return getBackend().getSubscriptionType();
    }

    public static String getPriceTier() {
        return getBackend().getPriceTier();
    }

    public static boolean isAdsEnabled() {
        return getBackend().isAdsEnabled();
    }

    public static String getProductId() {
        return getBackend().getProductId();
    }

    public static String getOfferApps() {
        return getBackend().getOfferApps();
    }

    public static int getSessionCount() {
        return getBackend().getSessionCount();
    }

    public static boolean isLicensed() {
        return getBackend().isLicensed();
    }

    public static int getBuildType() {
        return getBackend().getBuildType();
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

    public static int getFontSize() {
        return getBackend().getFontSize();
    }

    public static String getPaymentMethod() {
        return getBackend().getPaymentMethod();
    }

    public static int getDaysLeft() {
        return getBackend().getTimeout();
    }

    public static String getSyncToken() {
        return getBackend().getSyncToken();
    }

    public static int getEnabledFlag() {
        return getBackend().getEnabledFlag();
    }

    public static String getServerHost() {
        return getBackend().getServerHost();
    }

    public static int getArticleDownloadFirst() {
        return getBackend().getArticleDownloadFirst();
    }

    public static boolean isPromoEnabled(Context context) {
        return getAccessLevel(context) == 1 && getBackend().isPromoEnabled();
    }

    public static int getArticleGoPremiumFirst() {
        return getBackend().getArticleGoPremiumFirst();
    }

    public static int getHistoryLimit() {
        return getBackend().getHistoryLimit();
    }

    public static int getArticleInterstitialFirst() {
        return getBackend().getArticleInterstitialFirst();
    }

    public static String getCountry() {
        return getBackend().getCountry();
    }

    public static int getArticleLicenseFirst() {
        return getBackend().getArticleLicenseFirst();
    }

    public static String getPremiumCards() {
        return getBackend().getPremiumCards();
    }

    public static String getClientId() {
        return getBackend().getClientId();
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

    public static void registerListener(FetchCallback callback) {
        getBackend().registerListener(callback);
    }

    public static int getArticleRateFirst() {
        return getBackend().getArticleRateFirst();
    }

    public static int getMaxResults() {
        return getBackend().getMaxResults();
    }

    public static int getArticleRemoveAdsFirst() {
        return getBackend().getArticleRemoveAdsFirst();
    }

    public static String getToken() {
        return getBackend().getToken();
    }

    public static int getBatchSize() {
        return getBackend().getBatchSize();
    }

    public static void resetSettings() {
        getBackend().resetSettings();
    }

    public static int getLocaleId() {
        return getBackend().getLocaleId();
    }

    public static boolean isFirstLaunch() {
        return getBackend().isFirstLaunch();
    }

    public static String getCurrency() {
        return getBackend().getCurrency();
    }

    public static boolean isSimulatedPurchase(Context context) {
        return SettingsReader.isSimulatedPurchaseFlag(context);
    }

    public static String getAppKey() {
        return getBackend().getAppKey();
    }

    public static int getSpecialOfferInterval() {
        return getBackend().getSpecialOfferInterval();
    }

    public static String getDeviceId() {
        return getBackend().getDeviceId();
    }

    public static String getMonthlySubscription(Context context) {
        return getBackend().getMonthlySubscription(context);
    }

    public static String getSkin() {
        return getBackend().getSkin();
    }

    public static String getMonthlyIntroSubscription(Context context) {
        return getBackend().getMonthlyIntroSubscription(context);
    }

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

    public static String getAccountName() {
        return getBackend().getAccountName();
    }

    public static String getYearlyPromo(Context context) {
        return getBackend().getYearlyPromo(context);
    }

    public static String getVersionString() {
        return getBackend().getVersionString();
    }

    public static boolean isUserNotSpend() {
        return getBackend().isUserNotSpend();
    }

}
