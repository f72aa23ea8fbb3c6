/*
 * Exercises MainActivity end to end on a phone-sized screen: drawer navigation, the Home
 * word-of-the-day card, typed search and the language swap, intents from other apps, connectivity
 * handling and the back stack. Before each test the sample dictionaries are written where
 * LookupManager's cache reads them, so every lookup runs against known words without a network.
 * The page and headwords helpers flush the main looper and pending fragment transactions before
 * reading the screen, and most assertions depend on that. clickDrawer goes through the activity's
 * own item-click handler.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.helpers.NetworkUtils;
import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    /**
     * Kept so a test can recreate the activity, after which activity has to be read from it again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // the whole sample dictionaries, where the record cache reads them (as downloaded)
        SampleDictionary.write(LookupManager.getInstance(RuntimeEnvironment.getApplication()).getCachePath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the start-up work queued on the main looper finish before a test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        shadowOf(Looper.getMainLooper()).idle();
        // Runs any transaction still pending, so the fragment found in main_container is the one
        // the last action asked for and not the one before it.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Clicks the drawer entry; returns its label. */
    private String clickDrawer(int id) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Entries are matched by item id, not by position. The label is read from a row built
        // separately by the adapter, since onItemClick is called with a null view.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == id) {
                View row = drawer.getAdapter().getView(i, null, drawer);
                activity.onItemClick(drawer, null, i, id);
                return ((TextView) row.findViewById(R.id.E0)).getText().toString();
            }
        }
        // Reached only when no row carries the requested id.
        throw new AssertionError("no drawer entry " + id);
    }

    /** The id of the drawer's checked row. */
    private long checkedDrawerRow() {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Maps the highlighted row back to its item id, so the result can be compared with the ids
        // clickDrawer takes.
        return drawer.getItemIdAtPosition(drawer.getCheckedItemPosition());
    }

    @Test
    public void drawerEntriesOpenTheirPages() {
        assertTrue(page() instanceof HomeFragment);
        assertEquals("Dictionary", clickDrawer(101));
        assertTrue(page() instanceof SearchResultsFragment);
        assertEquals(101, checkedDrawerRow());
        clickDrawer(201);
        assertTrue(page() instanceof RecentFragment);
        clickDrawer(202);
        assertTrue(page() instanceof FavoritesFragment);
        clickDrawer(100);
        assertTrue(page() instanceof HomeFragment);
        // Drawer entries swap pages without adding back-stack entries, so returning Home leaves
        // the stack empty.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theWordOfTheDayCardShowsTheDefinition() {
        page();
        // The card may show a word from either direction's list, so both sample lists are joined
        // into one table of word and definition pairs.
        assertCardShowsOneOf(Stream.concat(Arrays.stream(SampleDictionary.WORDS), Arrays.stream(SampleDictionary.REVERSE_WORDS)).toArray(String[][]::new));
    }

    /** The Home card shows one of these words with its definition. */
    private void assertCardShowsOneOf(String[][] words) {
        String word = ((TextView) activity.findViewById(R.id.i4)).getText().toString();
        // Fails with the shown word when it is in neither list; otherwise its definition must
        // match the card's trimmed text.
        String[] entry = Arrays.stream(words).filter(w -> w[0].equals(word)).findFirst().orElseThrow(() -> new AssertionError(word));
        assertEquals(entry[1], ((TextView) activity.findViewById(R.id.h4)).getText().toString().trim());
    }

    /** The word-of-the-day page names in the bar the word of the Home card, in the language chosen. */
    @Test
    public void theWordOfTheDayPageNamesItsWord() {
        TextView title = activity.findViewById(R.id.toolbar_title);
        // Each pass ends by swapping languages on Home, so the second pass reads the card with
        // French first.
        for (String language : new String[] {"English", "French"}) {
            page();
            assertEquals(language, ((TextView) activity.findViewById(R.id.language_first)).getText().toString());
            String word = ((TextView) activity.findViewById(R.id.i4)).getText().toString();
            clickDrawer(301);
            assertTrue(page() instanceof DateArticleFragment);
            assertEquals(word, title.getText().toString());
            // recreated on the page (a tablet turned), the bar names the word again
            controller.recreate();
            // Recreating replaces the activity, so the activity and the title view are both read
            // again from the controller.
            activity = controller.get();
            page();
            title = activity.findViewById(R.id.toolbar_title);
            assertEquals(word, title.getText().toString());
            clickDrawer(100);
            page();
            activity.findViewById(R.id.swap_languages).performClick();
            clickDrawer(100);
        }
        // Leaving the word page for favourites must put the bar back to "Dictionary" rather than
        // keep the word.
        clickDrawer(301);
        page();
        clickDrawer(202);
        page();
        assertEquals("Dictionary", title.getText().toString());
    }

    @Test
    public void helpOfflineTellsOfTheMissingConnection() {
        // A null active network makes the device offline, so the help entry answers with the
        // no-connection alert.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickDrawer(502);
        assertEquals(activity.getString(R.string.e_no_connection),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** On a device without WiFi hardware, granting the storage permission keeps the main screen. */
    @Test
    public void storageGrantedOnADeviceWithoutWifiKeepsTheMainScreen() {
        // Only the WiFi network info is removed, as on a device without that hardware. The
        // permission result with request code 1 must then leave the Home page in place.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(page() instanceof HomeFragment);
    }

    /** Only the first check on a connected device reports a change of the connection. */
    @Test
    public void theConnectionReportsAChangeOnlyOnce() {
        // Resets the remembered state to offline. The first online check then counts as a change,
        // and the second, with the state unchanged, does not.
        NetworkUtils.updateConnectionState(false);
        assertTrue(NetworkUtils.isOnlineAndStateChanged(activity));
        assertFalse(NetworkUtils.isOnlineAndStateChanged(activity));
    }

    @Test
    public void openDictionaryFromAnotherAppOpensTheArticle() {
        LookupParams params = new LookupParams();
        params.setQuery("cherry");
        params.setMode((byte) 2);
        // The query and mode are carried in the data after "sample?", and onNewIntent delivers
        // them as an app that is already running would receive them.
        activity.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY", Uri.parse("sample?" + params)));
        assertTrue(page() instanceof ArticleViewerFragment);
    }

    @Test
    public void backFromAnArticleOpenedInRecentShowsTheActivityBar() {
        // Adds a recent entry so the Recent list has a row 0. Opening it hides the content view,
        // and back must show it again, together with the search view and the language switch.
        RecentWords.getInstance(activity).addWord("sample?idx=5", "cat");
        clickDrawer(201);
        page();
        ((ListView) activity.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        assertTrue(page() instanceof ArticleViewerFragment);
        assertEquals(View.GONE, activity.getContentView().getVisibility());
        activity.onBackPressed();
        assertTrue(page() instanceof RecentFragment);
        assertEquals(View.VISIBLE, activity.getContentView().getVisibility());
        assertTrue(activity.getSearchView().isShown() && activity.findViewById(R.id.language_switch_container).isShown());
    }

    @Test
    public void typedTextListsTheMatchingHeadwords() {
        typedTextListsCherry();
    }

    /** The written sample is the whole dictionary: offline it is searched, not refused. */
    @Test
    public void theDownloadedDictionaryIsSearchedOffline() {
        // The sample written in @Before counts as downloaded; this is what lets the search run
        // with the network removed.
        assertTrue(LookupManager.getInstance(activity).isDictionaryDownloaded("sample"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        typedTextListsCherry();
    }

    /** The download service closes the dictionary to move the new file in. */
    @Test
    public void theDictionaryIsSearchedRightAfterTheDownloadCompletes() {
        // Resetting the service and broadcasting the completed download imitate the service
        // closing the dictionary to move a file in. The search just after must still find the
        // word.
        LookupManager.getInstance(activity).resetService();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED"));
        page();
        typedTextListsCherry();
    }

    /** The switch shows both languages; a tap lists the French glossary's words. */
    @Test
    public void theLanguageSwitchSwapsTheDictionaries() {
        typedTextListsCherry();
        assertEquals("English", ((TextView) activity.findViewById(R.id.language_first)).getText().toString());
        assertEquals("French", ((TextView) activity.findViewById(R.id.language_second)).getText().toString());
        activity.findViewById(R.id.swap_languages).performClick();
        // After the swap, the same typed text lists the French headwords.
        assertEquals("chat chien", headwords());
    }

    /** On Home the swap opens the other dictionary, and the choice is kept for the next start. */
    @Test
    public void theSwapOnHomeOpensTheOtherDictionary() throws Exception {
        activity.findViewById(R.id.swap_languages).performClick();
        page();
        // Runs main-looper tasks due within a second, so the delayed work that follows the swap
        // has finished before the labels are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("French", ((TextView) activity.findViewById(R.id.language_first)).getText().toString());
        // the card follows the swap, back and forth, and its days step in the language chosen
        assertCardShowsOneOf(SampleDictionary.REVERSE_WORDS);
        activity.findViewById(R.id.swap_languages).performClick();
        page();
        assertCardShowsOneOf(SampleDictionary.WORDS);
        activity.findViewById(R.id.swap_languages).performClick();
        page();
        activity.findViewById(R.id.x1).performClick();
        page();
        assertCardShowsOneOf(SampleDictionary.REVERSE_WORDS);
        activity.getSearchView().setQuery("chat", false);
        // With French first, typing "chat" lists only that headword.
        assertEquals("chat", headwords());
        activity.clearSearchFragment();
        page();
        activity.findViewById(R.id.swap_languages).performClick();
        typedTextListsCherry();
        activity.clearSearchFragment();
        page();
        activity.findViewById(R.id.swap_languages).performClick();
        // Clearing LookupManager's static instance and building a new activity imitates a fresh
        // start. The sample is written again to the new manager's cache path, and finding "chat"
        // shows the French choice was kept.
        Field instance = LookupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SampleDictionary.write(LookupManager.getInstance(RuntimeEnvironment.getApplication()).getCachePath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSearchView().setQuery("chat", false);
        assertEquals("chat", headwords());
    }

    /** With separators in the word list, an entry opens among the dictionary's words alone. */
    @Test
    public void anEntryOpensAmongTheWordsOfItsDictionary() {
        boolean paginated = SearchResultsAdapter.paginated;
        // paginated is static, so it is restored in finally to keep other tests on the value they
        // expect.
        SearchResultsAdapter.paginated = true;
        try {
            activity.showEntryAt(SampleDictionary.WORDS.length - 1, MSDictApp.getCurrentDictionaryKey(activity));
            // The viewer gets exactly one URL per word of this dictionary, with no separator rows
            // and no words from the other direction.
            assertEquals(SampleDictionary.WORDS.length, ((ArticleViewerFragment) page()).urls.size());
        } finally {
            SearchResultsAdapter.paginated = paginated;
        }
    }

    private void typedTextListsCherry() {
        activity.getSearchView().setQuery("ch", false);
        assertEquals("cherry", headwords());
    }

    private String headwords() {
        page();
        // Also runs delayed UI tasks, so the results list is filled in before it is read.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        ListView results = activity.findViewById(R.id.e_results_list);
        ListAdapter adapter = results.getAdapter();
        StringBuilder words = new StringBuilder();
        for (int row = 0; row < adapter.getCount(); row++) {
            // Only rows of view type 0 are counted as headwords, and the rows of other types are
            // skipped. The words are joined with spaces and trimmed, so the result can be compared
            // with "cherry" or "chat chien".
            if (adapter.getItemViewType(row) == 0) {
                words.append(((TextView) adapter.getView(row, null, results).findViewById(R.id.G3)).getText()).append(' ');
            }
        }
        return words.toString().trim();
    }

    @Test
    public void typingShowsTheSearchPageAndLeavingItPopsIt() {
        activity.getSearchView().setQuery("ch", false);
        assertTrue(page() instanceof SearchResultsFragment);
        // Typing pushes the search page as one back-stack entry, and clearSearchFragment pops it
        // again.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.clearSearchFragment();
        assertTrue(page() instanceof HomeFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
