/*
 * Wraps the FirebaseRemoteConfig singleton behind static getters, each bound to one fixed key
 * string and routed through one of three private readers chosen by value type. The class holds no
 * state: every getter reads the singleton's current active values at call time. fetchRemoteConfig
 * sets the fetch interval and the bundled defaults, then fetches and activates remote values and
 * reports to a FetchCallback; resetDefaults only re-applies the defaults. Until an activation
 * completes, getters see the bundled defaults, and a key absent there gives the library's static
 * default for its type.
 */
package app.config;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.fenlerel.msdict.viewer.R;

public final class RemoteConfigValues {

    /**
     * Integer settings pass through getRemoteInt, so a stored number outside int range is cut down
     * by the cast there.
     */
    public static int getSubscriptionOption() {
        return getRemoteInt("subscription_option");
    }

    public static boolean isUserNotSpend() {
        return getRemoteBoolean("user_not_spend");
    }

    public static boolean isRateDialogEnabled() {
        return getRemoteBoolean("rate_dialog_enabled");
    }

    public static boolean isLimitWordsUse() {
        return getRemoteBoolean("limit_words_use");
    }

    /**
     * The key's word order differs from the method name, so search for the literal when changing
     * it in the console.
     */
    public static boolean isTranslatorCardEnabled() {
        return getRemoteBoolean("enabled_translator_card");
    }

    public static boolean isHindiCardEnabled() {
        return getRemoteBoolean("hindi_card_enabled");
    }

    public static boolean isHomeRateEnabled() {
        return getRemoteBoolean("home_rate_enabled");
    }

    /**
     * Reads a key separate from home_rate_enabled; the two flags are independent of each other.
     */
    public static boolean isHomeRateSubscriptionEnabled() {
        return getRemoteBoolean("home_rate_enabled_subscription");
    }

    public static boolean isOnStartRemoveAdsEnabled() {
        return getRemoteBoolean("on_start_remove_ads_enabled");
    }

    public static boolean isOnStartOfferApp() {
        return getRemoteBoolean("on_start_offer_app");
    }

    public static boolean isOnStartBuyScreenEnabled() {
        return getRemoteBoolean("on_start_buy_screen_enabled");
    }

    public static boolean isFixedWotdEnabled() {
        return getRemoteBoolean("fixed_wotd_enabled");
    }

    /**
     * The article_* integers are read on each call, so a value changes as soon as a newer fetch is
     * activated.
     */
    public static int getArticleInterstitialFirst() {
        return getRemoteInt("article_interstitial_first");
    }

    public static int getArticleOfferAppFirst() {
        return getRemoteInt("article_offer_app_first");
    }

    public static int getArticlePopupInterval() {
        return getRemoteInt("article_popup_interval");
    }

    public static int getArticleGoPremiumFirst() {
        return getRemoteInt("article_go_premium_first");
    }

    public static int getArticleLicenseFirst() {
        return getRemoteInt("article_license_first");
    }

    public static int getArticleDownloadFirst() {
        return getRemoteInt("article_download_first");
    }

    public static int getArticleRemoveAdsFirst() {
        return getRemoteInt("article_remove_ads_first");
    }

    public static int getArticleChangeDay() {
        return getRemoteInt("article_change_day");
    }

    public static int getArticleRateFirst() {
        return getRemoteInt("article_rate_first");
    }

    public static int getRateShowFirst() {
        return getRemoteInt("rate_show_first");
    }

    public static int getRateInterval() {
        return getRemoteInt("rate_interval");
    }

    public static int getPersonalPromoInterval() {
        return getRemoteInt("personal_promo_interval");
    }

    public static int getSpecialOfferInterval() {
        return getRemoteInt("special_offer_interval");
    }

    public static int getAdFreeDaysMedia() {
        return getRemoteInt("ad_free_days_media");
    }

    public static int getAdFreeDaysTranslator() {
        return getRemoteInt("ad_free_days_translator");
    }

    public static int getAdFreeDaysOffice() {
        return getRemoteInt("ad_free_days_office");
    }

    public static int getAdFreeDaysQpdf() {
        return getRemoteInt("ad_free_days_qpdf");
    }

    public static int getAdFreeDaysFc() {
        return getRemoteInt("ad_free_days_fc");
    }

    public static int getWebCheckoutTimeout() {
        return getRemoteInt("web_checkout_timeout");
    }

    public static int getFreeWordsBeforeChangeDay() {
        return getRemoteInt("free_words_before_change_day");
    }

    public static int getFreeWordsAfterChangeDay() {
        return getRemoteInt("free_words_after_change_day");
    }

    public static int getRewardAdFreeWords() {
        return getRemoteInt("reward_ad_free_words");
    }

    public static int getYearlySaving() {
        return getRemoteInt("yearly_saving");
    }

    public static String getLookupHelpShowDisable() {
        return getRemoteString("lookup_help_show_disable");
    }

    /**
     * Subscription keys share the subscription_ prefix; FirebaseConfigSource bypasses these
     * getters when SettingsReader's switch is on.
     */
    public static String getWeeklySubscription() {
        return getRemoteString("subscription_weekly");
    }

    public static String getMonthlySubscription() {
        return getRemoteString("subscription_monthly");
    }

    public static String getMonthlyIntroSubscription() {
        return getRemoteString("subscription_monthly_intro");
    }

    public static String getYearlySubscription() {
        return getRemoteString("subscription_yearly");
    }

    public static String getYearlyPromo() {
        return getRemoteString("subscription_yearly_promo");
    }

    /**
     * The literal is persona_notification_discount; it shares no prefix with the personal_promo_*
     * keys.
     */
    public static String getPersonaNotificationDiscount() {
        return getRemoteString("persona_notification_discount");
    }

    public static String getCommercialScreenType() {
        return getRemoteString("commercial_screen_type");
    }

    public static String getDictsWithRemoveAds() {
        return getRemoteString("dicts_with_remove_ads");
    }

    /**
     * Several keys carry a _new suffix that the method names drop; the literal is what must match
     * the console.
     */
    public static String getInAppType() {
        return getRemoteString("inapp_type_new");
    }

    public static String getInAppOneTime() {
        return getRemoteString("inapp_one_time");
    }

    public static String getInterstitialType() {
        return getRemoteString("interstitial_type_new");
    }

    public static String getInAppOneTimePromo() {
        return getRemoteString("inapp_one_time_promo");
    }

    public static String getOfferApps() {
        return getRemoteString("offer_apps");
    }

    public static String getRewardAdType() {
        return getRemoteString("reward_ad_type");
    }

    public static String getBannerType() {
        return getRemoteString("banner_type_new");
    }

    public static String getPersonalPromoTitle() {
        return getRemoteString("personal_promo_title");
    }

    public static String getPersonalPromoBody() {
        return getRemoteString("personal_promo_body");
    }

    public static String getBulkNotificationBigPicture() {
        return getRemoteString("bulk_notification_big_picture");
    }

    public static String getBulkNotificationTitle() {
        return getRemoteString("bulk_notification_title");
    }

    public static String getBulkNotificationText() {
        return getRemoteString("bulk_notification_text");
    }

    public static String getBulkNotificationDiscount() {
        return getRemoteString("bulk_notification_discount");
    }

    /**
     * Reads the active value for key; a key found in neither the fetched values nor the defaults
     * yields the library's static default.
     */
    private static String getRemoteString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public static String getBulkNotificationDate() {
        return getRemoteString("bulk_notification_date");
    }

    public static String getBulkNotificationInApp() {
        return getRemoteString("bulk_notification_inapp");
    }

    public static String getBulkNotificationType() {
        return getRemoteString("bulk_notification_type");
    }

    /**
     * Boolean reader shared by every is* getter in this class.
     */
    private static boolean getRemoteBoolean(String key) {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }

    /**
     * getLong returns a long and the narrowing cast keeps its low 32 bits, so for example
     * 4294967297 becomes 1.
     */
    private static int getRemoteInt(String key) {
        return (int) FirebaseRemoteConfig.getInstance().getLong(key);
    }

    /**
     * Key names are exact literals; a misspelt key returns the default rather than failing.
     */
    public static String getPaymentMethod() {
        return getRemoteString("payment_method");
    }

    public static String getArticlePopupTypes() {
        return getRemoteString("article_popup_types");
    }

    public static String getArticleNativeAd() {
        return getRemoteString("article_native_ad");
    }

    public static String getPremiumCards() {
        return getRemoteString("premium_cards");
    }

    public static void fetchRemoteConfig(FetchCallback callback) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // With a one-hour minimum interval, a fetch within 3,600 seconds of the last successful
        // one is served from cached values instead of the server.
        firebaseRemoteConfig.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3_600)
                        .build());
        // Registers the bundled XML defaults that getters fall back on for keys the fetched config
        // lacks.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // fetchAndActivate makes fetched values active in one step; its Boolean result is not read
        // here.
        final Task<Boolean> fetched = firebaseRemoteConfig.fetchAndActivate();

        // An OnCompleteListener runs when the task finishes whether it succeeded or failed, so
        // onSuccess here marks completion; on a failure the failure listener below also runs.
        fetched.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                // A null callback is allowed and just skips notification.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });

        // Runs only when the fetch task fails; the exception is not passed on to the callback.
        fetched.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Re-registers the bundled defaults only; activated fetched values keep precedence, so this
     * changes results only for keys those values lack.
     */
    public static void resetDefaults() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }
}
