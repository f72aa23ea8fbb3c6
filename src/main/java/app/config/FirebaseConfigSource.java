/*
 * Answers every SettingsBackend query for this channel without keeping any state of its own. Most
 * methods forward to a static getter in RemoteConfigValues, which reads the Firebase Remote Config
 * singleton, so results are the bundled defaults until registerListener has run a fetch and that
 * fetch has been activated. Several methods return fixed constants instead. The methods that take
 * a Context first ask SettingsReader.isUseConfigApp and, when it is true, take the value from
 * SettingsReader rather than from remote config.
 */
package app.config;

import android.content.Context;

import com.fenlerel.msdict.distribution.DistributionChannel;
import com.fenlerel.msdict.viewer.SpeechSearchActivity;

/**
 * Google Play implementation of {@link SettingsBackend}, backed by Firebase Remote Config.
 */
public final class FirebaseConfigSource implements SettingsBackend {
    @Override
    public boolean isOnStartOfferApp() {
        return RemoteConfigValues.isOnStartOfferApp();
    }

    /**
     * Fixed at true for this channel; no remote key is consulted.
     */
    @Override
    public boolean isRegistered() {
        return true;
    }

    @Override
    public boolean isFixedWotdEnabled() {
        return RemoteConfigValues.isFixedWotdEnabled();
    }

    @Override
    public DistributionChannel getDistributionChannel() {
        return DistributionChannel.gplay;
    }

    @Override
    public Class getActivityClass() {
        return SpeechSearchActivity.class;
    }

    /**
     * Constant true, while isFirstLaunch below is constant false; neither reads any stored state.
     */
    @Override
    public boolean isFirstRun() {
        return true;
    }

    /**
     * Constant false; no remote key backs it.
     */
    @Override
    public boolean isUpgradable() {
        return false;
    }

    /**
     * Backed by the enabled_translator_card remote flag, not by any stored trial state.
     */
    @Override
    public boolean isTrialActive() {
        return RemoteConfigValues.isTranslatorCardEnabled();
    }

    /**
     * Backed by the on_start_buy_screen_enabled remote flag; no license check happens here.
     */
    @Override
    public boolean isLicensed() {
        return RemoteConfigValues.isOnStartBuyScreenEnabled();
    }

    @Override
    public boolean isUserNotSpend() {
        return RemoteConfigValues.isUserNotSpend();
    }

    @Override
    public boolean isHindiCardEnabled() {
        return RemoteConfigValues.isHindiCardEnabled();
    }

    /**
     * Constant true; no connectivity check is made.
     */
    @Override
    public boolean isOnline() {
        return true;
    }

    /**
     * Backed by the limit_words_use remote flag.
     */
    @Override
    public boolean isAdsEnabled() {
        return RemoteConfigValues.isLimitWordsUse();
    }

    /**
     * Constant false for this channel.
     */
    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public boolean isFirstLaunch() {
        return false;
    }

    @Override
    public boolean isOnStartRemoveAdsEnabled() {
        return RemoteConfigValues.isOnStartRemoveAdsEnabled();
    }

    @Override
    public int getAdFreeDaysFc() {
        return RemoteConfigValues.getAdFreeDaysFc();
    }

    @Override
    public int getRewardAdFreeWords() {
        return RemoteConfigValues.getRewardAdFreeWords();
    }

    @Override
    public int getAdFreeDaysMedia() {
        return RemoteConfigValues.getAdFreeDaysMedia();
    }

    /**
     * Chooses its source on each call: when SettingsReader.isUseConfigApp(context) is true the
     * value comes from SettingsReader.getSubscriptionOption, otherwise from the
     * subscription_option remote integer, so two calls can differ if that switch changes between
     * them.
     */
    @Override
    public int getAccessLevel(Context context) {
        if (SettingsReader.isUseConfigApp(context)) {
            return SettingsReader.getSubscriptionOption(context);
        }
        return RemoteConfigValues.getSubscriptionOption();
    }

    @Override
    public boolean isRateDialogEnabled() {
        return RemoteConfigValues.isRateDialogEnabled();
    }

    @Override
    public String getLookupHelpShowDisable() {
        return RemoteConfigValues.getLookupHelpShowDisable();
    }

    @Override
    public int getAdFreeDaysOffice() {
        return RemoteConfigValues.getAdFreeDaysOffice();
    }

    @Override
    public int getRateInterval() {
        return RemoteConfigValues.getRateInterval();
    }

    @Override
    public String getPremiumCards() {
        return RemoteConfigValues.getPremiumCards();
    }

    @Override
    public String getBulkNotificationType() {
        return RemoteConfigValues.getBulkNotificationType();
    }

    @Override
    public String getPersonalPromoTitle() {
        return RemoteConfigValues.getPersonalPromoTitle();
    }

    @Override
    public int getAdFreeDaysQpdf() {
        return RemoteConfigValues.getAdFreeDaysQpdf();
    }

    @Override
    public int getWebCheckoutTimeout() {
        return RemoteConfigValues.getWebCheckoutTimeout();
    }

    @Override
    public int getArticleRemoveAdsFirst() {
        return RemoteConfigValues.getArticleRemoveAdsFirst();
    }

    @Override
    public String getRewardAdType() {
        return RemoteConfigValues.getRewardAdType();
    }

    @Override
    public int getArticlePopupInterval() {
        return RemoteConfigValues.getArticlePopupInterval();
    }

    @Override
    public int getAdFreeDaysTranslator() {
        return RemoteConfigValues.getAdFreeDaysTranslator();
    }

    @Override
    public String getDictsWithRemoveAds() {
        return RemoteConfigValues.getDictsWithRemoveAds();
    }

    @Override
    public String getPersonalPromoBody() {
        return RemoteConfigValues.getPersonalPromoBody();
    }

    /**
     * Same two-source rule as getAccessLevel: SettingsReader's yearly promo when isUseConfigApp is
     * true, else the subscription_yearly_promo remote string.
     */
    @Override
    public String getYearlyPromo(Context context) {
        if (SettingsReader.isUseConfigApp(context)) {
            return SettingsReader.getYearlyPromoSubscription(context);
        }
        return RemoteConfigValues.getYearlyPromo();
    }

    @Override
    public String getBulkNotificationInApp() {
        return RemoteConfigValues.getBulkNotificationInApp();
    }

    @Override
    public String getBulkNotificationBigPicture() {
        return RemoteConfigValues.getBulkNotificationBigPicture();
    }

    @Override
    public int getArticleLicenseFirst() {
        return RemoteConfigValues.getArticleLicenseFirst();
    }

    @Override
    public String getOfferApps() {
        return RemoteConfigValues.getOfferApps();
    }

    /**
     * Returns the persona_notification_discount remote string.
     */
    @Override
    public String getSyncToken() {
        return RemoteConfigValues.getPersonaNotificationDiscount();
    }

    /**
     * Returns the free_words_after_change_day remote integer.
     */
    @Override
    public int getBatchSize() {
        return RemoteConfigValues.getFreeWordsAfterChangeDay();
    }

    /**
     * Fixed store details-page URL prefix ending in an empty id parameter; it does not come from
     * remote config, so resetSettings never changes it.
     */
    @Override
    public String getBaseKey() {
        return "https://play.google.com/store/apps/details?id=";
    }

    /**
     * Returns the article_change_day remote integer.
     */
    @Override
    public int getEnabledFlag() {
        return RemoteConfigValues.getArticleChangeDay();
    }

    /**
     * The subscription identifier getters follow the two-source rule: SettingsReader when
     * isUseConfigApp(context) is true, otherwise the matching subscription_* remote string.
     */
    @Override
    public String getWeeklySubscription(Context context) {
        if (SettingsReader.isUseConfigApp(context)) {
            return SettingsReader.getWeeklySubscription(context);
        }
        return RemoteConfigValues.getWeeklySubscription();
    }

    @Override
    public String getMonthlySubscription(Context context) {
        if (SettingsReader.isUseConfigApp(context)) {
            return SettingsReader.getMonthlySubscription(context);
        }
        return RemoteConfigValues.getMonthlySubscription();
    }

    @Override
    public String getYearlySubscription(Context context) {
        if (SettingsReader.isUseConfigApp(context)) {
            return SettingsReader.getYearlySubscription(context);
        }
        return RemoteConfigValues.getYearlySubscription();
    }

    @Override
    public int getArticleOfferAppFirst() {
        return RemoteConfigValues.getArticleOfferAppFirst();
    }

    @Override
    public String getBulkNotificationTitle() {
        return RemoteConfigValues.getBulkNotificationTitle();
    }

    @Override
    public String getBulkNotificationText() {
        return RemoteConfigValues.getBulkNotificationText();
    }

    /**
     * Constant true; no remote key backs it.
     */
    @Override
    public boolean isUpgradeAvailable() {
        return true;
    }

    @Override
    public String getInAppType() {
        return RemoteConfigValues.getInAppType();
    }

    @Override
    public String getPaymentMethod() {
        return RemoteConfigValues.getPaymentMethod();
    }

    /**
     * Starts an asynchronous fetch-and-activate; the callback, which may be null, is notified
     * later. Getters called before then return defaults or earlier activated values.
     */
    @Override
    public void registerListener(FetchCallback callback) {
        RemoteConfigValues.fetchRemoteConfig(callback);
    }

    @Override
    public String getArticleNativeAd() {
        return RemoteConfigValues.getArticleNativeAd();
    }

    @Override
    public String getBannerType() {
        return RemoteConfigValues.getBannerType();
    }

    /**
     * Re-applies the bundled defaults; already activated remote values still take precedence over
     * them.
     */
    @Override
    public void resetSettings() {
        RemoteConfigValues.resetDefaults();
    }

    @Override
    public String getInterstitialType() {
        return RemoteConfigValues.getInterstitialType();
    }

    /**
     * Constant true regardless of remote config.
     */
    @Override
    public boolean isPromoEnabled() {
        return true;
    }

    @Override
    public String getInAppOneTimePromo() {
        return RemoteConfigValues.getInAppOneTimePromo();
    }

    @Override
    public String getInAppOneTime() {
        return RemoteConfigValues.getInAppOneTime();
    }

    @Override
    public String getCommercialScreenType() {
        return RemoteConfigValues.getCommercialScreenType();
    }

    @Override
    public int getArticleDownloadFirst() {
        return RemoteConfigValues.getArticleDownloadFirst();
    }

    @Override
    public int getSpecialOfferInterval() {
        return RemoteConfigValues.getSpecialOfferInterval();
    }

    /**
     * Returns the home_rate_enabled remote flag.
     */
    @Override
    public boolean isSubscriptionOther() {
        return RemoteConfigValues.isHomeRateEnabled();
    }

    @Override
    public String getBulkNotificationDate() {
        return RemoteConfigValues.getBulkNotificationDate();
    }

    @Override
    public String getMonthlyIntroSubscription(Context context) {
        if (SettingsReader.isUseConfigApp(context)) {
            return SettingsReader.getMonthlyIntroSubscription(context);
        }
        return RemoteConfigValues.getMonthlyIntroSubscription();
    }

    /**
     * Two-source rule again, but integer-valued: SettingsReader.getYearlySaving or the
     * yearly_saving remote integer.
     */
    @Override
    public int getYearlySaving(Context context) {
        if (SettingsReader.isUseConfigApp(context)) {
            return SettingsReader.getYearlySaving(context);
        }
        return RemoteConfigValues.getYearlySaving();
    }

    @Override
    public int getArticleGoPremiumFirst() {
        return RemoteConfigValues.getArticleGoPremiumFirst();
    }

    @Override
    public int getArticleRateFirst() {
        return RemoteConfigValues.getArticleRateFirst();
    }

    @Override
    public int getPersonalPromoInterval() {
        return RemoteConfigValues.getPersonalPromoInterval();
    }

    @Override
    public String getArticlePopupTypes() {
        return RemoteConfigValues.getArticlePopupTypes();
    }

    @Override
    public int getArticleInterstitialFirst() {
        return RemoteConfigValues.getArticleInterstitialFirst();
    }

    /**
     * Returns the application's package name, so every install of the same build yields the same
     * string and no remote value is involved.
     */
    @Override
    public String getUserId(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    @Override
    public int getRateShowFirst() {
        return RemoteConfigValues.getRateShowFirst();
    }

    /**
     * Returns the bulk_notification_discount remote string.
     */
    @Override
    public String getSkin() {
        return RemoteConfigValues.getBulkNotificationDiscount();
    }

    /**
     * Returns the home_rate_enabled_subscription remote flag.
     */
    @Override
    public boolean isSubscribed() {
        return RemoteConfigValues.isHomeRateSubscriptionEnabled();
    }

    /**
     * Returns the free_words_before_change_day remote integer.
     */
    @Override
    public int getLocaleId() {
        return RemoteConfigValues.getFreeWordsBeforeChangeDay();
    }
}
