package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.popup.document.Position;

import com.fenlerel.msdict.ocr.CameraAndVoiceLookupTest;
import com.fenlerel.msdict.server.ContentServer;
import com.fenlerel.msdict.testing.SampleServer;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A fresh install against the content server stand-in: the app ships the sample's first records
 * and fetches the others as they are opened; with the server unreachable, an article shows a link
 * that loads it again, and the headword list ends with its no-match row. The drawer's Topics page
 * lists the fetched contents, whose links open their entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RecordsOnDemandTest {
    final Application app = RuntimeEnvironment.getApplication();
    File served;
    MainActivity activity;

    @Before
    public void serve() throws Exception {
        served = SampleServer.start(app);
    }

    /** Later tests get a new catalog, not this one's queue (a request may still wait for a record). */
    @After
    public void dropCatalog() throws Exception {
        Field instance = LookupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper task by task (records download meanwhile) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    ListView results() {
        return activity.findViewById(R.id.e_results_list);
    }

    /** The text of the article shown, or "" without one. */
    String article() {
        ArticleView view = find(activity.getWindow().getDecorView());
        return view == null ? "" : view.getText();
    }

    static ArticleView find(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ArticleView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof ArticleView && view.isShown() ? (ArticleView) view : null;
    }

    /** Types the text and waits until the list shows what is expected; returns the list. */
    ListView type(String text, BooleanSupplier shown) throws InterruptedException {
        activity.getSearchView().setQuery(text, false);
        await(shown);
        return results();
    }

    /** The row that lists the headword, or -1. */
    int row(String word) {
        ListView results = results();
        for (int row = 0; results != null && row < results.getCount(); row++) {
            if (results.getAdapter().getItemViewType(row) == 0 && word.equals(((TextView) results.getAdapter()
                    .getView(row, null, results).findViewById(R.id.G3)).getText().toString())) {
                return row;
            }
        }
        return -1;
    }

    void open(String word) throws InterruptedException {
        ListView results = type(word, () -> row(word) >= 0);
        results.performItemClick(null, row(word), row(word));
    }

    @Test
    public void openedArticlesFetchTheirRecords() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(LookupManager.getInstance(app).isDictionaryDownloaded("sample"));

        open("horse");
        await(() -> article().contains("A large animal that people ride."));
        activity.onBackPressed();
        open("apple");
        await(() -> article().contains("A round fruit with red or green skin."));
        File cache = new File(LookupManager.getInstance(app).getCachePath(), "sample");
        assertTrue(new File(cache, "REC_6").isFile() && new File(cache, "REC_5").isFile());
    }

    /** Starts MainActivity with what the lookup from another app started, and waits for the word's row. */
    void searchFrom(Intent started, String word) throws InterruptedException {
        assertEquals(Intent.ACTION_SEARCH, started.getAction());
        activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        await(() -> row(word) >= 0);
    }

    /** With nothing fully cached, text from other apps is searched in the dictionary the user had open. */
    @Test
    public void lookupsFromOtherAppsSearchInTheOpenDictionary() throws Exception {
        Intent text = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "cat");
        searchFrom(shadowOf(Robolectric.buildActivity(ActionProcessTextActivity.class, text).create().get())
                .getNextStartedActivity(), "cat");
        // Tap to translate's search, with its help hidden ("don't show again").
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lookup_help_hidden", true).commit();
        shadowOf(app).clearNextStartedActivities();
        LookupManager.getInstance(app).lookupWord(app, "dog");
        searchFrom(shadowOf(app).getNextStartedActivity(), "dog");

        activity.findViewById(R.id.swap_languages).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        text.putExtra(Intent.EXTRA_PROCESS_TEXT, "pomme");
        searchFrom(shadowOf(Robolectric.buildActivity(ActionProcessTextActivity.class, text).create().get())
                .getNextStartedActivity(), "pomme");
        assertEquals("French", ((TextView) activity.findViewById(R.id.language_first)).getText().toString());
    }

    /** Taps the word in the article shown. */
    void tap(String word) {
        ArticleView view = find(activity.getWindow().getDecorView());
        Position at = view.getDocView().getPosition(view.getText().indexOf(word));
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, action, at.x + 2, at.y + at.height / 2f, 0));
        }
    }

    void openTopics() {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int row = 0; row < drawer.getCount(); row++) {
            if (drawer.getItemIdAtPosition(row) == 102) {
                drawer.performItemClick(drawer.getChildAt(row), row, 102);
            }
        }
    }

    /** Drawer → Topics lists the contents as links to their entries, in either language. */
    @Test
    public void topicsListTheContentsAndOpenTheirEntries() throws Exception {
        activity = (MainActivity) CameraAndVoiceLookupTest.throughLauncher(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        openTopics();
        await(() -> article().equals("animal\ncolour\nfruit"));
        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals(102, drawer.getItemIdAtPosition(drawer.getCheckedItemPosition()));
        tap("colour");
        await(() -> article().equals("What the eye sees as red, blue, green and so on."));
        activity.onBackPressed();
        await(() -> article().equals("animal\ncolour\nfruit") && activity.findViewById(R.id.search_bar).isShown());
        activity.findViewById(R.id.swap_languages).performClick();
        openTopics();
        await(() -> article().equals("animal\nfruit"));
        tap("fruit");
        await(() -> article().equals("Fruit."));
    }

    /** Points content_server at a closed port and starts the app; returns the port. */
    int startUnreachable() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("content_server", "http://127.0.0.1:" + port).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return port;
    }

    @Test
    public void uncachedArticleShowsALinkThatLoadsItOnceTheServerIsBack() throws Exception {
        int port = startUnreachable();
        open("apple");
        await(() -> article().startsWith("sample?"));

        new ContentServer(served.getParentFile(), port);
        tap("sample?");
        await(() -> article().contains("A round fruit with red or green skin."));
    }

    @Test
    public void headwordListEndsWhenItsRecordCannotBeFetched() throws Exception {
        startUnreachable();
        ListView results = type("ho", () -> results() != null && results().getCount() == 1
                && results().getAdapter().getItemViewType(0) == 5);
        TextView none = (TextView) results.getAdapter().getView(0, null, results);
        assertEquals(app.getString(R.string.e_no_results), none.getText().toString());
    }
}
