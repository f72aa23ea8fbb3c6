/*
 * Builds the list of dictionaries an app offers from the "dictionary" XML resource in its own
 * package, and gives the engine base class the concrete record sources, decoders, parser factory,
 * audio writer, sound store and settings it needs. loadDictionaryInfos hands the resource to
 * loadResourceDictionaries and parseDictionaries. While parsing, the attributes of the root tag
 * fill the ad, purchase, trial and link fields that most getters return. openDictionaryFile picks
 * between a file already in cachePath and a source that downloads into it, so setCachePath or
 * selectCacheDirectory must set cachePath before any dictionary is opened. Load callbacks from
 * record sources are reposted to the main looper before the base class handles them, and a
 * RecordException on the open source closes the engine.
 */
package com.fenlerel.msdict.viewer.catalog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.cache.AsyncRecordSource;
import com.fenlerel.msdict.engine.cache.DefaultSettings;
import com.fenlerel.msdict.cache.FormatException;
import com.fenlerel.msdict.cache.RecordException;
import com.fenlerel.msdict.engine.cache.Settings;
import com.fenlerel.msdict.cache.store.DownloadingRecordSource;
import com.fenlerel.msdict.cache.store.FileRecordSource;
import com.fenlerel.msdict.cache.store.FileSystemCache;
import com.fenlerel.msdict.markup.CharsetStepDecoder;
import com.fenlerel.msdict.markup.DefaultParserFactory;
import com.fenlerel.msdict.markup.Decoder;
import com.fenlerel.msdict.markup.ParserFactory;
import com.fenlerel.msdict.helpers.TrialDays;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;

import app.popup.Counter;
import app.popup.document.ArticleDocument;
import dict.api.AudioWriter;
import dict.api.StreamSourceFactory;
import dict.api.SoundStore;
import dict.storage.FileAudioWriter;
import dict.storage.SoundStoreImpl;
import dict.storage.UrlStreamSourceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DictionaryCatalog extends MSDEngineBase {

    /**
     * Directory that holds dictionary files. It stays null until setCachePath runs, and
     * openDictionaryFile and deleteCachedFiles build file paths by appending "/" and a file name
     * to it.
     */
    String cachePath = null;
    /**
     * Only a root attribute disable-toc="yes" clears this flag, and nothing in this class sets it
     * back to true.
     */
    boolean tocEnabled = true;
    private String nativeAdUnitId;
    String adUnitId = null;
    String facebookAdUnitId = null;
    String interstitialAdUnitId = null;
    String adMostPublisherId = "";
    String adMostBannerId = "";
    String adMostInterstitialId = "";
    String facebookInterstitialId = null;
    String adUnitIdList = null;
    String adUnitIdArticle = null;
    /**
     * Default used until a trial-days attribute is parsed through TrialDays.getTrialDays.
     */
    int trialDays = 1;
    String inAppId = null;
    String inAppIdYearly = null;
    String inAppIdMonthChargedYearly = null;
    String inAppIdYearly20 = null;
    String inAppIdWeekly = null;
    String inAppIdMonthly = null;
    String inAppIdQuarterly = null;
    String inAppIdYearlyPromo = null;
    String inAppIdMonthlyPromo = null;
    String inAppIdQuarterlyPromo = null;
    String inAppIdMonthChargedYearlyPromo = null;
    String inAppIdYearly20Promo = null;
    String inAppIdTrial = null;
    String inAppIdMonthPromo = null;
    String inAppIdYearly10Promo = null;
    private String admobNativeId;
    private String admobRewardId;
    private String admobRewardInterstitialId;
    String inAppIdYearlyMonthlyIntroPrice = null;
    String appKey = null;
    /**
     * Set to true as soon as any dictionary tag carries a premium-url attribute, whatever its
     * value. Nothing here ever clears it.
     */
    boolean premium = false;
    /**
     * Built-in default, replaced when the root tag has a userguide attribute.
     */
    String userGuideUrl = "http://docs.example/help/dictionaries/common/android/v5/index.html";
    boolean notificationsEnabled = false;
    String homeUrl = null;
    /**
     * Rebuilt on every root tag. It stays null unless a product-id of zero or more was given.
     */
    ProductSite productSite = null;
    /**
     * A single instance, returned by createParserFactory on every call.
     */
    DefaultParserFactory parserFactory = new DefaultParserFactory();
    /**
     * Created once in the constructor, and handed out as the same object by every
     * createAudioWriter call.
     */
    FileAudioWriter audioWriter;
    /**
     * Always the application context, taken from whatever context the constructor received.
     */
    Context context;
    Handler handler;
    ErrorListener errorListener;

    /**
     * Looks up an XML resource named "dictionary" in another package's resources and parses it
     * into list. If the lookup itself fails (unknown package, missing resources), the error is
     * printed and the list is left untouched. Errors raised while parsing do propagate to the
     * caller.
     */
    private void loadResourceDictionaries(String pkg, Vector<Dictionary> list)
            throws XmlPullParserException, IOException {

        XmlResourceParser rdr = null;

        try {
            PackageManager pm = context.getPackageManager();

            Resources resources = pm.getResourcesForApplication(pkg);

            // getIdentifier returns 0 when there is no such resource, so rdr stays null and
            // nothing is parsed.
            int id = resources.getIdentifier("dictionary", "xml", pkg);
            if (id != 0) {
                rdr = resources.getXml(id);
            }

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        if (rdr != null) {
            String str = "Found resource xml in package " + pkg;
            try {
                parseDictionaries(rdr, list);
            } finally {
                rdr.close();
            }
        }
    }

    /**
     * Walks the pull parser's events and tracks tag depth in level. Depth 1 must be the
     * dictionaries root, whose attributes fill this catalog's fields. Each depth-2 dictionary tag
     * adds one Dictionary to list, and deeper tags or other depth-2 tags are ignored. Example:
     * <dictionaries a="..."><dictionary name="x" url="y"/></dictionaries> goes to level 1 (root
     * read), then level 2 (one entry added), then back to 1 and 0.
     */
    private void parseDictionaries(XmlPullParser xp, Vector<Dictionary> list)
            throws XmlPullParserException, IOException {

        int evtype = xp.getEventType();

        int level = 0;

        // The loop starts from the current event without advancing, so a parser already sitting on
        // START_DOCUMENT is handled. Each pass ends with xp.next().
        while (evtype != XmlPullParser.END_DOCUMENT) {
            switch (evtype) {

            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:

                level++;
                String tag = xp.getName();

                if (level == 1) {
                    // root tag
                    if (tag.equals("dictionaries") == false) {
                        throw new XmlPullParserException(
                                "Expected 'dictionaries' tag", xp, null);
                    }

                    // -1 means "not given". A ProductSite is made only when product-id parses to
                    // zero or more, and siteId may stay -1 even then.
                    int productId = -1;
                    int siteId = -1;

                    int count = xp.getAttributeCount();
                    int i;

                    for (i = 0; i < count; i++) {
                        String name = xp.getAttributeName(i);
                        String value = xp.getAttributeValue(i);

                        if (name.equals("product-id")) {
                            // Integer.valueOf throws NumberFormatException on a non-numeric value.
                            // Nothing catches it here, so it aborts the parse and reaches
                            // loadDictionaryInfos.
                            productId = Integer.valueOf(value);
                        } else if (name.equals("site-id")) {
                            siteId = Integer.valueOf(value);
                        } else if (name.equals("disable-toc")
                                && value.equalsIgnoreCase("yes")) {
                            tocEnabled = false;
                        } else if (name.equals("disable-index")
                                && value.equalsIgnoreCase("yes")) {
                        } else if (name.equals("native-ad-unit-id")) {
                            // Only the native and banner ad ids go through resolveAdUnitId; every
                            // other id is stored exactly as written.
                            nativeAdUnitId = resolveAdUnitId(value);
                        } else if (name.equals("ad-unit-id")) {
                            adUnitId = resolveAdUnitId(value);
                        } else if (name.equals("ad-unit-id-facebook")) {
                            facebookAdUnitId = value;
                        } else if (name.equals("interstitial-ad-unit-id")) {
                            interstitialAdUnitId = value;
                        } else if (name.equals("ad-most-publisher-id")) {
                            adMostPublisherId = value;
                        } else if (name.equals("ad-most-banner-id")) {
                            adMostBannerId = value;
                        } else if (name.equals("ad-most-intersitial-id")) {
                            adMostInterstitialId = value;
                        } else if (name.equals("facebook-interstitial-id")) {
                            facebookInterstitialId = value;
                        } else if (name.equals("ad-unit-id-list")) {
                            adUnitIdList = value;
                        } else if (name.equals("ad-unit-id-article")) {
                            adUnitIdArticle = value;
                        }  else if (name.equals("ad-id-admob-native")) {
                            admobNativeId = value;
                        }  else if (name.equals("ad-id-admob-reward")) {
                            admobRewardId = value;
                        }  else if (name.equals("ad-id-admob-reward-interstitial")) {
                            admobRewardInterstitialId = value;
                        } else if (name.equals("advertising-url")) {
                            // Having this attribute at all fails the whole load:
                            // loadDictionaryInfos catches the exception, reports it through
                            // onError and returns no dictionaries.
                            throw new RuntimeException("OPS! Use show-ads='yes'");
                        } else if (name.equals("word-of-the-day")) {
                            String wodUrl = new String(value);
                        } else if (name.equals("home")) {
                            homeUrl = new String(value);
                        } else if (name.equals("trial-days")) {
                            try {
                                // A NumberFormatException from TrialDays.getTrialDays becomes a
                                // RuntimeException with a fixed message, which also ends the
                                // parse.
                                trialDays = TrialDays.getTrialDays(context, value);
                            } catch (NumberFormatException nfe) {
                                throw new RuntimeException(
                                        "OPS! trial-days must be a number");
                            }
                        } else if (name.equals("in-mobi")
                                && value.equalsIgnoreCase("yes")) {
                        } else if (name.equals("in-app-id")) {
                            inAppId = value;
                        } else if (name.equals("in-app-personal-promo")) {
                        } else if (name.equals("app-key")) {
                            appKey = value;
                        } else if (name.equals("huawei-app-id")) {
                        } else if (name.equals("huawei-iap-public-key")) {
                        } else if (name.equals("facebook-app-id")) {
                        } else if (name.equals("userguide")) {
                            userGuideUrl = value;
                        } else if (name.equals("notifications")
                                   && value.equalsIgnoreCase("yes")) {
                            notificationsEnabled = true;
                        } else if (name.equals("in-app-id-yearly")) {
                            inAppIdYearly = value;
                        } else if (name.equals("in-app-id-month-charged-yearly")) {
                            inAppIdMonthChargedYearly = value;
                        } else if (name.equals("in-app-id-yearly-20")) {
                            inAppIdYearly20 = value;
                        } else if (name.equals("in-app-id-weekly")) {
                            inAppIdWeekly = value;
                        } else if (name.equals("in-app-id-monthly")) {
                            inAppIdMonthly = value;
                        } else if (name.equals("in-app-id-quarterly")) {
                            inAppIdQuarterly = value;
                        } else if (name.equals("in-app-id-yearly-promo")) {
                            inAppIdYearlyPromo = value;
                        } else if (name.equals("in-app-id-month-charged-yearly-promo")) {
                            inAppIdMonthChargedYearlyPromo = value;
                        } else if (name.equals("in-app-id-yearly-20-promo")) {
                            inAppIdYearly20Promo = value;
                        } else if (name.equals("in-app-id-trial")) {
                            inAppIdTrial = value;
                        } else if (name.equals("in-app-id-month-promo")) {
                            inAppIdMonthPromo = value;
                        } else if (name.equals("in-app-id-yearly-10-promo")) {
                            inAppIdYearly10Promo = value;
                        } else if (name.equals("in-app-id-yearly-monthly-intro-price")) {
                            inAppIdYearlyMonthlyIntroPrice = value;
                        } else if (name.equals("in-app-id-monthly-promo")) {
                            inAppIdMonthlyPromo = value;
                        } else if (name.equals("in-app-id-quarterly-promo")) {
                            inAppIdQuarterlyPromo = value;
                        }
                    }

                    // Reset before it is rebuilt, so a root tag without product-id leaves no
                    // ProductSite from earlier.
                    productSite = null;
                    if (productId >= 0) {
                        productSite = new ProductSite(productId, siteId);
                    }
                } else if (level == 2) {
                    // Flag attributes count only when their value is "yes" in any letter case.
                    // Attributes the code does not list are skipped silently.
                    if (tag.equals("dictionary")) {
                        // Dictionary tag

                        int productId = -1;
                        int siteId = -1;
                        String name = null;
                        String lang = null;
                        String conversionUrl = null;
                        String audioServerUri = null;
                        String url = null;
                        String premiumUrl = null;
                        String downloadPremiumUrl = null;
                        boolean isPremiumDB = false;

                        int count = xp.getAttributeCount();
                        int i;

                        for (i = 0; i < count; i++) {
                            String attrname = xp.getAttributeName(i);
                            // Every value, including name and the numeric ids, goes through
                            // DownloadService.resolveServerUrl before it is matched or parsed.
                            String value = DownloadService.resolveServerUrl(context, xp.getAttributeValue(i));

                            if (attrname.equals("product-id")) {
                                productId = Integer.valueOf(value);
                            } else if (attrname.equals("site-id")) {
                                siteId = Integer.valueOf(value);
                            } else if (attrname.equals("name")) {
                                name = value;
                            } else if (attrname.equals("lang")) {
                                lang = value;
                            } else if (attrname.equals("url")) {
                                // The attribute names and the local names cross over here. url
                                // fills conversionUrl and download-url fills url; premium-url
                                // fills downloadPremiumUrl and premium-download-url fills
                                // premiumUrl. They are passed to Dictionary in the order shown
                                // below.
                                conversionUrl = value;
                            } else if (attrname.equals("audio-server-uri")) {
                                audioServerUri = value;
                            } else if (attrname.equals("download-url")) {
                                url = value;
                            } else if (attrname.equals("premium-url")) {
                                premium = true;
                                downloadPremiumUrl = value;
                            } else if (attrname.equals("premium-download-url")) {
                                premiumUrl = value;
                            } else if (attrname.equals("premium-db")
                                    && value.equalsIgnoreCase("yes")) {
                                isPremiumDB = true;
                            }
                        }

                        // name and url are required. Missing either one throws, which ends the
                        // parse, and loadDictionaryInfos then returns an empty catalog.
                        if (name == null) {
                            throw new XmlPullParserException(
                                    "Expected 'name' attribute", xp, null);
                        }
                        if (conversionUrl == null) {
                            throw new XmlPullParserException(
                                    "Expected 'url' attribute", xp, null);
                        }

                        // lang, audioServerUri and both download URLs may be null here, and the
                        // ids are -1 when not given.
                        list.add(new Dictionary(name, lang, productId, siteId,
                                conversionUrl, audioServerUri, url,
                                downloadPremiumUrl, premiumUrl, isPremiumDB));
                    }
                }
                break;

            case XmlPullParser.END_TAG:
                // Each closing tag lowers the depth, so the next child tag of the root is seen at
                // level 2 again.
                level--;
                break;

            case XmlPullParser.TEXT:
                break;

            default:
                break;

            }
            evtype = xp.next();
        }
    }

    /**
     * listener goes to the base class. errorListener receives every error passed to onError, which
     * calls it without a null check, so it must not be null.
     */
    public DictionaryCatalog(Context ctx, LookupListener listener, ErrorListener errorListener) {
        super(listener);
        this.context = ctx.getApplicationContext();
        // All load callbacks are re-posted through this handler, so the superclass handlers and
        // close() run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.errorListener = errorListener;
        audioWriter = new FileAudioWriter();
    }

    /**
     * The in-app getters without a getDictionaries() call only return the field. They give null
     * until parseDictionaries has filled it.
     */
    public String getInAppIdMonthly() {
        return inAppIdMonthly;
    }

    public String getInAppIdMonthlyPromo() {
        return inAppIdMonthlyPromo;
    }

    public String getInAppIdQuarterly() {
        return inAppIdQuarterly;
    }

    @Override
    public StreamSourceFactory createStreamSourceFactory() {
        // Returns the shared factory instance, which close() resets.
        return UrlStreamSourceFactory.getInstance();
    }

    public String getInAppIdQuarterlyPromo() {
        return inAppIdQuarterlyPromo;
    }

    @Override
    protected void onError(Throwable ex) {
        // Used both by loadDictionaryInfos, on the calling thread, and by any base-class path that
        // reports through onError.
        errorListener.reportError(ex);
    }

    public String getInAppIdTrial() {
        return inAppIdTrial;
    }

    public String getInAppIdWeekly() {
        return inAppIdWeekly;
    }

    public String getInAppIdYearly() {
        return inAppIdYearly;
    }

    public String getInAppIdYearly20() {
        return inAppIdYearly20;
    }

    public String getInAppIdYearly20Promo() {
        return inAppIdYearly20Promo;
    }

    public String getInAppIdYearlyPromo() {
        return inAppIdYearlyPromo;
    }

    public String getInAppIdYearlyMonthlyIntroPrice() {
        return inAppIdYearlyMonthlyIntroPrice;
    }

    public String getInAppIdYearly10Promo() {
        return inAppIdYearly10Promo;
    }

    public String getInterstitialAdUnitId() {
        // Calls getDictionaries() before reading the field, as the other ad getters do; the in-app
        // getters above do not.
        getDictionaries();
        return interstitialAdUnitId;
    }

    public String getFacebookInterstitialId() {
        getDictionaries();
        return facebookInterstitialId;
    }

    public String getNativeAdUnitId() {
        getDictionaries();
        return nativeAdUnitId;
    }

    public String getProductName() {
        // Reads from the base class's dictionary object, so a dictionary must be open.
        return dictionary.getProductName();
    }

    /**
     * Adds one check to the base load. When the table of contents is disabled but the open
     * dictionary reports content, loading stops with a RuntimeException instead of returning true.
     * In every other case it returns the base class's result.
     */
    @Override
    boolean loadListItems() throws DictionaryException, FormatException,
            RecordException, IOException {
        if (super.loadListItems()) {
            if (!isTocEnabled() && dictionary.containsContent(Counter.shared, Counter.shared)) {
                throw new RuntimeException(
                        "WARNING: Disabled content found");
            }
            return true;
        }
        return false;
    }

    public String getCacheLocation() {
        // Another name for getCachePath.
        return getCachePath();
    }

    public int getTrialDays() {
        // Returns the parsed value, or 1 if the resource had no trial-days attribute.
        getDictionaries();
        return trialDays;
    }

    public String getUserGuideUrl() {
        getDictionaries();
        return userGuideUrl;
    }

    public boolean isNotificationsEnabled() {
        // True only if the root tag had notifications="yes". No getDictionaries() call is made
        // first.
        return notificationsEnabled;
    }

    public boolean isPremium() {
        // Reflects only the premium-url attributes parsed so far.
        return premium;
    }

    public boolean isTocEnabled() {
        getDictionaries();
        return tocEnabled;
    }

    // Sony devices get their own ad unit id
    String resolveAdUnitId(String adUnitId) {
        // Both comparisons ignore letter case. Any other id, or a device from another
        // manufacturer, comes back unchanged. The parameter hides the adUnitId field, so the field
        // itself is not touched.
        if (adUnitId.equalsIgnoreCase("AD_UNIT_ID_PLACEHOLDER") &&
            Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            adUnitId = "SONY_AD_UNIT_ID_PLACEHOLDER";
        }
        return adUnitId;
    }

    /**
     * Returns 1 when cachePath is exactly the internal cache directory of ctx, and 0 otherwise,
     * including when cachePath is null. These are the same codes that selectCacheDirectory
     * accepts.
     */
    public int getCacheLocationType(Context ctx) {
        if (ctx.getCacheDir().getAbsolutePath().equals(cachePath))
            return 1;
        else
            return 0;
    }

    /**
     * For the open dictionary, it asks the live dictSource. For any other name, it opens a fresh
     * record source through openDictionaryFile only to ask needsDownload; if the file is already
     * in cachePath, that is a FileRecordSource. An unknown name or any exception gives false.
     */
    public boolean isDictionaryDownloaded(String dictName) {
        if (getCurrentDictionaryName() != null
                && getCurrentDictionaryName().equals(dictName)) {
            return !dictSource.needsDownload();
        } else {
            Dictionary dictInfo = findDictionaryByName(dictName);
            if (dictInfo == null)
                return false;
            try {
                return !openDictionaryFile(dictInfo).needsDownload();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Type 0 picks external storage, using the first folder that exists: a visible vendor folder,
     * then a hidden dot-prefixed one, then a "cache" folder under the app's external files
     * directory. Type 1 picks the internal cache directory. Any other code throws
     * IllegalArgumentException.
     */
    public void selectCacheDirectory(Context ctx, int locationType) {

        switch (locationType) {
        case 0:
            File storageDir = new File(Environment.getExternalStorageDirectory()
                    + "/Vendor Data/" + ctx.getPackageName());
            if (!storageDir.exists()) {
                storageDir = new File(Environment.getExternalStorageDirectory()
                            + "/.Vendor Data/" + ctx.getPackageName());
            }
            if (!storageDir.exists()) {
                // Fall back to a cache folder in the app's external files directory
                File extCacheDir = ctx.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is unavailable. The current
                // cachePath is then kept, and if that is also null, storageDir stays the hidden
                // vendor path.
                if (extCacheDir != null) {
                    storageDir = new File(extCacheDir, "cache");
                } else if (getCachePath() != null) {
                    storageDir = new File(getCachePath());
                }
            }
            // setCachePath also creates the chosen directory, so a folder that did not exist
            // before is made here.
            setCachePath(storageDir.getPath());
            break;
        case 1:
            setCachePath(ctx.getCacheDir().getAbsolutePath());
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onLoadFinished(AsyncRecordSource ar, Throwable ex) {
        class StatusPoster implements Runnable {
            public StatusPoster(DownloadingRecordSource ar, Throwable ex) {
                this.ar = ar;
                this.ex = ex;
            }

            /**
             * Runs on the main looper. The base class handles the result first, and then only the
             * currently open source is checked against dictSource as it stands at run time. A
             * RecordException from that source closes the engine, while other errors and stale
             * sources are left to the base handling.
             */
            public void run() {
                DictionaryCatalog.super.onLoadFinished(ar, ex);

                if (ar != dictSource)
                   return;

                if (ex != null) {
                    if (RecordException.class.isInstance(ex)) {
                        close();
                    }
                }
            }

            DownloadingRecordSource ar;
            Throwable ex;
        };

        handler.post(new StatusPoster((DownloadingRecordSource) ar, ex));
    }

    /**
     * Deletes each listed dictionary's file under cachePath. Missing files and failed deletes are
     * passed over without any report.
     */
    public void deleteCachedFiles() {
        Dictionary[] dicts = getDictionaries();
        Dictionary dict;
        int i;

        for (i = 0; i < dicts.length; i++) {
            dict = dicts[i];
            File localFile = new File(cachePath + "/" + dict.getFileName());
            localFile.delete();
        }
    }

    /**
     * The whole directory tree is created if needed. An existing directory is left as it is.
     */
    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
        new File(getCachePath()).mkdirs();
    }

    @Override
    public Settings createSettings() {
        // A new DefaultSettings object is made on every call.
        return new DefaultSettings();
    }

    public String getAdMostBannerId() {
        getDictionaries();
        return adMostBannerId;
    }

    @Override
    public void onComplete(final Throwable ex) {
        class ErrorPoster implements Runnable {
            public ErrorPoster(Throwable ex) {
                this.ex = ex;
            }

            public void run() {
                DictionaryCatalog.super.onComplete(ex);

            }

            Throwable ex;
        };

        handler.post(new ErrorPoster(ex));
    }

    public String getAdMostInterstitialId() {
        getDictionaries();
        return adMostInterstitialId;
    }

    @Override
    public void onAborted(final Throwable ex) {
        class FailurePoster implements Runnable {
            public FailurePoster(Throwable ex) {
                this.ex = ex;
            }

            public void run() {
                DictionaryCatalog.super.onAborted(ex);
            }

            Throwable ex;
        };

        handler.post(new FailurePoster(ex));
    }

    public String getAdMostPublisherId() {
        getDictionaries();
        return adMostPublisherId;
    }

    public String getAdUnitId() {
        getDictionaries();
        return adUnitId;
    }

    public String getAdmobNativeId() {
        getDictionaries();
        return admobNativeId;
    }

    public String getAdmobRewardId() {
        getDictionaries();
        return admobRewardId;
    }

    @Override
    public void close() {
        // After the base close, reset is called on the shared sound store and stream source
        // factory, which createSoundStore and createStreamSourceFactory hand out.
        super.close();

        SoundStoreImpl.reset();
        UrlStreamSourceFactory.reset();
    }

    public String getAdmobRewardInterstitialId() {
        getDictionaries();
        return admobRewardInterstitialId;
    }

    public String getAdUnitIdArticle() {
        getDictionaries();
        return adUnitIdArticle;
    }

    public String getFacebookAdUnitId() {
        getDictionaries();
        return facebookAdUnitId;
    }

    @Override
    protected Decoder createDecoder(String charsetName) {
        // Builds a new decoder for the given charset on each call.
        return new CharsetStepDecoder(charsetName);
    }

    public String getAdUnitIdList() {
        getDictionaries();
        return adUnitIdList;
    }

    public String getAppKey() {
        getDictionaries();
        return appKey;
    }

    @Override
    protected AsyncRecordSource openDictionaryFile(Dictionary di)
            throws Exception {
        // A complete file named after the dictionary in cachePath is read directly. Otherwise a
        // FileSystemCache keyed by that file name in cachePath backs a downloading source, and
        // this catalog is passed to that source.
        File localFile = new File(cachePath + "/" + di.getFileName());
        if (localFile.isFile()) {
            return new FileRecordSource(localFile);
        } else {
            String dictName = di.getFileName();

            FileSystemCache cache = new FileSystemCache(dictName, cachePath);

            // The paid version prefers the premium URL. Example: paid, with getPremiumUrl() null,
            // falls back to getUrl(); an unpaid build always uses getUrl().
            String baseUrl = MSDictApp.isPaidVersion(context) ? di.getPremiumUrl() : di.getUrl();
            if (baseUrl == null)
                baseUrl = di.getUrl();

            return new DownloadingRecordSource(baseUrl, cache, this);
        }
    }

    @Override
    public Dictionary[] loadDictionaryInfos() {
        Vector<Dictionary> dicts = new Vector<Dictionary>();

        try {
            loadResourceDictionaries(context.getPackageName(), dicts);
            Dictionary[] elements = new Dictionary[dicts.size()];
            dicts.copyInto(elements);
            return elements;
        } catch (Exception e) {
            // Reported synchronously on the calling thread, unlike the load callbacks below, which
            // are posted to the main looper. Callers then see an empty catalog.
            onError(e);
            return new Dictionary[0];
        }
    }

    public ProductSite getProductSite() {
        // Null unless the root tag had a product-id of zero or more.
        getDictionaries();
        return productSite;
    }

    public String getCachePath() {
        return cachePath;
    }

    public Context getContext() {
        return context;
    }

    public short getFormatFlags() {
        // A value of 0 means the dictionary sets no flags, so its default format is returned in
        // their place.
        short formatFlags = dictionary.getFormatFlags();
        if (formatFlags == 0) {
            formatFlags = dictionary.getDefaultFormat();
        }
        return formatFlags;
    }

    public ArticleDocument openDictionaryAbout() throws DictionaryException {
        // The decoder is built from the open dictionary's charset on every call.
        return dictionary.openAbout(createDecoder(dictionary.getCharset()));
    }

    public short getFormatDefault() {
        return dictionary.getDefaultFormat();
    }

    @Override
    public AudioWriter createAudioWriter() {
        return audioWriter;
    }

    public short getStorageMode() {
        return dictionary.getStorageMode();
    }

    @Override
    public SoundStore createSoundStore() {
        // The store is obtained with this catalog passed in, and close() resets it.
        return SoundStoreImpl.getInstance(this);
    }

    public ArticleDocument openDictionaryDescription() throws DictionaryException {
        // Like openDictionaryAbout, this builds a new decoder from the open dictionary's charset
        // for each call.
        return dictionary.openDescription(createDecoder(dictionary.getCharset()));
    }

    public String getCurrentDictionaryName() {
        // Null when no dictionary is open, which makes isDictionaryDownloaded take its
        // open-a-fresh-source path.
        return isOpen() ? currentDictionary.getName() : null;
    }

    public String getHomeUrl() {
        // Set from the root tag's home attribute, and returned without a getDictionaries() call.
        return homeUrl;
    }

    public String getInAppId() {
        getDictionaries();
        return inAppId;
    }

    public String getInAppIdMonthChargedYearly() {
        return inAppIdMonthChargedYearly;
    }

    @Override
    protected ParserFactory createParserFactory() {
        // The same instance every time, so any state it holds is shared by all parsers it creates.
        return parserFactory;
    }

    public String getInAppIdMonthChargedYearlyPromo() {
        return inAppIdMonthChargedYearlyPromo;
    }

    public String getInAppIdMonthPromo() {
        return inAppIdMonthPromo;
    }

    /**
     * The product-id and site-id pair from the root dictionaries tag. siteId is -1 when only
     * product-id was given.
     */
    public static class ProductSite {

        int productId;
        int siteId;
        public ProductSite(int productId, int siteId) {
            this.productId = productId;
            this.siteId = siteId;
        }

        public int getProductId() {
            return productId;
        }

        public int getSiteId() {
            return siteId;
        }
    }

    /**
     * Receives errors from onError, on whatever thread onError was called.
     */
    public static interface ErrorListener {
        void reportError(Throwable ex);
    }
}
