/*
 * Shows one dictionary article in an ArticleView and handles what a reader does with it: following
 * links, playing sounds, loading inline images, going back, bookmarking, sharing and resizing
 * text. ArticleController holds the navigation history, the single in-flight DictionaryTask, the
 * image cache and the title. Its loadArticle removes the previous task, clears the view and
 * enqueues a HistoryCallback, whose onLoaded pushes the URL to history and shows the document.
 * FragmentArticleController adds link routing that needs the hosting activity: offline prompts,
 * external intents, in-page jumps, sounds and lookups through MainActivity. The fragment creates
 * the controller in onCreateView and drops it in onDestroyView, so several fragment methods check
 * controller for null. History, article URL and sound URL survive recreation through the
 * saved-state Bundle.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import app.popup.PopupManager;
import app.config.SettingsFacade;
import app.popup.document.ArticleDocument;
import app.popup.document.ImageLoader;
import app.popup.document.ImageRef;
import app.popup.document.NodeStyle;
import com.fenlerel.msdict.OpusAudioPlayer;
import com.fenlerel.msdict.TaskHelper;
import com.fenlerel.msdict.cache.BookmarkNode;
import com.fenlerel.msdict.core.cache.query.ParsedQuery;
import com.fenlerel.msdict.core.cache.query.QueryInfo;
import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.cache.store.DownloadingRecordSource.DownloadException;
import com.fenlerel.msdict.helpers.NetworkUtils;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Also serves as the SeekBar listener: moving the bar stores the value as the TextSize preference
 * and lays the article out again.
 */
public class ArticleFragment  extends BaseViewerFragment implements SeekBar.OnSeekBarChangeListener{
    public static interface ArticleListener {
    }

    /**
     * URL of the article shown here. onCreate restores it from saved state or from the
     * "article-url" argument, and it is the key for bookmarks and recent words.
     */
    protected String articleUrl;
    protected ArticleView articleView;
    protected ArticleController controller;
    /**
     * Set when persistArticle runs before both URL and title are known. The load listener
     * installed in onCreateView retries the save once an article arrives.
     */
    protected boolean pendingSave;
    /**
     * Sound link of the shown document. findDataUrl finds it after each showDocument, and it is
     * kept across recreation under "sound-url".
     */
    private String soundUrl;
    private ActionMode actionMode = null;
    /**
     * Receives the request raised by the popup menu item in onOptionsItemSelected.
     */
    private PopupListener actionListener;

    public static interface PopupListener {
        public void onPopupRequested();
    }
    
    public static interface LookupHandler {
        public void onTextSelected(String text, String link, boolean selected);
    }

    /** The pager hosting the page: the title once the article is looked up, and its sound URL. */
    public static interface PageChangeListener {
        public static interface PageChangeCallback {
            public void onLookupResult(String title);

            public void updateAudioButton(String soundUrl);
        }
    }

    /**
     * Adds routing for clicked and highlighted links on top of the base controller's loading:
     * offline prompts, external intents, in-page fragment jumps, sounds and dictionary lookups
     * through MainActivity.
     */
    protected class FragmentArticleController extends ArticleController {
        ArticleFragment fragment;

        public FragmentArticleController(ArticleView articleView, ArticleFragment fragment, Bundle savedInstanceState) {
            super(articleView, savedInstanceState);
            this.fragment = fragment;
        }

        /**
         * Returns the value after "?txt=" up to any '#', searching only past the first
         * lpart.length() characters. Example: url "en?txt=cat#top" with lpart "en" gives query
         * "?txt=cat#top", start 0 + 5 = 5, end 8, result "cat". Returns null when either argument
         * is null, when the URL is no longer than lpart, or when there is no "?txt=".
         */
        private String extractTextFragment(String url, String lpart) {
            String query = null;
            if (url != null && lpart != null && url.length() > lpart.length()) {
                query = url.substring(lpart.length());
                String txtStart = "?txt=";
                int start = query.indexOf(txtStart);
                if (start != -1) {
                    start += txtStart.length();
                    int end = query.indexOf("#", start);
                    if (end == -1)
                        query = query.substring(start);
                    else
                        query = query.substring(start, end);
                } else
                    query = null;
            }
            return query;
        }

        /**
         * Reads the integer from after "?idx=" to the end of the string, skipping the first
         * lpart.length() characters. Example: "en?idx=42" gives 42. "en?idx=42&x=1" fails parseInt
         * and gives -1, as do a missing marker and a null argument.
         */
        private int parseIndex(String url, String lpart) {
            int index = -1;
            
            if (url != null && lpart != null && url.length() > lpart.length()) {
                String query = url.substring(lpart.length());
                String articleStart = "?idx=";
                int start = query.indexOf(articleStart);
                if (start != -1) {
                    query = query.substring(start + articleStart.length());
                    try {
                        index = Integer.parseInt(query);
                    }
                    catch (NumberFormatException ignore) {}
                }
            }
            
            return index;
        }
        
        /**
         * Builds a lookup URL from lpart, "?" and the serialized parameters (mode 2), then
         * enqueues a LookupCallback. That callback uses the hit count to choose between opening
         * one entry and calling showSingleWord. A null lpart leaves only the query part.
         */
        private void openVariant(String queryString, String lpart) {
            LookupParams params = new LookupParams();
            params.setQuery(queryString);
            params.setMode((byte) 2);
            String query = "?" + params.toString();
            String url;
            if (lpart != null)
                url = lpart + query;
            else
                url = query;
            // Not stored in currentCallback, so this lookup is not removed when a later load,
            // sound or special link starts.
            DictionaryTask callback = new LookupCallback(url, lpart);
            LookupManager.getInstance(articleView.getContext()).enqueue(callback);
        }

        @Override
        void showDocument(ArticleDocument doc, boolean keepScroll) {
            super.showDocument(doc, keepScroll);

            // Check if we refreshing from height0 on first show
            boolean refreshDocLayout = articleView.getHeight() == 0;
            if (actionMode != null)
                actionMode.invalidate();

            // With no activity attached the rest is skipped: neither the sound URL nor the scroll
            // container is updated.
            if (getActivity() == null)
                return;

            getActivity().invalidateOptionsMenu();

            // The sound URL is derived again from every shown document, so a document without one
            // passes null to the audio button listener.
            fragment.setSoundUrl(findDataUrl(doc));
            fragment.ignoreString(getTitleText());
            // The grandparent is checked because the view is placed in a LinearLayout inside a
            // ScrollView. Its height is then set to getDocumentHeightInPixels so the scroll range
            // matches the article, and scrolling starts from the top.
            if (articleView.getParent().getParent() instanceof ScrollView) {
                ((ScrollView) articleView.getParent().getParent())
                        .scrollTo(0, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        articleView.getDocumentHeightInPixels());
                articleView.setLayoutParams(params);
                articleView.invalidate();

                // try to refresh layout again if document has 0 height
                if (refreshDocLayout) {
                    String url = getCurrentUrl();
                    if (url != null)
                        openArticle(url, true);
                }

            }

        }

        @Override
        public void onLinkClicked(String url, final String lpart, final TaskHelper.TaskCallback callback) {
            // The callback is signalled on entry, before any routing or network check; an audio
            // link hands it to the player instead, which signals when playback starts.
            if (callback != null && !QueryInfo.isAudioLink(url)) {
                callback.onSuccess();
            }

            // When offline with dictionaries present, only a MainActivity host gets a prompt: the
            // startup action for audio links, the connectivity action (false) otherwise. The link
            // is then dropped. Other hosts carry on offline.
            if (!NetworkUtils.isOnline(getActivity())
                    && !MainActivity.isDictionaryMissing(getActivity())
                    && getActivity() instanceof MainActivity) {
                final MainActivity activity = (MainActivity) getActivity();
                if (QueryInfo.isAudioLink(url))
                    activity.handlePromoAction(PopupManager.getStartupAction(getActivity()), "Article_Audio");
                else
                    activity.handlePromoAction(PopupManager.getConnectivityAction(getActivity(), false), null);
                return;
            }

            getActivity();
            if (actionMode != null)
                actionMode.finish();

			// Before navigating, the selection is cleared and the current scroll offset is stored
			// in history, so going back returns to it.
			articleView.clearSelection();
            saveHistoryPosition();
            ParsedQuery baseUrl = null;
            if (getCurrentUrl() != null)
                baseUrl = ParsedQuery.parse(getCurrentUrl());

            // The link is resolved against the current article URL. baseUrl is null whenever
            // getCurrentUrl is null, that is, in history mode.
            ParsedQuery address = ParsedQuery.resolve(baseUrl, url);

            // A non-null scheme that fails the equalsIgnoreCase test goes to the system as an
            // ACTION_VIEW intent, and the progress indicator is ended here because nothing loads
            // in this view.
            if (address.getScheme() != null
                    && !address.getScheme().equalsIgnoreCase("msdict")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(address.toString())));
                if (progressListener != null)
                    progressListener.onLoadFinished();
                return;
            }
            // It is fragment in the same article
            if (isSameArticle(baseUrl, address)) {
                if (address.getFragment() != null) {
                    url = url.substring(url.indexOf('#'), url.length());
                } else {
                    url = "#";
                }
            }

            final LookupManager lookup = LookupManager.getInstance(getActivity());
            if (url.startsWith("#")) {
                String fragment = url.substring(1);
                int pos = articleView.getDocView().findFragmentOffset(
                        fragment);
                // The raw fragment is tried first, then its QueryInfo-normalized form. A fragment
                // found by neither is ignored without notice.
                if (pos < 0) {
                    try {
                        String queryString = QueryInfo
                                .normalize(fragment);
                        pos = articleView.getDocView()
                                .findFragmentOffset(queryString);
                    }
                    catch (Exception ignore) {};
                }
                if (pos < 0)
                    return;
                // History gets a new entry only if the scroll actually moved and a current URL
                // exists. Jumping to where the view already is leaves history unchanged.
                int curPos = articleView.getPositionInView();
                articleView.scrollToPosition(pos);
                int newPos = articleView.getPositionInView();
                if (newPos != curPos && getCurrentUrl() != null) {
                    history.push(address.toString());
                }
                return;
            }
            // A special link replaces any pending request with a plain DictionaryTask whose
            // context is this controller's view context.
            if (QueryInfo.isSpecialLink(url)) {
                lookup.removeRequest(currentCallback);
                currentCallback = new DictionaryTask(address.toString()) {
                    @Override
                    protected Context getContext() {
						return FragmentArticleController.this.getContext();
                    }
                };
                lookup.enqueue(currentCallback);
                return;
            }

            // An audio link also replaces the pending request. The SoundCallback carries the
            // caller's callback through to the player, which signals it.
            if (QueryInfo.isAudioLink(url)) {
                getActivity();
                lookup.removeRequest(currentCallback);
                currentCallback = new SoundCallback(address.toString(), callback);
                lookup.enqueue(currentCallback);
                return;
            }

            if (progressListener != null)
                progressListener.onLoadStarted();

            // From here the link is an article lookup, using the resolved form, and lpart picks
            // the dictionary. An lpart naming an unavailable dictionary shows the premium prompt
            // and stops. An lpart with no matching dictionary leaves chosenLpart null. A null or
            // empty lpart uses the current lookup.
            url = address.toString();
            String chosenLpart = null;
            if (lpart != null && !lpart.isEmpty()) {
                Dictionary selectedDict = lookup.findDictionary(null, lpart);
                if (selectedDict != null) {
                    // check that the dictionary is available
                    chosenLpart = selectedDict.getId();
                    if (!lookup.isAvailableFor(getActivity(), selectedDict)) {
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).showPremiumPrompt("Article_Popup");
                        return;
                    }
                }
            } else 
                chosenLpart = LookupManager.getInstance(getActivity()).getCurrentLookup();
            
            // MainActivity does the lookup. A "?idx=" number opens that entry. A query of kind 1
            // goes to autocomplete with the full URL. Anything else goes to autocomplete with the
            // "?txt=" text and a query made of the dictionary id plus
            // LookupManager.getQueryPart(url). Non-MainActivity hosts load the URL in this view.
            if (getActivity() instanceof MainActivity) {
                QueryInfo type = QueryInfo.of(address.getQuery());
                int index = parseIndex(url, chosenLpart);
                if (index != -1) {
                    ((MainActivity) getActivity()).openEntryOfDict(index, chosenLpart);
                } else if (type != null && type.getKind() == 1) {
                    ((MainActivity) getActivity()).showAutocomplete(null, chosenLpart, url, progressListener);
                } else {
                    String text = extractTextFragment(url, chosenLpart);
                    String separator = LookupManager.getQueryPart(url);
                    String query = (chosenLpart != null ? chosenLpart : "") + separator;
                    ((MainActivity) getActivity()).showAutocomplete(text, chosenLpart, query, progressListener);
                }
            } else {
                super.openUrl(url);
            }
        }

        /**
         * Treats a highlighted link like a click for the offline prompt and the dictionary choice,
         * but opens a variant lookup through openVariant instead of navigating. The connectivity
         * prompt is requested with true here and with false for clicks.
         */
        @Override
        public void onLinkHighlighted(String link, String lpart) {
            if (!NetworkUtils.isOnline(getActivity())
                    && !MainActivity.isDictionaryMissing(getActivity())
                    && getActivity() instanceof MainActivity) {
                PopupManager.PopupType action = PopupManager.getConnectivityAction(getActivity(), true);
                ((MainActivity) getActivity()).handlePromoAction(action, null);
                return;
            }

            getActivity();
            if (progressListener != null)
                progressListener.onLoadStarted();

            if (actionMode != null)
                actionMode.finish();

            
            // The dictionary is chosen by the same rules as in onLinkClicked, including the
            // premium prompt for an unavailable one.
            String chosenLpart = null;
            if (lpart != null && !lpart.equals("")) {
                LookupManager lookup = LookupManager.getInstance(articleView.getContext());
                Dictionary selectedDict = lookup.findDictionary(null, lpart);
                if (selectedDict != null) {
                    // check that the dictionary is available
                    chosenLpart = selectedDict.getId();
                    if (!lookup.isAvailableFor(getActivity(), selectedDict)) {
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).showPremiumPrompt("Article_Popup");
                        return;
                    }
                }
            } else 
                chosenLpart = LookupManager.getInstance(getActivity()).getCurrentLookup();
            
            // A null link opens nothing.
            if (link != null)
                openVariant(link, chosenLpart);
        }

    }

    /**
     * Receives the results of openVariant. onPosition records the entry id and onTotal whether
     * exactly one hit came back. onLoaded relies on both, so they have to be reported before it.
     */
    private class LookupCallback extends DictionaryTask {
        private int requestId;
        private boolean exactMatch = false;
        /**
         * Dictionary id handed to showEntryAt together with the entry id.
         */
        private String entryKey;

        private LookupCallback(String query, String entryKey) {
            super(query);
            this.entryKey = entryKey;
        }

        /**
         * With exactly one hit the entry is opened by id; otherwise showSingleWord gets the URL.
         * The progress indicator ends in both cases.
         */
        @Override
        public void onLoaded(String headword, ArticleDocument doc, String url) {
            super.onLoaded(headword, doc, url);
            if (progressListener != null)
                progressListener.onLoadFinished();
            if (getActivity() instanceof MainActivity) {
                if (exactMatch)
                    ((MainActivity) getActivity()).showEntryAt(requestId, entryKey);
                else
                    ((MainActivity) getActivity()).showSingleWord(url);
            }
        }

        @Override
        public void onPosition(int id) {
            requestId = id;
        }

        @Override
        public void onWord(String headword) {}

        /**
         * Exactly one hit on either side counts as a match. Example: (1, 0) and (0, 1) set true;
         * (2, 0) and (1, 1) set false.
         */
        @Override
        public void onTotal(long loaded, long remaining) {
            exactMatch = (loaded == 1 && remaining == 0)
                    || (loaded == 0 && remaining == 1);
        }

        /**
         * A miss still hands the query to showSingleWord, after ending the progress indicator.
         */
        @Override
        public void onNotFound(String query) {
            if (progressListener != null)
                progressListener.onLoadFinished();
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).showSingleWord(query);
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        public void onError(Throwable e) {
            if (progressListener != null)
                progressListener.onLoadFinished();
        }
    }

    /**
     * Holds the navigation history, the request being loaded, the image cache and the title. It
     * registers itself with the view as image loader, image drawer and link listener. It is
     * static, so it keeps no reference to a fragment.
     */
    public abstract static class ArticleController implements ArticleView.ArticleDrawer,
        ImageLoader, ArticleView.LinkListener {
        public static interface ArticleLoadListener {
            public void onArticleLoaded(String headword);
        }

        protected ArticleView articleView;
        /**
         * Headword of the last loaded article. loadArticle resets it to null, so the previous
         * title does not outlive a new load.
         */
        protected String title = null;
        /**
         * Label of the current dictionary, set on load only when getDictionaries returns more than
         * one. Bookmark and recent-word titles append it in parentheses.
         */
        public String dictionaryName = null;
        /**
         * The request being loaded. Loads, sounds and special links remove it from LookupManager
         * before enqueuing their own.
         */
        protected DictionaryTask currentCallback;

        NavigationHistory history;

        /**
         * True from openArticle until its result is pushed to history. While it is true,
         * getCurrentUrl returns null and canGoBackHistory only asks whether history has entries.
         */
        private boolean historyMode = true;

        private ArticleLoadListener loadListener;
        private ImageCache imageCache;
        /**
         * Allows only one ImageCallback at a time; its onComplete clears the flag.
         */
        private boolean imageRequested = false;

        /**
         * In history mode the article being opened is not yet in history, so any entry counts as a
         * place to return to. Otherwise the history's own back check decides.
         */
        public boolean canGoBackHistory() {
            return historyMode ? history.size() > 0 : history.canGoBack();
        }

        /**
         * Plays an audio link's stream and passes the caller's callback through to the player.
         */
        class SoundCallback extends DictionaryTask {
            private TaskHelper.TaskCallback callback;

            SoundCallback(String word, TaskHelper.TaskCallback cb) {
                super(word);
                callback = cb;
            }

            /**
             * The stream comes with its encoding; only a false result from playAudio shows the
             * error message.
             */
            public void onStream(String query, int encoding, InputStream stream) {
                if (OpusAudioPlayer.playAudio(getContext(), encoding, stream,
						callback) == true) {

                    return;
                }

                String errorMessage = getContext()
                        .getString(
                                R.string.l1);
                MessageHelper.showMessage(articleView.getContext(), errorMessage,
                        null);
            }

            @Override
            protected Context getContext() {
                return articleView.getContext();
            }

        }

        /**
         * Compares attribute 3 of a node, ignoring case, with the name of the dictionary whose id
         * is the current lookup. A node without that attribute matches any dictionary. If no
         * dictionary has the current id, the name stays "" and any non-empty attribute fails.
         */
        private boolean isCurrentDictionary(ArticleDocument doc) {
            String dictName = doc.getAttribute(3);
            String dictId = LookupManager.getInstance(getContext())
                    .getCurrentLookup();
            Dictionary[] dicts = LookupManager.getInstance(getContext())
                    .getDictionaries();
            String currentDictName = "";
            for (Dictionary dict : dicts) {
                if (!dict.getId().equals(dictId))
                    continue;

                currentDictName = dict.name;
                break;
            }
            return !TextUtils.isEmpty(dictName) ? dictName
                    .equalsIgnoreCase(currentDictName) : true;
        }

        /**
         * Walks the node chain through getNext. It returns the attribute-1 URL of the first type-7
         * node of the current dictionary whose query contains a bare "data" token. Example:
         * "snd?x=1&data" splits into "x=1" and "data" and is returned; "snd?data=1" is not. The
         * first such URL without '?' ends the search with null.
         */
        public String findDataUrl(ArticleDocument root) {
            String tag;
            ArticleDocument next = root;
            while (next != null) {
                if (next.getType() == 7) {
                    boolean currentDict = isCurrentDictionary(next);
                    String url = next.getAttribute(1);
                    if (url != null && currentDict) {
                        int qpart = url.indexOf("?");
                        if (qpart < 0) {
                            return null;
                        }

                        String queryString = url.substring(qpart + 1);
                        StringTokenizer tokenizer = new StringTokenizer(
                                queryString, "&");
                        while (tokenizer.hasMoreTokens()) {
                            tag = tokenizer.nextToken();
                            if ("data".equalsIgnoreCase(tag)) {
                                return url;
                            }
                        }
                    }
                }
                next = next.getNext();
            }
            return null;
        }

        public Context getContext() {
            return articleView.getContext();
        }

        /**
         * The placeholder bitmap is static in ImageSlot and is decoded only once, on the first
         * query image.
         */
        private void loadDefaultIcon() {
            if (ImageSlot.getDefaultImage() == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(articleView
                        .getResources(), R.drawable.D);
                ImageSlot.setDefaultImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
            }
        }

        /**
         * Wraps a bundled drawable in a slot. The fourth argument is the byte size, row bytes
         * times height; for example 128 bytes per row over 32 rows gives 4096.
         */
        private ImageSlot createIcon(int resource) {
            Bitmap bitmap = BitmapFactory.decodeResource(articleView.getResources(),
                    resource);
            return new ImageSlot(bitmap, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes()
                    * bitmap.getHeight(), null);
        }

        /**
         * Default key handling is enabled only when the dictionary reports ready.
         */
        void showDocument(ArticleDocument doc, boolean keepScroll) {
            articleView.setDefaultKeyHandler(LookupManager.getInstance(
                    articleView.getContext()).isDictionaryReady());
            articleView.setDocument(doc);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleText() {
            return title;
        }

        /**
         * imageCache exists only after loadArticle has run initImageCache. loadImage fills the
         * entry first, and the returned slot may still be unresolved while its bitmap is fetched.
         */
        public ImageRef getImage(String url) throws Exception {
            loadImage(url, false);
            return imageCache.get(url);
        }

        public void onLinkClicked(String link, String lpart, TaskHelper.TaskCallback callback) {
        	throw new NullPointerException();
        }

        /**
         * Drawing an unresolved named slot requests its image with defer true, so the request goes
         * out whether or not the cache is full. The bitmap drawn is whatever the slot holds now;
         * nothing is drawn if that is null.
         */
        public void draw(Canvas c, Paint paint, int left, int top,
                ImageRef img) {
            ImageSlot slot = (ImageSlot) img;
            if (!slot.isResolved() && slot.getName() != null)
                loadImage("?" + slot.getName(), true);

            Bitmap image = (Bitmap) slot.getImage();
            if (image != null)
                c.drawBitmap(image, left, top, paint);
        }

        /**
         * pushHistory only decides whether the current scroll offset is saved first; the URL
         * enters history in HistoryCallback.onLoaded. The previous request is removed before the
         * new one is queued, and both the view and the image cache are emptied.
         */
        protected void loadArticle(String url, boolean pushHistory,
                boolean keepScrollPos) {
            if (pushHistory) {
                saveHistoryPosition();
            }
            LookupManager lookup = LookupManager.getInstance(articleView.getContext());
            lookup.removeRequest(currentCallback);
            title = null;
            currentCallback = new HistoryCallback(url, keepScrollPos);
            articleView.clearDocument();
            initImageCache();
            lookup.enqueue(currentCallback);
        }

        /**
         * Entry id reported by the current load. It is -1 when none was reported or when the
         * current request is not an article load.
         */
        public int getCurrentIndex() {
            return currentCallback instanceof HistoryCallback ? ((HistoryCallback)currentCallback).getIndex() : -1;
        }
        
        String getCurrentUrl() {
            return historyMode ? null : history.currentUrl();
        }

        /**
         * Outside history mode, this steps back one entry. When the previous entry is the same
         * article, as after an in-page jump, only its saved offset is restored. In history mode it
         * reloads the current history entry, which is the article shown before the pending
         * openArticle.
         */
        public void goBackInHistory() {
            if (!historyMode) {
                saveHistoryPosition();
                if (!history.canGoBack()) {
                    return;
                }
                final String oldUrl = history.currentUrl();

                history.goBack();

                if (isSameUrl(oldUrl, history.currentUrl())) {
                    articleView.scrollToPosition(history.currentPosition());
                    return;
                }
            } else {
                if (history.size() == 0)
                    return;
            }

            // historyMode is cleared before loading, so onLoaded finds the URL equal to
            // getCurrentUrl and restores its saved offset instead of pushing it again.
            historyMode = false;
            loadArticle(history.currentUrl(), false, false);
        }

        /**
         * Every component present in other must match base, ignoring case; absent components count
         * as matching. So a link that carries only a fragment is the same article, while a
         * different query is not. A null base is never the same.
         */
        boolean isSameArticle(ParsedQuery base, ParsedQuery other) {
            if (base == null) {
                return false;
            }
            if (other.getScheme() != null
                    && !other.getScheme().equalsIgnoreCase(base.getScheme())) {
                return false;
            }
            if (other.getDictionaryName() != null
                    && !other.getDictionaryName().equalsIgnoreCase(
                            base.getDictionaryName())) {
                return false;
            }
            if (other.getQuery() != null
                    && !other.getQuery().equalsIgnoreCase(base.getQuery())) {
                return false;
            }
            return true;
        }

        /**
         * Parses base and resolves other against it before comparing.
         */
        boolean isSameUrl(String base, String other) {
            ParsedQuery baseUrl = ParsedQuery.parse(base);
            ParsedQuery otherUrl = ParsedQuery.resolve(baseUrl, other);
            return isSameArticle(baseUrl, otherUrl);
        }

        public void openUrl(String url) {
            openArticle(url, false);
        }

        /**
         * When offline, with dictionaries present and the URL not indexed locally, a non-forced
         * open is ignored. Otherwise history mode starts, the current offset is saved, and
         * forceUpdate is passed on as keepScrollPos.
         */
        public void openArticle(String url, boolean forceUpdate) {
            if (!MainActivity.isDictionaryMissing(articleView.getContext())
                    && !LookupManager.isIndexed(getContext(), url)
                    && !NetworkUtils.isOnline(articleView.getContext())
                    && !forceUpdate) {
                return;
            }
            historyMode = true;
            loadArticle(url, true, forceUpdate);
        }

        /**
         * Loads one article for the controller. onWord and onPosition record the headword and
         * entry id that the other callbacks use.
         */
        class HistoryCallback extends DictionaryTask {
            String headword;
            boolean keepScroll = false;

            public HistoryCallback(String query, boolean keepScrollPos) {
                super(query);
                keepScroll = keepScrollPos;
            }

            /**
             * Builds a grey notice document, choosing the message by whether a headword is known.
             * When the message contains "%s" it becomes three children: text before the marker, a
             * styled run with the headword, and text after it. Example: "Try %s now" gives pos 4,
             * "Try ", the headword, then " now" taken from pos + 2.
             */
            @Override
            public void onNotFound(String query) {
                if (articleView == null)
                    return;

                ArticleDocument root = buildRoot();
                ArticleDocument node;
                String text;
                if (headword == null) {
                    text = articleView.getResources().getString(
                            R.string.X);
                } else {
                    text = articleView
                            .getResources()
                            .getString(
                                    R.string.s2);
                }

                node = root.addChild(1);
                int pos = text.indexOf("%s");
                if (pos >= 0) {
                    text.substring(0, pos);
                    node.setText(text.substring(0, pos));
                    node = root.addChild(3);
                    NodeStyle style = new NodeStyle();
                    style.color = 0;
                    style.fontSize = 2;
                    style.flags = 576;
                    node.setStyle(style);
                    node.addChild(1).setText(headword);
                    node = root.addChild(1);
                    node.setText(text.substring(pos + 2));
                } else
                    node.setText(text);

                showDocument(root, keepScroll);

            }

            @Override
            protected Context getContext() {
                return articleView.getContext();
            }

            /**
             * The title changes only for a non-empty headword. A URL equal to the current history
             * entry means a back navigation: the document is shown and its saved offset restored
             * when above 0. Any other URL is new: history mode ends, listeners are told, the URL
             * is pushed, and any '#fragment' in it is scrolled to.
             */
            @Override
            public void onLoaded(String headword, ArticleDocument doc, String url) {
                if (headword != null && headword.length() > 0) {
                    String dictionaryName = null;
                    LookupManager lookup = LookupManager
                            .getInstance(getContext());
                    Dictionary[] dicts = lookup.getDictionaries();
                    // With one dictionary no label is kept. With several, the last dictionary
                    // whose id equals the current lookup supplies it.
                    if (dicts.length > 1) {
                        String lookupName = lookup.getCurrentLookup();
                        for (Dictionary dict : dicts) {
                            if (dict.getId().equals(lookupName)) {
                                dictionaryName = dict.getLabel();
                            }
                        }
                    }
                    ArticleController.this.dictionaryName = dictionaryName;
                    ArticleController.this.title = headword;
                }

                // getCurrentUrl is null in history mode, so a fresh openArticle always takes the
                // else branch.
                if (url.equals(ArticleController.this.getCurrentUrl())) {
                    showDocument(doc, keepScroll);
                    int pos = history.currentPosition();
                    if (pos > 0)
                        articleView.scrollToPosition(pos);
                } else {
                    historyMode = false;
                    if (loadListener != null)
                        loadListener.onArticleLoaded(headword);
                    history.push(url);
                    showDocument(doc, keepScroll);
                    
                    // move to fragment specified in url, such as #sens_1
                    String fragment = ParsedQuery.parse(url).getFragment();
                    if (fragment != null) {
	                    int pos = articleView.getDocView().findFragmentOffset(fragment);
	                    // The fragment is tried raw and then normalized, as in onLinkClicked. An
	                    // offset of 0 is not scrolled to.
	                    if (pos < 0) {
	                    	try {
								String normalizedFragment = QueryInfo.normalize(fragment);
								pos = articleView.getDocView().findFragmentOffset(normalizedFragment);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
	                    }
	                    
	                    if (pos > 0) {
	                        System.out.println("Moving to fragment offset: " + pos); 
	                        articleView.scrollToPosition(pos);	                    	
	                    }
                    }
                }

            }

            @Override
            public void onWord(String headword) {
                this.headword = headword;
            }

            @Override
            public void onError(Throwable e) {
                // Only a DownloadException gets a message document, whose link (child 7 of child
                // 12) has the URL being loaded as its target and its text. Other errors clear the view. Both cases
                // then reach the base handler.
                if (articleView != null && DownloadException.class.isInstance(e)) {
                    ArticleDocument root = buildRoot();

                    root.addChild(1);

                    ArticleDocument node = root.addChild(12);
                    ArticleDocument link = node.addChild(7);

                    NodeStyle style = new NodeStyle();
                    style.decoration = 1;
                    style.color = Color.BLUE;
                    style.flags = 8704;
                    link.setStyle(style);
                    link.setAttribute(1, getKey());
                    link.addChild(1).setText(getKey());
                    showDocument(root, keepScroll);
                } else
                    showDocument(null, false);
                super.onError(e);
            }

            /**
             * Root shared by both notice documents: margins of 12 on every side and colour
             * 0x808080.
             */
            ArticleDocument buildRoot() {
                ArticleDocument root;
                NodeStyle style = new NodeStyle();
                style.marginTop = 12;
                style.marginLeft = 12;
                style.marginRight = 12;
                style.marginBottom = 12;
                style.color = 0x808080;
                style.flags = 514;
                root = ArticleDocument.create(0);
                root.setStyle(style);
                return root;
            }


			/**
			 * Entry id from onPosition; -1 until one arrives. getCurrentIndex reads it.
			 */
			int index = -1;
			public int getIndex() {
				return index;
			}
			
            @Override
            public void onPosition(int id) {
				index = id;
            }
        }

        /**
         * Fetches one query image, stores it in the cache and lays the document out again at the
         * same position.
         */
        class ImageCallback extends DictionaryTask {
            ImageCallback(String query) {
                super(query);
            }

            /**
             * Detaches drawable callbacks and image bitmaps, then empties each ViewGroup
             * depth-first, children before their parent.
             */
            private void recycleView(View v) {
                if (v.getBackground() != null)
                    v.getBackground().setCallback(null);

                if (v instanceof ImageView)
                    ((ImageView) v).setImageBitmap(null);

                if (v instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                        recycleView(((ViewGroup) v).getChildAt(i));

                    ((ViewGroup) v).removeAllViews();
                }
            }

            @Override
            protected Context getContext() {
                return articleView.getContext();
            }

            @Override
            public void onComplete() {
                imageRequested = false;
            }

            /**
             * The stream is closed once decodeStream returns. On OutOfMemoryError the user is
             * warned, the whole article view tree is emptied and a collection is requested.
             */
            public void onStream(String query, int size, InputStream stream) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(stream);

                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                } catch (OutOfMemoryError e) {
                    if (bitmap != null)
                        bitmap.recycle();
                    Toast
                    .makeText(
                            articleView.getContext(),
                            "Your app is low on virtual memory and might crash. Please restart app.",
                            Toast.LENGTH_LONG).show();
                    recycleView(articleView);
                    System.gc(); 
                    return;
                }

                // A stream that does not decode leaves the placeholder.
                if (bitmap == null)
                    return;
                // The cache key is "?" plus the query of the request, matching the '?'-prefixed
                // names loadImage uses. The offset is read before the relayout and restored after
                // it, because new image sizes move the text.
                String name = "?" + ParsedQuery.parse(query).getQuery();
                imageCache.putBitmap(name, bitmap, bitmap.getWidth(), bitmap.getHeight(),
                        bitmap.getRowBytes() * bitmap.getHeight());
                int position = articleView.getDocView().getPosition();
                articleView.relayoutDocument();
                articleView.scrollToPosition(position);
            }
        }

        /**
         * A resolved cache hit returns at once. A '?' name whose query parses with op 2 gets a
         * placeholder slot and, when no image request is in flight, an ImageCallback. Six fixed
         * names map to bundled drawables; any other name loads nothing.
         */
        void loadImage(String name, boolean defer) {
            // first check that image is not in the cache
            if (imageCache.contains(name)) {
                ImageSlot slot = imageCache.get(name);
                if (slot != null && slot.isResolved())
                    return;
            }

            // images referenced by a query are loaded asynchronously
            if (name.length() > 1 && name.charAt(0) == '?') {
                QueryInfo rest = new QueryInfo();
                if (rest.parse(name.substring(1))
                        && rest.getOp() == 2) {
                    ImageSlot slot;

                    loadDefaultIcon();

                    slot = imageCache.get(name);
                    if (slot == null) {
                        slot = new ImageSlot(name.substring(1));
                        imageCache.put(name, slot);
                    }

                    // defer true always allows the request; defer false allows it only while the
                    // cache is not full.
                    defer = defer | !imageCache.isFull();
                    if (!imageRequested && defer) {
                        imageRequested = true;
                        LookupManager.getInstance(articleView.getContext())
                                .enqueue(new ImageCallback(name));
                    }
                    return;
                }
            }

            if (name.equals("A")) {
                ImageSlot slot = createIcon(R.drawable.a);
                imageCache.put(name, slot);
                return;
            }

            if (name.equals("E")) {
                ImageSlot slot = createIcon(R.drawable.q);
                imageCache.put(name, slot);
                return;
            }

            if (name.equals("I")) {
                ImageSlot slot = createIcon(R.drawable.w);
                imageCache.put(name, slot);
                return;
            }

            if (name.equals("AUK")) {
                ImageSlot slot = createIcon(R.drawable.f);
                imageCache.put(name, slot);
                return;
            }

            if (name.equals("AUS")) {
                ImageSlot slot = createIcon(R.drawable.g);
                imageCache.put(name, slot);
                return;
            }

            if (name.equals("Play")) {
                ImageSlot slot = createIcon(R.drawable.n);
                imageCache.put(name, slot);
                return;
            }
        }

        /**
         * Registers itself with the view first, so the first document can load images and report
         * links. It then restores history pairs written by saveState and reloads the current one
         * with history mode off, so onLoaded restores its saved offset.
         */
        public ArticleController(ArticleView articleView,
                Bundle savedInstanceState) {
            history = new NavigationHistory();

            this.articleView = articleView;

            articleView.setImageLoader(this);
            articleView.setImageDrawer(this);
            articleView.setOnLinkListener(this);

            if (savedInstanceState != null) {
                int size = savedInstanceState.getInt("history-size", 0);

                for (int i = 0; i < size; i++) {
                    String url = savedInstanceState.getString("article-url" + i);
                    history.push(url);
                    int offset = savedInstanceState.getInt("article-offset" + i);
                    history.setCurrentPosition(offset);
                }

                if (history.size() > 0) {
                    historyMode = false;

                    String url = history.currentUrl();
                    loadArticle(url, false, false);
                }
            }
        }

        /**
         * The budget is eight times the screen's pixel count; a 1080 by 1920 screen gives 1080 *
         * 1920 * 8 = 16,588,800. Each article gets a new cache, which drops the previous article's
         * images.
         */
        void initImageCache() {
            DisplayMetrics metrics = articleView.getResources().getDisplayMetrics();

            // Cache size: screen surface * 8
            int limit = metrics.heightPixels * metrics.widthPixels * 8;
            imageCache = new ImageCache(limit);
        }

        /**
         * With empty history or no view there is no offset to record.
         */
        void saveHistoryPosition() {
            if (history.size() <= 0 || articleView == null) {
                return;
            }

            history.setCurrentPosition(articleView.getDocView().getPosition());
        }

        /**
         * Forward entries are dropped first, so the saved history ends at the current article. The
         * keys are "history-size" and, per entry i, "article-url"i and "article-offset"i; the
         * constructor reads them back.
         */
        public void saveState(Bundle outState) {
            saveHistoryPosition();

            history.discardForward();
            outState.putInt("history-size", history.size());
            for (int i = 0; i < history.size(); i++) {
                outState.putString("article-url" + i, history.urlAt(i));
                outState.putInt("article-offset" + i, history.positionAt(i));
            }
        }

        public void setLoadListener(ArticleLoadListener listener) {
            loadListener = listener;
        }
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    /**
     * Returns an empty string without a controller; the controller's own title may still be null.
     */
    public String getTitle() {
        return controller != null ? controller.getTitleText() : "";
    }

    public boolean hasTitle() {
        return controller != null && !TextUtils.isEmpty(controller.getTitleText());
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    /**
     * Does nothing before the view and its controller exist.
     */
    public void goBack() {
        if (controller != null)
            controller.goBackInHistory();
    }

    /**
     * The URL goes into the arguments under "article-url", which onCreate reads when there is no
     * saved state.
     */
    public static ArticleFragment newInstance(String url) {
        final ArticleFragment fragment = new ArticleFragment();
        final Bundle args = new Bundle();
        args.putString("article-url", url);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean canGoBack() {
        if (controller == null)
            return false;

        return controller.canGoBackHistory();
    }

    private ArticleDocument document;
    private String documentName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // See if we are being run with an article url
        if (savedInstanceState != null
                && savedInstanceState.containsKey("article-url")) {
            articleUrl = savedInstanceState.getString("article-url");
            if (savedInstanceState.containsKey("sound-url"))
                soundUrl = savedInstanceState.getString("sound-url");
        } else if (getArguments() != null
                && getArguments().containsKey("article-url"))
            articleUrl = getArguments().getString("article-url");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.d, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.n,
                container, false);

        articleView = (ArticleView) v.findViewById(R.id.y);
        articleView.setProgressListener(progressListener);

        controller = new FragmentArticleController(articleView, this,
                    savedInstanceState);
        controller.setLoadListener(new ArticleController.ArticleLoadListener() {

            @Override
            public void onArticleLoaded(String headword) {

                // Acts only while the fragment is attached: a save postponed by persistArticle is
                // done now that a title exists, and then the outside listeners are told.
                if (isAdded()) {
                    if (pendingSave)
                        persistArticle();
                    if (loadListener != null)
                        loadListener.onArticleLoaded(headword);
                    if (lookupListener != null)
                        lookupListener.onLookupResult(headword);
                }
            }
        });

        articleView.setZoomEnabled(true);
                
        // The initial text size comes from the TextSize preference, "normal" when it is unset.
        SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String textSize = prefs.getString("TextSize", "normal");

		
        articleView.setTextSize(textSize);
        
        setupClickListeners();

        setSoundUrl(soundUrl);
        if (articleUrl != null)
            controller.openUrl(articleUrl);
        else if (document != null) {
            controller.setTitle(documentName);
            controller.showDocument(document, false);
        }
        return v;
    }

    private Intent speechIntent;

    @Override
    public void onDestroyView() {
        // Empties the view tree and drops the view and the controller; code that runs after this
        // has to handle both being null.
        recycleView(articleView);
        articleView.clearSelection();
        articleView = null;
        controller = null;
        if (actionMode != null)
            actionMode.finish();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// This check is separate from the else-if chain below, so the item still reaches super
		// after the empty search is shown.
		if  (item.getItemId() == R.id.c2) {
			((MainActivity) getActivity()).showEmptySearch(true);
		}
		
        if (item.getItemId() == R.id.d2) {
            shareArticle();
        } else if (item.getItemId() == R.id.Y1) {
            saveCurrentArticle();
        } else if (item.getItemId() == R.id.Z1) {
            if (actionListener != null)
                actionListener.onPopupRequested();
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean saveCurrentArticle() {
        return saveArticle(articleUrl);
    }
    
    private InvalidateMenuTask refreshRunnable;

    /**
     * Turns a variants URL into a direct entry URL. Example: with entry 7, "?variants&q=cat"
     * becomes "?open&idx=7". Returns null without an entry id or without "variants" in the URL.
     */
    private String buildVariantUrl(String url) {
        int index = controller.getCurrentIndex();
        int articlePos = url.indexOf("variants");
        if (index == -1 || articlePos == -1)
            return null;
        return url.substring(0, articlePos) + "open&idx=" + index;
    }
    
    /**
     * Toggles a bookmark. An existing node for the URL is removed and false returned. Otherwise a
     * title is needed, with the dictionary label appended in parentheses. With a download pending,
     * the title and URL go to a DownloadDialogFragment instead of being added here. Returns true
     * whenever a title was available.
     */
    protected boolean saveArticle(String url) {
        boolean saved = false;
        BookmarkNode root = DictionaryTreeUtil.getRoot(getActivity());
        BookmarkNode node = root.findNode(url);

        if (node != null) {
            node.remove();
            DictionaryTreeUtil.saveRoot(getActivity());
        } else {
			String title = controller.title;
            if (title != null) {
   
                String dic = controller.dictionaryName;
                if (dic != null)
                    title = controller.getTitleText() + " (" + dic + ")";
                else
                    title = controller.getTitleText();

                // Check if there is pending download
                if (DictionaryTreeUtil.hasPendingDownload(getActivity())) {
                    DownloadDialogFragment.newInstance(title,  url).show(getFragmentManager(), null);
                } else {
                    root.addBookmark(title, url);
                    DictionaryTreeUtil.saveRoot(getActivity());
                }
                saved = true;
            }
        }

        return saved;
    }

    /**
     * The shared text is the title, three resource strings and the user key, followed by a blank
     * line and the article's plain text.
     */
    void shareArticle() {
        if (articleView != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String title = getTitle();
            if (title != null)
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            String userkey = SettingsFacade.getUserKey(getActivity());
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    title
							+ getString(R.string.T1)
							+ getString(R.string.d)
							+ getString(R.string.U1)
                            + userkey + " \n\n" + articleView.getText());
            startActivity(Intent.createChooser(intent, getString(R.string.W1)));
        }
    }

    /**
     * Sends the stored sound URL through onLinkClicked with the view's selected language as lpart,
     * so the offline handling and SoundCallback both apply.
     */
    public void playSound(TaskHelper.TaskCallback callback) {
        String url = soundUrl;
        if (url != null)
            controller.onLinkClicked(url, articleView.getSelectedLanguage(), callback);
        getActivity();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem saveItem = menu.findItem(R.id.Y1);
        final MenuItem popup = menu.findItem(R.id.Z1);
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("circle_share", true)) {
        	menu.removeItem(R.id.d2);  
        }
        
        if (hasTitle()) {
            if (isSaved()) {
                saveItem.setIcon(ThemeHelper.getSavedIcon(getActivity()));
            }
            else {
                saveItem.setIcon(ThemeHelper.getUnsavedIcon(getActivity()));
            }
        } else {
            menu.removeItem(R.id.Y1);
            menu.removeItem(R.id.d2);
        }
        
        if (ArticleViewerFragment.popupShown) {
            popup.setIcon(ThemeHelper.getPopupOnIcon(getActivity()));
        } else {
        	popup.setIcon(ThemeHelper.getPopupOffIcon(getActivity()));
        }
    }

    /**
     * A bookmark may be stored under the variant-derived URL or under articleUrl itself, so both
     * are checked. When there is no variant form, only articleUrl is looked up.
     */
    public boolean isSaved() {
        if (controller != null && articleUrl != null) {
            String url = null, firstUrl = null;
            BookmarkNode root = DictionaryTreeUtil.getRoot(getActivity());
            firstUrl = buildVariantUrl(articleUrl);
            if (firstUrl != null) {
                url = articleUrl;
            }
            else {
                firstUrl = articleUrl;
            }
            
            BookmarkNode firstNode = root.findNode(firstUrl);
            BookmarkNode secondNode = url != null ? root.findNode(url) : null;
            if (firstNode != null || secondNode != null)
                return true;
        }
        return false;
    }

    /**
     * Clears refreshRunnable first so the next preference change can schedule another refresh,
     * then refreshes the menu if still attached.
     */
    private class InvalidateMenuTask implements Runnable {

        @Override
        public void run() {
            refreshRunnable = null;
            if (getActivity() == null)
                return;
            
            getActivity().invalidateOptionsMenu();
        }
        
    }

    protected void setMenuItemColor(MenuItem item, int color) {
        SpannableString text = new SpannableString(item.getTitle());
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
        item.setTitle(text);
    }

    /**
     * Adds the article to recent words, with the dictionary label in parentheses when it is known.
     * A missing URL or title postpones the save through pendingSave.
     */
    public void persistArticle() {
        if (TextUtils.isEmpty(articleUrl) || TextUtils.isEmpty(getTitle())) {
            pendingSave = true;
            return;
        }

        RecentWords history = RecentWords.getInstance(articleView
                .getContext());
        String title;
        if (controller != null && controller.dictionaryName != null)
            title = getTitle() + " (" + controller.dictionaryName + ")"; 
        else
            title = getTitle();
        history.addWord(articleUrl, title);
        history.save(articleView.getContext());
        pendingSave = false;
    }

    /**
     * Before the view exists, the URL only goes into the arguments; afterwards it is stored and
     * opened at once.
     */
    public void setArticleUrl(String articleUrl) {
        if (controller == null) {
            if (getArguments() == null)
                setArguments(new Bundle());
            getArguments().putString("article-url", articleUrl);
            return;
        }
        this.articleUrl = articleUrl;
        controller.openUrl(articleUrl);
    }

    private void ignoreString(String title) {

    }

    /**
     * Uses the same depth-first emptying as ImageCallback.recycleView.
     */
    private void recycleView(View v) {
        if (v.getBackground() != null)
            v.getBackground().setCallback(null);

        if (v instanceof ImageView)
            ((ImageView) v).setImageBitmap(null);

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                recycleView(((ViewGroup) v).getChildAt(i));

            ((ViewGroup) v).removeAllViews();
        }
    }

	/**
	 * Stores the bar position as a string in the TextSize preference; for example 14 becomes "14".
	 * While registered, textSizeListener also receives this commit and applies the size again. In
	 * a ScrollView the minimum height follows the new length and the current article is reloaded
	 * with forceUpdate.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		String textSize = Integer.valueOf(progress).toString();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("TextSize", textSize);
		edit.commit();


		articleView.setTextSize(textSize);
		articleView.invalidate();
		if (articleView.getParent().getParent() instanceof ScrollView) {
			articleView.setMinimumHeight(articleView.getDocumentLength());
	        articleView.relayoutDocument();
	        if (controller.getCurrentUrl() != null)
	            controller.openArticle(controller.getCurrentUrl(), true);
		}

	}
    
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (controller != null)
            controller.saveState(outState);

        // Written after the controller's history keys; "article-url" is also the key onCreate
        // checks for.
        outState.putString("article-url", articleUrl);
        outState.putString("sound-url", soundUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Listeners are registered here and removed in onStop, so they act only while the fragment is
     * started. The stored text size is applied each time.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(textSizeListener);
        String textSize = prefs.getString("TextSize", "normal");
        articleView.setTextSize(textSize);
        MSDictApp.getDictionaryPrefs(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(textSizeListener);
        MSDictApp.getDictionaryPrefs(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * The touch listener hides the soft keyboard from whichever view holds focus and returns
     * false, so the touch still reaches the view's own handling.
     */
    private void setupClickListeners() {
        if (articleView != null) {
            articleView.setOnClickListener(new View.OnClickListener() {
                
                @Override 
                public void onClick(View v) {
                }
           });
           articleView.setOnTouchListener(new View.OnTouchListener() {
            
	            @Override
	            public boolean onTouch(final View v, MotionEvent event) {		
                	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            		View focus = getActivity().getCurrentFocus();
            		if (focus != null)
            				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            		
            		
            		return false;
	            }
	        });
        }
    }

    public void setActionListener(PopupListener actionListener) {
        this.actionListener = actionListener;
    }
    
    /**
     * Told of every sound URL change through updateAudioButton.
     */
    private PageChangeListener.PageChangeCallback urlListener;
    /**
     * Told of the headword after each new article load, while attached.
     */
    private PageChangeListener.PageChangeCallback lookupListener;

	/**
	 * Told after a new article loads, while the fragment is attached.
	 */
	protected ArticleController.ArticleLoadListener loadListener;
	/**
	 * Started and ended around loads by FragmentArticleController and LookupCallback.
	 */
	protected ProgressListener progressListener;
    
	public void setArticleListener(ArticleListener listener) {
		
	}
     
	public void setUrlListener(PageChangeListener.PageChangeCallback listener) {
		urlListener = listener;
	}

	public void setLookupListener(PageChangeListener.PageChangeCallback listener) {
		lookupListener = listener;
	}
	
    public void setLoadListener(ArticleController.ArticleLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Also forwarded to the view when it exists; onCreateView passes the stored listener to each
     * new view.
     */
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
        if (articleView != null)
            articleView.setProgressListener(listener);
    }
    
    /**
     * Every change is passed to urlListener, including null when the document has no sound.
     */
    public void setSoundUrl(String url) {
        soundUrl = url;
        if (urlListener != null)
            urlListener.updateAudioButton(url);
    }

    /**
     * Reacts only to the TextSize key and applies the new size to the view.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener textSizeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if ("TextSize".equals(key)) {
				String textSize = prefs.getString("TextSize", "normal");
				articleView.setTextSize(textSize);
			}
		}
	};

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                String key) {
            // Coalesces bursts of changes to the dictionary preferences, where the favourites are
            // kept, into one menu invalidation posted to the view, so Save shows the article's
            // state. Nothing is scheduled without a view.
            if (getView() != null && refreshRunnable == null) {
                refreshRunnable = new InvalidateMenuTask();
                getView().post(refreshRunnable);
            }
        }
        
    };
}
