package app.popup;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import app.config.SettingsFacade;

import com.fenlerel.billing.BillingCheck;
import com.fenlerel.msdict.helpers.NetworkUtils;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.registration.RegistrationGate;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.RatePreferences;
import com.fenlerel.msdict.viewer.catalog.DictionaryInfo;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.dialog.RemoveAdsDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public class PopupManager {

    public enum PopupType {
        Download,
        GoPremium,
        Interstitial,
        LicenseAgreement,
        NoInternetConnection,
        None,
        OfferApp,
        Rate,
        RemoveAds
    }

    /**
     * One candidate for the popup rotation: a popup type paired with its
     * configured article interval.
     */
    private static class PromoItem {
        public PopupType type;
        public int index;

        public PromoItem(PopupType type, int index) {
            this.type = type;
            this.index = index;
        }

        /**
         * Returns null for None and NoInternetConnection; hasPromoToShow treats null as absent.
         */
        public static PromoItem forType(PopupType type) {
            switch (type) {
                case LicenseAgreement: return licenseAgreementPromo();
                case Rate: return ratePromo();
                case Download: return downloadPromo();
                case OfferApp: return offerAppPromo();
                case RemoveAds: return removeAdsPromo();
                case GoPremium: return goPremiumPromo();
                case Interstitial: return interstitialPromo();
                default: return null;
            }
        }

        private static PromoItem licenseAgreementPromo() {
            return new PromoItem(PopupType.LicenseAgreement, SettingsFacade.getArticleLicenseFirst());
        }
        private static PromoItem ratePromo() {
            return new PromoItem(PopupType.Rate, SettingsFacade.getArticleRateFirst());
        }
        private static PromoItem downloadPromo() {
            return new PromoItem(PopupType.Download, SettingsFacade.getArticleDownloadFirst());
        }
        private static PromoItem offerAppPromo() {
            return new PromoItem(PopupType.OfferApp, SettingsFacade.getArticleOfferAppFirst());
        }
        private static PromoItem removeAdsPromo() {
            return new PromoItem(PopupType.RemoveAds, SettingsFacade.getArticleRemoveAdsFirst());
        }
        private static PromoItem goPremiumPromo() {
            return new PromoItem(PopupType.GoPremium, SettingsFacade.getArticleGoPremiumFirst());
        }
        private static PromoItem interstitialPromo() {
            return new PromoItem(PopupType.Interstitial, SettingsFacade.getArticleInterstitialFirst());
        }
    }

    private static PromoItem _currentPromo = null;  // the popup we're waiting to show

    private static ArrayList<PromoItem> _promoList = null;  // lazily built on first use
    private static boolean promoShown = false;         // set true the first time any popup returns

    public static void onStart(Context ctx) {
        // lifecycle stub
    }

    /** Persists the user's "don't ask again" choice for the download prompt. */
    public static void setDownloadPromptSuppressed(Context context, boolean suppressed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The key must match the one read in isDownloadPromptSuppressed, spelling included.
        editor.putBoolean("suppres-download-prompt", suppressed);
        editor.commit();
    }

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when no popup was shown yet and the startup and resume gates have both been passed. */
    private static boolean canShowPopup(Context ctx) {
        // Once any popup has been returned, this stays false for the life of the process. Both
        // gates are set only by getStartupIntentAction and getResumeAction and are never cleared.
        return !promoShown && startupPending && resumePending && LookupManager.getInstance(ctx).isReady()
                && hasStoragePermission(ctx);
    }

    /** Skips the rotation's next due popup once after another popup was shown. */
    public static boolean commercialShown = false;

    /** Set once the download prompt has been returned. */
    public static boolean downloadPrompted = false;

    /** True when the license pref is on, the asset is readable and a popup may be shown. */
    private static boolean shouldShowLicenseAgreement(Context ctx) {
        // The asset is read again on every call, which also refreshes licenseText. A missing or
        // unreadable asset disables the agreement.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("show_license_agreement", true)
                && readLicenseAgreement(ctx) != null
                && canShowPopup(ctx);
    }

    /** True when the license agreement or another popup may be shown now. */
    private static boolean isBlockingPopup(Context ctx) {
        return shouldShowLicenseAgreement(ctx) || canShowPopup(ctx);
    }

    /**
     * Whether the download prompt should be offered. Once a dictionary has been
     * downloaded the prompt is suppressed for good.
     */
    public static boolean shouldShowDownloadPrompt(Context context) {
        LookupManager mgr = LookupManager.getInstance(context);
        boolean show = true;
        // downloadPrompted is checked first and is only set, so the prompt is offered at most once
        // per process.
        if (downloadPrompted || isDownloadPromptSuppressed(context) || !mgr.canDownload(context)
                || MainActivity.hasDownloadedDictionary(context) || DownloadService.isDownloading()) {
            // Once a dictionary has been downloaded, the suppression is persisted so later checks
            // stay off even without one.
            if (MainActivity.hasDownloadedDictionary(context)) {
                setDownloadPromptSuppressed(context, true);
            }
            show = false;
        }
        return show;
    }

    static private boolean matchesPromoType(PromoItem promo) {
        // The first "-" segment of the article popup types names the configured type, compared
        // case-sensitively. For example, "Rate-2" splits to ["Rate", "2"] and matches Rate.
        String[] popupTypes = getPopupTypeParts();
        return popupTypes != null && promo.type.toString().equals(popupTypes[0]);
    }

    /** Advance the rotation to the next popup type. */
    private static void advanceCommercialType(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Reads from prefs rather than the editor, so the value is the one before this call. With
        // 3 items, a stored 2 wraps to 0.
        int type = prefs.getInt("index-commercial-type", 0);
        type++;
        if (type >= _promoList.size()) {
            type = 0;
        }
        editor.putInt("index-commercial-type", type);
    }

    /**
     * Build the rotation list. Order here is the rotation order.
     */
    static public ArrayList<PromoItem> buildPromoList(Context ctx) {
        ArrayList<PromoItem> list = new ArrayList<>();
        PromoItem item;
        item = PromoItem.forType(PopupType.Download);
        // Partner and partner-plus editions keep only GoPremium in the rotation.
        if (hasPromoToShow(item) && !MSDictApp.isPartnerEdition(ctx) && !MSDictApp.isPartnerPlusEdition(ctx)) {
            list.add(item);
        }
        item = PromoItem.forType(PopupType.GoPremium);
        if (hasPromoToShow(item)) {
            list.add(item);
        }
        item = PromoItem.forType(PopupType.Interstitial);
        if (hasPromoToShow(item) && !MSDictApp.isPartnerEdition(ctx) && !MSDictApp.isPartnerPlusEdition(ctx)) {
            list.add(item);
        }
        item = PromoItem.forType(PopupType.LicenseAgreement);
        if (hasPromoToShow(item) && !MSDictApp.isPartnerEdition(ctx) && !MSDictApp.isPartnerPlusEdition(ctx)) {
            list.add(item);
        }
        item = PromoItem.forType(PopupType.OfferApp);
        if (hasPromoToShow(item) && !MSDictApp.isPartnerEdition(ctx) && !MSDictApp.isPartnerPlusEdition(ctx)) {
            list.add(item);
        }
        item = PromoItem.forType(PopupType.Rate);
        if (hasPromoToShow(item) && !MSDictApp.isPartnerEdition(ctx) && !MSDictApp.isPartnerPlusEdition(ctx)) {
            list.add(item);
        }
        item = PromoItem.forType(PopupType.RemoveAds);
        if (hasPromoToShow(item) && !MSDictApp.isPartnerEdition(ctx) && !MSDictApp.isPartnerPlusEdition(ctx)) {
            list.add(item);
        }
        return list;
    }

    /**
     * Filters the candidate list; every candidate buildPromoList kept takes part in the rotation.
     */
    private static ArrayList<PromoItem> filterPromos(Context ctx, ArrayList<PromoItem> list) {
        return list;
    }

    /**
     * True when the item exists and either has a non-zero index or
     * matches the configured popup type.
     */
    static private boolean hasPromoToShow(PromoItem promo) {
        // Equivalent to: the item exists and either has a non-zero interval or is the configured
        // type. A configured type with interval 0 is still kept.
        boolean possible = promo != null && promo.index != 0 && !matchesPromoType(promo);
        boolean allowed = promo != null && matchesPromoType(promo);
        return possible || allowed;
    }

    static private boolean shouldShowPromo(Context ctx, int nId) {
        SharedPreferences prefs = ctx.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int lastCommercial = prefs.getInt("index-last-commercial", 0);

        // Any one of the three rules makes the current item due. All use exact equality, so an
        // article index that is passed is not caught up later.
        return isCurrentIndex(nId)
            || isScheduledIndex(nId, lastCommercial)
            || isMatchingCountdown(nId, lastCommercial);
    }

    static private boolean isCurrentIndex(int nId) {
        // For the configured type, the interval is an absolute article index rather than an
        // offset.
        return matchesPromoType(_currentPromo) && _currentPromo.index == nId;
    }

    static private boolean isScheduledIndex(int nId, int lastCommercial) {
        // Other types are due a fixed number of articles after the last shown one. Shown at 4 with
        // interval 3, the next one is due at 7.
        return !matchesPromoType(_currentPromo) && _currentPromo.index + lastCommercial == nId;
    }

    /**
     * For the configured popup type, the next popup is due a configured
     * number of articles after the last one.
     */
    static private boolean isMatchingCountdown(int nId, int lastCommercial) {
        // Example: last shown at 5 and a popup interval of 2 gives a due index of 7.
        return matchesPromoType(_currentPromo)
                && SettingsFacade.getArticlePopupInterval() + lastCommercial == nId;
    }

    private static boolean isPromoEnabled(Context ctx) {
        return MSDictApp.isUpgradeNeeded(ctx);
    }

    /**
     * Returns the rotation's popup for the given article index, or None.
     * Side-effect: advances the rotation when a popup is due; the first due
     * popup after another popup was shown is skipped.
     */
    private static PopupType pickPromo(Context ctx, int nId) {
        PopupType res = PopupType.None;

        if (_currentPromo == null) {
            _currentPromo = loadCurrentPromo(ctx);
        }
        boolean shouldShow = shouldShowPromo(ctx, nId);

        boolean shown = false;
        // The skipped popup still counts as shown below: last-commercial and the rotation both
        // advance.
        if (shouldShow && promoShown && !commercialShown) {
            shown = true;
            commercialShown = true;
        }
        else if (shouldShow) {
            shown = true;
            res = _currentPromo.type;
        }
        if (shown) {
            SharedPreferences prefs = ctx.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Storing nId makes it the base for the next isScheduledIndex and isMatchingCountdown
            // checks.
            editor.putInt("index-last-commercial", nId);

            advanceCommercialType(prefs, editor);

            editor.commit();
            // Reloads after committing so the next call tests the next type in the rotation.
            _currentPromo = loadCurrentPromo(ctx);
        }
        return res;
    }

    static private PromoItem loadCurrentPromo(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int type = prefs.getInt("index-commercial-type", 0);
        // The stored index is always kept below the list size by advanceCommercialType, which
        // wraps it to 0.
        return _promoList.get(type);
    }

    /** Whether the rate prompt is enabled and due. */
    private static boolean isRatePromptDue(Context ctx) {
        if (!SettingsFacade.isRateDialogEnabled()) return false;
        if (!RatePreferences.shouldShowRate(PreferenceManager.getDefaultSharedPreferences(ctx),
                AppUtils.getVersionCodeQuietly(ctx))) {
            return false;
        }
        // Even when the rate prefs say it is due, it is shown only while TTTService is running and the
        // device is online.
        return MSDictApp.isTttRunning() && NetworkUtils.isOnline(ctx);
    }

    /** Whether the user chose not to be asked about downloads again. */
    private static boolean isDownloadPromptSuppressed(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("suppres-download-prompt", false);
    }

    /** Resets the popup rotation when the days-since-install count has changed. */
    private static boolean resetPopupStateOnNewDay(Context ctx) {
        boolean reset = false;
        SharedPreferences prefs = ctx.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int oldDays = prefs.getInt("days-since-install", 0);
        RegistrationManager.start(ctx);
        RegistrationManager reg = RegistrationManager.getInstance();
        // If no instance is available, nothing is reset and the stored day count stays as it is.
        if (reg != null && reg.getElapsedDays() != oldDays) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("index-commercial-type", 0);
            editor.putInt("index-last-commercial", 0);
            editor.putInt("index-popup", 0);
            // Cleared so the next pickPromo reloads from rotation index 0.
            PopupManager._currentPromo = null;
            editor.putInt("days-since-install", RegistrationManager.getInstance().getElapsedDays());
            editor.commit();
            reset = true;
        }
        return reset;
    }

    /**
     * True when online with no dictionaries and nothing purchased; outside
     * WordNet this also requires an unlicensed install.
     */
    private static boolean shouldShowPremiumOffer(Context ctx) {
        DictionaryInfo dictInfo = DictionaryInfo.getInstance(ctx);
        LookupManager lookManager = LookupManager.getInstance(ctx);
        // A count of 0 or less counts as empty.
        boolean onlineButEmpty = lookManager.isOnline() && dictInfo.getCount() <= 0
                && BillingCheck.isPurchased(ctx) == false;
        // WordNet editions skip the license check; all others also require an unlicensed install.
        return !MSDictApp.isWordnet(ctx) ? onlineButEmpty && !MSDictApp.isLicensed(ctx) : onlineButEmpty;
    }

    /** Last license text read from the assets. */
    public static String licenseText = null;

    /** Reads the license agreement asset. Returns null on failure. */
    private static String readLicenseAgreement(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("LicenseAgreement.txt");
            if (in == null)
                return null;

            StringBuffer sb = new StringBuffer();
            Reader reader = new InputStreamReader(in);

            int read;
            char[] buffer = new char[1000];
            try {
                while ((read = reader.read(buffer)) >= 0) {
                    String s = new String(buffer, 0, read);
                    sb.append(s);
                }
            } catch (IOException e) {
                return null;
            }
            finally {
                in.close();
            }
            licenseText = sb.toString();
            // Normalizes CRLF line endings to LF.
            licenseText = licenseText.replace("\r\n", "\n");
            return licenseText;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Maps the configured commercial screen type to a popup type without advancing any
     * state.
     */
    public static PopupType getPromoAction(Context context) {
        PopupType action = PopupType.None;
        // Returns None unless an upgrade is needed; screen types other than the three listed
        // also give None.
        if (isPromoEnabled(context)) {
            switch (SettingsFacade.getCommercialScreenType()) {
                case "buy":
                    action = PopupType.GoPremium;
                    break;
                case "offerApp":
                    action = PopupType.OfferApp;
                    break;
                case "removeAds":
                    action = PopupType.RemoveAds;
                    break;
            }
        }
        return action;
    }

    /**
     * Returns the popup to show when an article is opened, advancing the
     * per-article popup counter when the rotation is used.
     */
    public static PopupType getArticleAction(Context context) {
        onStart(context);
        // Runs before the rotation is used, so that a reset _currentPromo is reloaded from index
        // 0.
        resetPopupStateOnNewDay(context);
        PopupType action = PopupType.None;
        // Built once per process; later changes to settings or edition do not rebuild it.
        if (_promoList == null) {
            initPromoList(context);
        }
        // Precedence: premium offer, then download prompt, then rotation.
        if (shouldShowPremiumOffer(context)) {
            action = PopupType.GoPremium;
        }
        else if (shouldShowDownloadPrompt(context)) {
            action = PopupType.Download;
            downloadPrompted = true;
        }
        else if (!_promoList.isEmpty() && isPromoEnabled(context)) {
            SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The stored counter is the current article's index. It is advanced on every call that
            // reaches this branch, whether or not a popup is picked.
            int index = prefs.getInt("index-popup", 0);
            int nextIndex = index + 1;
            PopupType picked = pickPromo(context, index);
            // action is still None here, so Rate replaces a picked popup only when the rotation
            // actually chose one.
            if (picked != action && isRatePromptDue(context)) {
                picked = PopupType.Rate;
            }
            // GoPremium becomes Interstitial when interstitials are enabled; this also applies to
            // the GoPremium chosen at 451.
            if (picked == PopupType.GoPremium && SettingsFacade.isUserNotSpend()) {
                action = PopupType.Interstitial;
            }
            else {
                action = picked;
            }
            editor.putInt("index-popup", nextIndex);
            editor.commit();
        }
        return action;
    }

    /**
     * Marks the resume gate and resolves the popup for the given intent action.
     */
    public static PopupType getResumeAction(Context context, String intentAction) {
        resumePending = true;
        PopupType action = resolveAndMark(context, intentAction);
        return action;
    }

    public static PopupType getIntentAction(Context context, String intentAction) {
        return resolveAndMark(context, intentAction);
    }

    public static PopupType getCurrentAction(Context context) {
        return getPromoAction(context);
    }

    /**
     * Download when connected and the prompt isn't suppressed, otherwise
     * NoInternetConnection.
     */
    public static PopupType getConnectivityAction(Context context, boolean connected) {
        PopupType res = PopupType.NoInternetConnection;
        // When connected but unpaid or suppressed, this still returns NoInternetConnection.
        if (connected && MSDictApp.isPaidVersion(context) && !isDownloadPromptSuppressed(context)) {
            res = PopupType.Download;
        }
        return res;
    }

    public static PopupType getStartupAction(Context context) {
        // Unpaid builds get GoPremium; paid builds get Download, or NoInternetConnection when the
        // prompt is suppressed.
        PopupType res = PopupType.GoPremium;
        if (MSDictApp.isPaidVersion(context) && !isDownloadPromptSuppressed(context)) {
            res = PopupType.Download;
        }
        else if (MSDictApp.isPaidVersion(context) && isDownloadPromptSuppressed(context)) {
            res = PopupType.NoInternetConnection;
        }
        return res;
    }

    /**
     * Marks the startup gate and resolves the popup for the given intent action.
     */
    public static PopupType getStartupIntentAction(Context context, String intentAction) {
        startupPending = true;
        return resolveAndMark(context, intentAction);
    }

    public static PopupType getShowAction(Context context, String intentAction) {
        return resolveAndMark(context, intentAction);
    }

    private static boolean resumePending;
    public static boolean interstitialShown;
    private static boolean startupPending;

    private static String[] getPopupTypeParts() {
        String popupTypes = SettingsFacade.getArticlePopupTypes();
        return popupTypes != null ? popupTypes.split("-") : null;
    }

    private static void initPromoList(Context ctx) {
        _promoList = filterPromos(ctx, buildPromoList(ctx));
    }

    /**
     * Resolves the popup when a popup may be shown now and records that one
     * was returned.
     */
    private static PopupType resolveAndMark(Context ctx, String intentAction) {
        PopupType res = PopupType.None;

        // Since canShowPopup needs both gates, this returns None until both startup and resume
        // have been marked.
        if (isBlockingPopup(ctx)) {
            res = resolveAction(ctx, intentAction);
        }
        if (res != PopupType.None) {
            // Any returned popup closes canShowPopup, so at most one popup comes through these
            // entry points per process.
            promoShown = true;
        }
        return res;
    }

    /**
     * Resolution from intent + current state.
     * Priority: LicenseAgreement > RemoveAds > OfferApp > GoPremium.
     */
    private static PopupType resolveAction(Context context, String intentAction) {
        PopupType action = PopupType.None;
        if (shouldShowLicenseAgreement(context)) {
            action = PopupType.LicenseAgreement;
        } else {
            // A null intent action is treated like the remove-ads action.
            boolean isManualAd = (intentAction == null
                    || "com.fenlerel.msdict.intent.action.REMOVE_ADS".equals(intentAction));
            if (isManualAd && MSDictApp.isUpgradeNeeded(context)) {
                String dictsWithRemoveAds = SettingsFacade.getDictsWithRemoveAds();
                LookupManager mgr = LookupManager.getInstance(context);
                boolean offlineMode = mgr.isOfflineMode();
                // Evaluates as "all" OR (offline AND "freemium").
                boolean removeAdsDialog = ("all".equals(dictsWithRemoveAds)
                        || offlineMode && "freemium".equals(dictsWithRemoveAds));
                // Offered only until the user has saved a choice in the remove-ads dialog.
                if (SettingsFacade.isOnStartRemoveAdsEnabled() && removeAdsDialog
                        && !RemoveAdsDialogFragment.hasSavedChoice(context)) {
                    action = PopupType.RemoveAds;
                }
                else if (SettingsFacade.isOnStartOfferApp() && NetworkUtils.isOnline(context)
                        && RegistrationGate.isRegistered(context)) {
                    action = PopupType.OfferApp;
                }
                else if (SettingsFacade.isLicensed()) {
                    action = PopupType.GoPremium;
                }
            }
        }
        return action;
    }

}
