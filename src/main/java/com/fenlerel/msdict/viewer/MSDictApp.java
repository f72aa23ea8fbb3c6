package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import app.config.SettingsFacade;
import app.prefs.BillingPrefs;
import com.fenlerel.billing.BillingCheck;
import com.fenlerel.msdict.helpers.UrlBuilder;
import com.fenlerel.msdict.registration.RegistrationGate;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.registration.TrialPrefs;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TttPrefs;
import com.google.firebase.FirebaseApp;

/**
 * The application. Answers, for any screen, what this install is: its edition (from the
 * application id), whether it is paid (store purchase or registered key), its trial state, and
 * whether the app is in the foreground.
 */
public class MSDictApp extends Application implements Application.ActivityLifecycleCallbacks {

    /** A host that shows a fragment under a tag. */
    public interface FragmentShower {
        void showFragment(Fragment fragment, String tag);
    }

    /** A screen that runs an action when it is closed. */
    public interface ClosableAction {
        void onAction();
    }

    public static boolean debugMode;

    private static Context appContext;
    private static int resumedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        FirebaseApp.initializeApp(this);
        SettingsFacade.resetSettings();
        registerActivityLifecycleCallbacks(this);
    }

    // ---- paid state, from billing and registration ----

    /** A store purchase, or a subscription recorded from the store's inventory. */
    public static boolean isPurchased(Context context) {
        return BillingCheck.isPurchased(context) || BillingPrefs.isSubscribed(context);
    }

    /** Registered with a key the licence server accepted (or an earlier activation). */
    public static boolean isLicensed(Context context) {
        return RegistrationGate.isRegistered(context);
    }

    public static boolean isPaidVersion(Context context) {
        return isPurchased(context) || isLicensed(context);
    }

    public static boolean isUpgradeNeeded(Context context) {
        return !isPaidVersion(context);
    }

    public static boolean canShowPremiumCards(Activity activity) {
        return isUpgradeNeeded(activity);
    }

    public static SharedPreferences billingPrefs(Activity activity) {
        return activity.getSharedPreferences("BILLING_PREFS_FILE", Context.MODE_PRIVATE);
    }

    // ---- trial ----

    /** The trial's first day is recorded once registration has started. */
    public static boolean isTrialStarted(Context context) {
        return TrialPrefs.getFirstDay(context, 0) != 0;
    }

    public static boolean isTrialActive(Context context) {
        RegistrationManager.start(context);
        RegistrationManager rm = RegistrationManager.getInstance();
        return rm != null && !rm.isTrialExhausted();
    }

    public static boolean isTrialUser(Context context) {
        return isTrialStarted(context) && !isPaidVersion(context);
    }

    public static boolean isFreeUser(Context context) {
        return !isPaidVersion(context) && !isTrialActive(context);
    }

    // ---- edition, from the application id ----

    /** The application id without the common prefix, e.g. "oxford.hindi". */
    private static String getEdition(Context context) {
        return context.getPackageName().replace(context.getString(R.string.package_prefix), "").toLowerCase();
    }

    /** The publisher part of the edition, e.g. "oxford". */
    public static String getDictName(Context context) {
        return getEdition(context).split("\\.")[0];
    }

    private static boolean hasPart(Context context, String part) {
        for (String p : getEdition(context).split("\\.")) {
            if (p.equals(part)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWordnet(Context context) {
        return "wordnet".equals(getDictName(context));
    }

    public static boolean isOxford(Context context) {
        return isOxfordFamily(context) && !isHindiEdition(context);
    }

    public static boolean isOxfordFamily(Context context) {
        return "oxford".equals(getDictName(context));
    }

    public static boolean isMcGrawHill(Context context) {
        return "mcgrawhill".equals(getDictName(context));
    }

    public static boolean isAmericanHeritagePlus(Context context) {
        return "americanheritage".equals(getDictName(context)) && hasPart(context, "plus");
    }

    public static boolean isSpecialEdition(Context context) {
        return hasPart(context, "special");
    }

    public static boolean isPartnerEdition(Context context) {
        return hasPart(context, "partner") && !hasPart(context, "plus");
    }

    public static boolean isPartnerPlusEdition(Context context) {
        return hasPart(context, "partner") && hasPart(context, "plus");
    }

    public static boolean isHindiEdition(Context context) {
        return hasPart(context, "hindi");
    }

    /** The Hindi app is promoted from the other Oxford editions. */
    public static boolean canPromoteHindi(Context context) {
        return isOxfordFamily(context);
    }

    public static boolean isTlenPromoEdition(Context context) {
        return hasPart(context, "tlen");
    }

    public static boolean isWirelessPromoEdition(Context context) {
        return "wireless".equals(getDictName(context));
    }

    public static boolean isFreemiumEdition(Context context) {
        return hasPart(context, "freemium");
    }

    public static boolean isOfflineEdition(Context context) {
        return hasPart(context, "offline");
    }

    public static boolean isPlusEdition(Context context) {
        return hasPart(context, "plus");
    }

    public static boolean isFullEdition(Context context) {
        return hasPart(context, "full");
    }

    // ---- names and storage ----

    public static String getAppTitle(Context context) {
        return UrlBuilder.getAppName(context);
    }

    public static String getDefaultUtmSource(Context context) {
        return context.getPackageName();
    }

    /** The key of the dictionary being looked up in, or null when none is open. */
    public static String getCurrentDictionaryKey(Context context) {
        return LookupManager.getInstance(context).getCurrentLookup();
    }

    /** The open dictionary, else the one last chosen ("LastOpenDict"), else the first. */
    public static String getLastOpenDictName(Context context) {
        String name = getCurrentDictionaryKey(context);
        return name != null ? name : getPreferences(context).getString("LastOpenDict",
                LookupManager.getInstance(context).getDictionaries()[0].getName());
    }

    /** After an update that changed the cache format, the cached data must be cleared. */
    public static boolean shouldClearData(Context context) {
        return !LookupManager.isCacheVersionCurrent(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getDictionaryPrefs(Context context) {
        return context.getSharedPreferences("dictionary_prefs", Context.MODE_PRIVATE);
    }

    public static String getUrlPrefix(Context context) {
        return context.getString(R.string.url_prefix);
    }

    public static String getMediaPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static Typeface getSymbolTypeface(Context context) {
        return Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    }

    public static Context asContext(Activity activity) {
        return activity.getApplicationContext();
    }

    /** Dialogs take the alert dialog theme of the activity's own theme; nothing to switch. */
    public static void setDialogTheme(Activity activity) {
    }

    // ---- foreground state and tap-to-translate ----

    /**
     * Each activity counts from the platform's part of its onResume, which runs before the
     * activity's own code asks, to its onPause. MainActivity also reports its own resume and
     * pause; the pairs balance.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        onActivityResumed();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onActivityPaused();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }

    public static void onActivityResumed() {
        resumedActivities++;
    }

    public static void onActivityPaused() {
        resumedActivities = Math.max(0, resumedActivities - 1);
    }

    public static boolean isAppInForeground() {
        return resumedActivities > 0;
    }

    /** The app never puts text on the clipboard itself, so no clipboard change is its own. */
    public static boolean shouldIgnoreClipboard() {
        return false;
    }

    public static boolean isTttRunning() {
        return appContext != null && TTTService.isServiceRunning(appContext);
    }

    /** Shows the tap-to-translate bubble when the app leaves the screen, if the user turned it on. */
    public static void startTttIfAllowed(Activity activity) {
        if (TttPrefs.isEnabled(activity) && Settings.canDrawOverlays(activity)) {
            sendTtt(activity, "com.fenlerel.msdict.intent.action.TTT_SHOW");
        }
    }

    public static void hideTtt(Activity activity) {
        if (TTTService.isServiceRunning(activity)) {
            sendTtt(activity, "com.fenlerel.msdict.intent.action.TTT_HIDE");
        }
    }

    public static void onOverlayPermissionGranted(Activity activity) {
        if (TttPrefs.isEnabled(activity)) {
            sendTtt(activity, "com.fenlerel.msdict.intent.action.TTT_START");
        }
    }

    private static void sendTtt(Context context, String action) {
        context.startService(new Intent(context, TTTService.class).setAction(action));
    }
}
