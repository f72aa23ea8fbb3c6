/*
 * Central access point to the dictionary catalog: it owns one shared DictionaryCatalog and wraps
 * most of its state and product-id getters, manages cache storage and cache-version preferences,
 * and decides how a looked-up word opens the main activity. Lookups run one at a time as
 * DictionaryTask objects. enqueue pushes them onto a pending list, LookupProcessor promotes one to
 * headRequest on the main-thread handler and hands its key to the catalog, and LookupListenerImpl
 * forwards every catalog callback to that head. finish() clears the head and reschedules the
 * processor. All of this state lives in the singleton from getInstance, and the queue fields are
 * touched without locking, so callers are expected to stay on the main thread.
 */
package com.fenlerel.msdict.viewer.catalog;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.popup.PopupManager;
import app.config.SettingsFacade;
import app.popup.document.ArticleDocument;

import com.fenlerel.billing.BillingCheck;
import com.fenlerel.billing.SkuType;
import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.core.cache.query.ParsedQuery;
import com.fenlerel.msdict.core.cache.query.QueryInfo;
import com.fenlerel.msdict.dictionary.cache.ArticleFragment;
import com.fenlerel.msdict.cache.store.FileSystemCache;
import com.fenlerel.msdict.helpers.PromoMessages;
import com.fenlerel.msdict.helpers.TrialDays;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess"})
public class LookupManager {
	// The singleton; it is assigned in getInstance before initStorage runs so that initStorage's
	// own getInstance call gets this object back instead of recursing.
	static LookupManager instance;
	// A single object serves as both the lookup listener and the error listener of the catalog;
	// LookupProcessor restores it if the catalog's listener was replaced.
	final LookupListenerImpl listener = new LookupListenerImpl();
	DictionaryCatalog service;
	// The task whose query the catalog is handling now, or null when idle; every listener callback
	// is routed to it.
	protected DictionaryTask headRequest;
	// Head of a singly linked list chained through DictionaryTask.next, newest task first, so the
	// last enqueued task runs next.
	protected DictionaryTask pendingRequest;
	Handler handler = new Handler(Looper.getMainLooper());

	// Posted to the main-looper handler whenever work may be waiting; it starts at most one task
	// per run.
	Runnable processor = new LookupProcessor();

	/**
	 * Prepares the index for the specified URL, optionally invoking callback
	 *
	 * @param onDone  callback to invoke when the URL is not indexed yet, or null
	 * @param context context to use to process the URL
	 * @param url     URL to process, may be null
	 */
	@SuppressWarnings("WeakerAccess")
	public static void prepareIndex(Context context, String url, final Runnable onDone) {
		if (url != null) {
			// A URL without "&idx=" has no entry number yet, so a task is queued to resolve it;
			// the check happens only when the catalog reports a position.
			if (!hasIndexParam(url)) {
				DictionaryTask task = new DictionaryTask(url) {
					@Override
					protected Context getContext() {
						return context;
					}

					@Override
					public void onPosition(int index) {
						saveIndex(context, url, index);
					}

					private void saveIndex(Context context, String url, int index) {
						if (url != null) {
							String indexUrl = null;
							// The position replaces everything from "&txt=" onward:
							// "dict?q=a&txt=cat" with position 7 becomes "dict?q=a&idx=7". If the
							// URL has no "&txt=", nothing is built and onDone is not run.
							int pos = url.lastIndexOf("&txt=");
							if (pos != -1) {
								indexUrl = url.substring(0, pos) + "&idx=" + index;
							}
							if (onDone != null && indexUrl != null) {
								if (!isIndexed(context, indexUrl)) {
									onDone.run();
								}
							}
						}
					}
				};
				getInstance(context).enqueue(task);
			} else if (onDone != null) {
				if (!isIndexed(context, url)) {
					onDone.run();
				}
			}
		} else if (onDone != null) {
			// With no URL there is nothing to check, so the callback runs at once.
			onDone.run();
		}
	}

	public static boolean isDownloaded(Context context, String url) {
		// Only the entry number of the URL's query matters, not the URL text.
		LookupManager manager = getInstance(context);
		return manager.isWordCached(entryIndex(url));
	}

	public static boolean isIndexed(Context context, String url) {
		LookupManager manager = getInstance(context);
		// This uses the same entry number as isDownloaded but checks the definition cache instead
		// of the word cache.
		return manager.isDefinitionCached(entryIndex(url));
	}

	// The "idx=" number of the URL's query, -1 when it has none.
	private static int entryIndex(String url) {
		QueryInfo query = new QueryInfo();
		query.parse(ParsedQuery.parse(url).getQuery());
		return query.getNumber();
	}

	private static boolean hasIndexParam(String url) {
		return url != null && url.contains("&idx=");
	}

	public static int parseIndex(String url) {
		int result = -1;
		String token = "idx=";
		// The search matches the first "idx=" anywhere, and everything after it must be an
		// integer. "dict?q=a&idx=42" gives 42, a URL without the token gives -1, and trailing text
		// makes Integer.valueOf throw NumberFormatException.
		int pos = url.indexOf(token);
		if (pos != -1) {
			pos += token.length();
			String part = url.substring(pos);
			Integer index = Integer.valueOf(part);
			result = index;
		}
		return result;
	}

	public static String getQueryPart(String url) {
		String query = null;
		// The result keeps the '?': "dict?q=a" gives "?q=a", and getBaseUrl gives "dict". Both
		// return null when there is no '?'.
		int pos = url.indexOf("?");
		if (pos != -1) {
			query = url.substring(pos);
		}
		return query;
	}

	public static String getBaseUrl(String url) {
		String base = null;
		int pos = url.indexOf("?");
		if (pos != -1) {
			base = url.substring(0, pos);
		}
		return base;
	}

	public static boolean isCacheVersionCurrent(Context context) {
		final String PREFKEY_DIRTY_CACHE_VERSION = "PREFKEY_DIRTY_CACHE_VERSION";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference reads as -1, so the cache counts as current only once
		// saveDirtyCacheVersion has stored a version code at least as high as the running app's.
		int dirtyCacheVersion = prefs.getInt(PREFKEY_DIRTY_CACHE_VERSION, -1);
		int curAppVersion = AppUtils.getVersionCodeQuietly(context);
		return dirtyCacheVersion >= curAppVersion;
	}

	/**
	 * Returns the shared instance, creating it and setting up its storage on first use
	 *
	 * @param context the context to access the files
	 */
	@SuppressWarnings("WeakerAccess")
	public static LookupManager getInstance(Context context) {
		if (instance == null) {
			// The instance must be assigned before initStorage, which fetches it through
			// getInstance again.
			instance = new LookupManager(context);
			initStorage(context);
		}

		return instance;
	}

	LookupManager(Context context) {
		// The application context is kept rather than the caller's, so the long-lived singleton
		// does not hold on to an activity.
		service = new DictionaryCatalog(context.getApplicationContext(), listener, listener);
	}

	public interface Callback {
		void onComplete();
	}

	/**
	 * Queues a lookup of the URL
	 *
	 * @param context   the context the task runs in
	 * @param url       an URL to execute
	 * @param onDone    the callback passed to the task
	 */
	public void lookupAsync(Context context, String url, Runnable onDone) {
		DictionaryTask task = new CallbackEngineBase(url, onDone) {
			@Override
			protected Context getContext() {
				return context;
			}
		};
		enqueue(task);
	}

	/**
	 * Looks up the word in the best dictionary that has it, otherwise starts the search activity
	 */
	public void lookupWord(Context context, String word) {
		// Needs at least one dictionary. The preferred dictionary wins when it has the word, then
		// the first that has it; otherwise a search starts in the dictionary that was open before
		// checkLookup switched it.
		String open = MSDictApp.getLastOpenDictName(context);
		Dictionary selected = chooseDictionary(context);
		// When chooseDictionary returns nothing, the first dictionary's name is the fallback,
		// which throws if the catalog lists no dictionaries.
		String baseUrl = (selected != null) ? selected.getName() : getDictionaries()[0].getName();
		if (getDictionaries().length == 1) {
			// With one dictionary, checkLookup opens it if needed and the word either opens as a
			// lookup there or falls back to a search.
			if (checkLookup(0, word)) {
				launchLookupActivity(context, baseUrl, word);
			} else {
				launchSearchActivity(context, word);
			}
		} else {
			// fail0 is true when the chosen dictionary is not the first one. Each checkLookup call
			// may switch the open dictionary, so after these two calls dictionary 1 may be the
			// open one.
			boolean fail0 = !getDictionaries()[0].getName().equals(baseUrl);
			boolean avail0 = checkLookup(0, word);
			boolean avail1 = checkLookup(1, word);
			// If the chosen dictionary has the word, baseUrl stays as chosen. Otherwise dictionary
			// 0 is tried before dictionary 1, and null means neither has it.
			if ((!fail0 && avail0) || (fail0 && avail1)) {
				// already in the target dictionary
			} else {
				if (avail0) {
					baseUrl = getDictionaries()[0].getName();
				} else if (avail1) {
					baseUrl = getDictionaries()[1].getName();
				} else {
					baseUrl = null;
				}
			}
			if (baseUrl != null) {
				launchLookupActivity(context, baseUrl, word);
			} else {
				// Both checks may have switched the catalog away from the dictionary the user had
				// open, so it is reopened before the search activity starts.
				reopen(open);
				launchSearchActivity(context, word);
			}
		}
	}

	private boolean checkLookup(int index, String word) {
		// This has a side effect: it closes the catalog and opens the dictionary at index unless
		// that one is already current. The result needs the dictionary open, the catalog fully
		// cached and the word present locally.
		if (!getDictionaries()[index].getName().equals(getCurrentLookup())) {
			resetService();
			lookupAt(index);
		}
		return hasIndex() && isFullyCached() && isLocal(word);
	}

	/** Opens the named dictionary again when another one is current. */
	public void reopen(String name) {
		for (int i = 0; i < getDictionaries().length; i++) {
			// Only a dictionary whose name matches and is not already current gets reopened; a
			// name that matches none leaves the catalog unchanged.
			if (getDictionaries()[i].getName().equals(name) && !name.equals(getCurrentLookup())) {
				resetService();
				lookupAt(i);
			}
		}
	}

	private Dictionary chooseDictionary(Context context) {
		Dictionary[] dictionaries = getDictionaries();
		int defaultChoice = 0;
		// Index 1 is picked only when exactly two dictionaries exist, the second one passes
		// isAvailableFor, and the "LastOpenDict" preference is non-empty and differs from the
		// first dictionary's name; in every other case index 0 wins.
		if (dictionaries.length == 2 && isAvailableFor(context, dictionaries[1])) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String key = "LastOpenDict";
			String value = prefs.getString(key, null);
			if (!TextUtils.isEmpty(value) && !value.equals(dictionaries[0].getName())) {
				defaultChoice = 1;
			}
		}
		return dictionaries[defaultChoice];
	}

	private void launchLookupActivity(Context context, String baseUrl, String word) {
		LookupParams client = new LookupParams();
		client.setQuery(word);
		client.setMode((byte) 2);
		// The data URI is the dictionary name, a '?' and the serialized LookupParams carrying the
		// word and mode 2. MainActivity receives it with the DICTIONARY_SEARCH action.
		String encodedBaseUrl = baseUrl + "?" + client.toString();
		Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse(encodedBaseUrl),
				context, MainActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", true);
		context.startActivity(intent);
	}

	private void launchSearchActivity(Context context, String word) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, word);
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void saveDirtyCacheVersion(Context context) {
		final String PREFKEY_DIRTY_CACHE_VERSION = "PREFKEY_DIRTY_CACHE_VERSION";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// This stores the running app's version code, which makes isCacheVersionCurrent return
		// true from now on for this version.
		editor.putInt(PREFKEY_DIRTY_CACHE_VERSION, AppUtils.getVersionCodeQuietly(context));
		editor.apply();
	}

	/**
	 * Sets up the engine to use the cache paths
	 */
	private static void initStorage(Context context) {
		// This is safe to call from getInstance because instance is already set by then, so it
		// returns the same object.
		LookupManager service = LookupManager.getInstance(context);
		DictionaryCatalog engine = service.service;
		String localPath = MSDictApp.getMediaPath();
		if (localPath != null) {
			// A media path, when present, wins and puts the cache under "<media path>/Mobile
			// Systems/<package name>".
			engine.setCachePath(localPath + "/Mobile Systems/" + context.getPackageName());
		} else {
			// Without a media path, the catalog chooses its cache directory, passing 0 when
			// external storage is mounted and 1 otherwise.
			engine.selectCacheDirectory(context, Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 0 : 1);
		}
	}

	public static void clearCache(Context context) {
		LookupManager llmInstance = LookupManager.getInstance(context);
		// The catalog is closed before its files are deleted. Afterwards the download prompt is
		// enabled again and storage is set up afresh, which needs a non-null context.
		llmInstance.resetService();
		DictionaryCatalog apiInstance = llmInstance.service;
		String path = apiInstance.getCachePath();
		if (path != null) {
			FileSystemCache.deleteCache(path);
		}
		if (context != null) {
			PopupManager.setDownloadPromptSuppressed(context, false);
			initStorage(context);
		}
	}

	public String getListItem(int index) {
		return service.getListItem(index);
	}

	public boolean hasMultipleDicts() {
		Dictionary[] dictionaries = getDictionaries();
		for (Dictionary item : dictionaries) {
			final String alias = item.getAlias();
			if (alias != null) {
				// The result is true as soon as one dictionary has an alias that differs from its
				// path, ignoring case; dictionaries with no alias never count.
				if (!item.getPath().equalsIgnoreCase(alias)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isOfflineMode() {
		// Offline mode requires a premium catalog while supportsDirectLookup is false; isOnline is
		// exactly its negation.
		return service.isPremium() && !supportsDirectLookup();
	}

	/**
	 * Determines if the word can be found locally
	 *
	 * @param word the word to search
	 */
	public boolean isLocal(String word) {
		return service.containsWord(word);
	}

	public boolean isFullyCached() {
		return service.isFullyCached();
	}

	public boolean isWordCached(int index) {
		return service.isWordCached(index);
	}

	public boolean isDefinitionCached(int index) {
		return service.isDefinitionCached(index);
	}

	public boolean isDictionaryDownloaded(String dictName) {
		return service.isDictionaryDownloaded(dictName);
	}

	@SuppressWarnings("SameReturnValue")
	public boolean isEnabled() {
		return true;
	}

	public boolean hasDownloads() {
		return service.hasListItems();
	}

	public boolean hasIndex() {
		return service.isOpen();
	}

	public boolean isDictionaryReady() {
		return service.isDictionaryReady();
	}

	public boolean isReady() {
		return service.isDictionaryReady();
	}

	/**
	 * Whether the database can be downloaded: only into external storage
	 */
	public boolean canDownload(Context context) {
		return getCacheLocationType(context) == 0;
	}

	public boolean supportsDirectLookup() {
		Context context = service.getContext();
		int daysSinceInstall = TrialDays.getDaysSinceInstall(context);
		// Both conditions must hold: the app is the Wordnet variant and the days since install
		// reach a fixed threshold.
		return MSDictApp.isWordnet(context) && daysSinceInstall >= 17980;
	}

	/**
	 * Determines if any of the listed product ids is set
	 */
	public boolean hasAnyLink() {
		return getCampaignName() != null
				|| getAltName() != null
				|| getBonusName() != null
				|| getPackName() != null
				|| getPromoName() != null
				|| getSuggestName() != null
				|| getExtraName() != null
				|| getExtraBonusName() != null
				|| getLegacyName() != null
				|| getLinkName() != null;
	}

	/**
	 * Determines if the user has the paid version or is online with fewer than 4 days remaining
	 */
	public boolean isProUser(Context context) {
		RegistrationManager rm = RegistrationManager.getInstance();
		// A paid version always qualifies. Otherwise the user needs a registration manager, online
		// mode and fewer than 4 remaining days, so 3 qualifies and 4 does not.
		return MSDictApp.isPaidVersion(context)
				|| (rm != null && isOnline() && rm.remainingDays() < 4);
	}

	/**
	 * Gets a list of product ids and prices for this app
	 *
	 * @param context the context to use
	 * @return the list of the ids
	 */
	public List<String> buildProductList(Context context) {
		List<String> list = new ArrayList<>();

		// The default lookup id always comes first. Links follow when non-empty, the promo link
		// only if it is not already listed, then each non-null product id, then any non-empty
		// price texts in a fixed order.
		list.add(getDefaultLookupName());

		final String defaultLink = PromoMessages.buildDefaultLink(context);
		if (!TextUtils.isEmpty(defaultLink)) {
			list.add(defaultLink);
		}

		final String promoLink = PromoMessages.buildPromoLink(context);
		if (!list.contains(promoLink)) {
			list.add(promoLink);
		}

		if (getCampaignName() != null) {
			list.add(getCampaignName());
		}
		if (getAltName() != null) {
			list.add(getAltName());
		}
		if (getBonusName() != null) {
			list.add(getBonusName());
		}
		if (getPackName() != null) {
			list.add(getPackName());
		}
		if (getPromoName() != null) {
			list.add(getPromoName());
		}
		if (getSuggestName() != null) {
			list.add(getSuggestName());
		}
		if (getExtraName() != null) {
			list.add(getExtraName());
		}
		if (getLegacyName() != null) {
			list.add(getLegacyName());
		}
		if (getLinkName() != null) {
			list.add(getLinkName());
		}

		String priceYearly20Promo = BillingCheck.getPriceText(context, SkuType.SubscriptionYearly20Promo);
		String priceYearly10Promo = BillingCheck.getPriceText(context, SkuType.SubscriptionYearly10Promo);
		String priceMonthlyPromo = BillingCheck.getPriceText(context, SkuType.SubscriptionMonthPromo);
		String priceMonthly = BillingCheck.getPriceText(context, SkuType.SubscriptionMonthIntro);
		String priceWeekly = BillingCheck.getPriceText(context, SkuType.SubscriptionWeekly);

		if (!TextUtils.isEmpty(priceYearly20Promo)) {
			list.add(priceYearly20Promo);
		}
		if (!TextUtils.isEmpty(priceYearly10Promo)) {
			list.add(priceYearly10Promo);
		}
		if (!TextUtils.isEmpty(priceMonthlyPromo)) {
			list.add(priceMonthlyPromo);
		}
		if (!TextUtils.isEmpty(priceMonthly)) {
			list.add(priceMonthly);
		}
		if (!TextUtils.isEmpty(priceWeekly)) {
			list.add(priceWeekly);
		}

		return list;
	}

	public boolean isOnline() {
		return !isOfflineMode();
	}

	/**
	 * Open dictionary at position
	 *
	 * @param index the dictionary to open
	 */
	public void lookupAt(int index) {
		lookupAtWithCallback(index, null);
	}

	/**
	 * Open dictionary at position
	 *
	 * @param index the dictionary to open
	 * @param onDone    callback passed to the service
	 */
	public void lookupAtWithCallback(int index, final Runnable onDone) {
		Dictionary[] dictionaries = getDictionaries();
		// An index past the end of the dictionary list, or a null list, is ignored, and onDone is
		// then never passed on.
		if (dictionaries != null && dictionaries.length > index) {
			service.openDictionary(dictionaries[index], onDone);
		}
	}

	/**
	 * Open first dictionary
	 */
	public void lookupFirst() {
		lookupAt(0);
	}

	/**
	 * Open first dictionary
	 *
	 * @param onDone    callback passed to the service
	 */
	public void lookupFirstWithCallback(final Runnable onDone) {
		lookupAtWithCallback(0, onDone);
	}

	public void loadWordAsync(int index, final Runnable onDone) {
		service.loadWordAsync(index, onDone);
	}

	public void resetService() {
		service.close();
	}

	public void enqueue(DictionaryTask task) {
		// Re-enqueuing the running task does nothing.
		if (task == headRequest) {
			return;
		}
		// Unlinking first keeps a task in the list at most once; re-enqueuing a waiting task moves
		// it to the front.
		removeRequest(task);
		task.next = pendingRequest;
		pendingRequest = task;
		// While a task runs, the new one only waits; finish() reposts the processor when that task
		// completes.
		if (headRequest != null) {
			return;
		}
		// Removing any earlier post leaves at most one processor run queued. Example: enqueueing A
		// then B before it runs gives the list B→A, so B starts first.
		handler.removeCallbacks(processor);
		handler.post(processor);
	}

	public void removeRequest(DictionaryTask task) {
		// Dropping the running task only clears headRequest without stopping the catalog, so its
		// later callbacks go nowhere.
		if (task == headRequest) {
			headRequest = null;
		} else {
			DictionaryTask requestBefore = null;
			DictionaryTask request = pendingRequest;
			while (request != null) {
				if (task == request) {
					break;
				}
				requestBefore = request;
				request = request.next;
			}
			if (request != null) {
				// The request is found
				final DictionaryTask nextRequest = request.next;
				if (requestBefore != null) {
					requestBefore.next = nextRequest;
				} else {
					pendingRequest = nextRequest;
				}
			}
		}
	}

	class LookupProcessor implements Runnable {
		@Override
		public void run() {
			// The processor must only run while idle; an active head makes it throw.
			if (headRequest != null) {
				throw new RuntimeException("OPS");
			} else {
				headRequest = pendingRequest;
				if (headRequest == null) {
					return;
				}
			}
			// The head is taken off the pending list, and its own next link is left in place.
			pendingRequest = headRequest.next;
			String key = "exec: " + headRequest.getKey();
			final LookupListener current = service.listener;
			// The catalog's listener is switched back to this manager's listener if another one
			// was installed, so callbacks for this query reach headRequest.
			if (current != listener) {
				service.listener = listener;
			}
			// The task's key is the query the catalog handles; results come back asynchronously
			// through LookupListenerImpl.
			service.handleQuery(headRequest.getKey());
		}
	}

	class LookupListenerImpl implements LookupListener, DictionaryCatalog.ErrorListener {
		@Override
		public void begin() {
			// Each callback reads headRequest once into a local, and does nothing when no task is
			// running.
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onStart();
			}
		}

		@Override
		public void onWord(String word) {
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onWord(word);
			}
		}

		@Override
		public void finish() {
			final DictionaryTask l = headRequest;
			if (l != null) {
				// Clearing the head after onComplete is what lets the next processor run start
				// another task.
				l.onComplete();
				headRequest = null;
			}
			// The next task starts through a fresh handler post, not directly, so it runs after
			// the current callback returns.
			if (pendingRequest != null) {
				handler.removeCallbacks(processor);
				handler.post(processor);
			}
		}

		@Override
		public void onStream(String url, int mimeType, InputStream stream) {
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onStream(url, mimeType, stream);
			}
		}

		@Override
		public void reportError(Throwable e) {
			// A failed fetch is reported while no request runs: it goes to the one waiting next.
			final DictionaryTask l = headRequest != null ? headRequest : pendingRequest;
			if (l != null) {
				l.onError(e);
			} else {
				// With no task to notify, the error is only printed.
				e.printStackTrace();
			}
		}

		@Override
		public void onInvalid() {
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onDataPending();
			}
		}

		@Override
		public void onReady() {
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onDictionaryChanged();
			}
		}

		@Override
		public void onTotal(long total, long current) {
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onTotal(total, current);
			}
		}

		@Override
		public void onResult(final String word, final ArticleDocument document, String url) {
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onLoaded(word, document, url);
			}
		}

		@Override
		public void onPosition(int position) {
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onPosition(position);
			}
		}

		@Override
		public void notFound(String url) {
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onNotFound(url);
			}
		}

		@Override
		public void onEndReached() {
			final DictionaryTask l = headRequest;
			if (l != null) {
				l.onDataReady();
			}
		}
	}

	public Dictionary[] getDictionaries() {
		return service.getDictionaries();
	}

	public boolean isAvailableFor(Context context, Dictionary dictionary) {
		// Unlocked dictionaries are always available; locked ones only when no upgrade is needed.
		return dictionary.isLocked()
				? !MSDictApp.isUpgradeNeeded(context)
				: true;
	}

	/**
	 * Finds suited dictionary for language pair.
	 *
	 * @param source language code
	 * @param target language code
	 * @return dictionary or null if not found
	 */
	public Dictionary findDictionary(String source, String target) {
		return service.findDictionaryForLanguage(source, target);
	}

	public ArticleFragment getDictionaryHeader() {
		return service.getDictionaryHeader();
	}

	public int getIndexCount() {
		return service.getFormatDefault();
	}

	public int getDownloadCount() {
		return service.getStorageMode();
	}

	public String getWord(int i) {
		return service.getWord(i);
	}

	public String getEncoding() {
		return service.getEncoding();
	}

	public int getTotalCount() {
		return service.getEntryCount();
	}

	public ArticleDocument getAbout() throws DictionaryException {
		return service.openDictionaryAbout();
	}

	public ArticleDocument getDescription() throws DictionaryException {
		return service.openDictionaryDescription();
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isSyncAvailable() {
		return service.isTocEnabled();
	}

	public int getMaxIndexRange() {
		// Offline mode uses a fixed range of 366; otherwise the catalog's trial days are used.
		return isOfflineMode() ? 366 : service.getTrialDays();
	}

	public String getCurrentLookup() {
		return service.getCurrentDictionaryName();
	}

	public int getListSize() {
		return service.getListSize();
	}

	public String getTitle() {
		return service.getTitle();
	}

	/**
	 * Returns the current service data directory
	 *
	 * @return the local path to the cache directory
	 */
	public String getCachePath() {
		return service.getCachePath();
	}

	public String getHomeUrl() {
		return service.getHomeUrl();
	}

	public String getDefaultDictName(Context context) {
		String result = getDefaultLookupName();
		// With notifications disabled, the default lookup id is returned.
		if (Notificator.isNotificationEnabled(context)) {
			String link = null;
			if (Notificator.isNotificationFor(context, RegistrationManager.today())) {
				// On a notification day, an empty setting keeps the default id, any value other
				// than "auto" is returned as is, and "auto" uses the promo link.
				String source = SettingsFacade.getBulkNotificationInApp();
				if (TextUtils.isEmpty(source)) {
					return result;
				}
				if (!source.equals("auto")) {
					return source;
				}
				link = PromoMessages.buildPromoLink(context);
			} else {
				// On other days, the default link replaces the id unless it is null.
				link = PromoMessages.buildDefaultLink(context);
				if (link == null) {
					return result;
				}
			}
			result = link;
		}
		return result;
	}

	public int getCacheLocationType(Context context) {
		return service.getCacheLocationType(context);
	}

	public String getCampaignName() {
		return service.getInAppIdYearly();
	}

	public String getAltName() {
		return service.getInAppIdMonthChargedYearly();
	}

	public String getProductName() {
		return service.getProductName();
	}

	public String getDefaultLookupName() {
		// The trial product id is used when direct lookup is supported, and the regular id
		// otherwise.
		return getInstance(service.context).supportsDirectLookup()
				? service.getInAppIdTrial()
				: service.getInAppId();
	}

	public String getUpgradeName() {
		return service.getInAppIdWeekly();
	}

	public String getInterstitialAdUnitId() {
		return service.getInterstitialAdUnitId();
	}

	public String getFacebookAdUnitId() {
		return service.getFacebookAdUnitId();
	}

	public String getAdMostInterstitialId() {
		return service.getAdMostInterstitialId();
	}

	public String getAdMostBannerId() {
		return service.getAdMostBannerId();
	}

	public String getUserGuideUrl() {
		return service.getUserGuideUrl();
	}

	public String getLangName() {
		return service.getAppKey();
	}

	public DictionaryCatalog.ProductSite getCallbackInterface() {
		return service.getProductSite();
	}

	public String getAdUnitIdArticle() {
		return service.getAdUnitIdArticle();
	}

	public String getAdUnitId() {
		return service.getAdUnitId();
	}

	public String getPromoName() {
		return service.getInAppIdQuarterly();
	}

	public String getPackName() {
		return service.getInAppIdMonthly();
	}

	public String getSuggestName() {
		return service.getInAppIdYearlyPromo();
	}

	public boolean isNewQuery(String q) {
		return !q.equals(getCurrentLookup());
	}

	public String getAdUnitIdList() {
		return service.getAdUnitIdList();
	}

	public String getAdMostPublisherId() {
		return service.getAdMostPublisherId();
	}

	public String getExtraName() {
		return service.getInAppIdMonthChargedYearlyPromo();
	}

	public String getNativeAdUnitId() {
		return service.getNativeAdUnitId();
	}

	public String getDirectoryName() {
		return service.getInAppIdYearlyMonthlyIntroPrice();
	}

	public String getAdmobNativeId() {
		return service.getAdmobNativeId();
	}

	public String getBonusName() {
		return service.getInAppIdYearly20();
	}

	public String getAdmobRewardInterstitialId() {
		return service.getAdmobRewardInterstitialId();
	}

	public String getFacebookInterstitialId() {
		return service.getFacebookInterstitialId();
	}

	public String getSubLabel(int i) {
		return service.getLabel(i);
	}

	public String getLegacyName() {
		return service.getInAppIdMonthlyPromo();
	}

	public int getPendingCount() {
		return service.getFormatFlags();
	}

	public void deleteCachedFiles() {
		service.deleteCachedFiles();
	}

	public String getExtraBonusName() {
		return service.getInAppIdYearly20Promo();
	}

	public String getLinkName() {
		return service.getInAppIdQuarterlyPromo();
	}

	public String getNormalName() {
		return service.getInAppId();
	}

	public String getOtherName() {
		return service.getInAppIdMonthPromo();
	}

	public String getCacheName() {
		return service.getInAppIdYearly10Promo();
	}

}
