package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.popup.document.Position;

import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.testing.SampleServer;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.GraphicContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

/** The article page opened from a search, as the user opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticlePageTest {

    /**
     * Built anew by start() before each test, so no test sees another's pages, though the
     * favourites tree is kept.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        SampleServer.start(RuntimeEnvironment.getApplication());
        // the whole sample, as downloaded
        SampleDictionary.write(LookupManager.getInstance(RuntimeEnvironment.getApplication()).getCachePath());
        // setup() takes the activity through create, start and resume, so its views and first
        // fragment exist before settle() runs their posted work.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /**
     * Ten passes are a fixed bound: each pass idles the main looper and then runs UI tasks,
     * delayed ones included, because work done in one pass can post more work.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
    }

    private Fragment page() {
        settle();
        // Fragment commits are asynchronous, so without this findFragmentById could still return
        // the page shown before the last click.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void open(String word) {
        activity.getSearchView().setQuery(word, false);
        // page() is called here only for its settle, so that the results list is filled for the
        // typed word before its rows are read.
        page();
        ListView results = activity.findViewById(R.id.e_results_list);
        for (int row = 0; row < results.getCount(); row++) {
            if (results.getAdapter().getItemViewType(row) == 0) {
                // The row's view is passed as null, so the list's click listener must act on the
                // position and id alone.
                results.performItemClick(null, row, results.getItemIdAtPosition(row));
                break;
            }
        }
        // Every test opens its word through this path, so a failing lookup stops the test here and
        // not at a later, less clear assertion.
        assertTrue(page() instanceof ArticleViewerFragment);
    }

    private String favourites() {
        // Only the root's first child is read, so the check holds only while the test's bookmark
        // is the sole or first favourite; an empty tree gives "".
        return DictionaryTreeUtil.getRoot(activity).getChildCount() == 0 ? "" : DictionaryTreeUtil.getRoot(activity).getChild(0).getTitle();
    }

    @Test
    public void theArticleMenuSavesResizesAndStartsANewSearch() throws Exception {
        open("cat");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        Menu menu = toolbar.getMenu();
        // All three article actions must be shown on the bar before any of them is used.
        assertTrue(menu.findItem(R.id.Y1).isVisible() && menu.findItem(R.id.Z1).isVisible() && menu.findItem(R.id.c2).isVisible());

        menu.performIdentifierAction(R.id.Y1, 0);
        // Y1 toggles the favourite: the first press adds "cat (English)" and the second removes it
        // again, leaving the root empty.
        assertEquals("cat (English)", favourites());
        menu.performIdentifierAction(R.id.Y1, 0);
        assertEquals("", favourites());

        ArticleView article = activity.findViewById(R.id.y);
        // The text scale lives in ArticleView's private graphicContext field, so it is read by
        // reflection before and after the slider moves.
        Field context = ArticleView.class.getDeclaredField("graphicContext");
        context.setAccessible(true);
        float scale = ((GraphicContext) context.get(article)).getTextScale();
        menu.performIdentifierAction(R.id.Z1, 0);
        settle();
        SeekBar slider = ((ArticleViewerFragment) page()).popupWindow.getContentView().findViewById(R.id.J0);
        slider.setProgress(6);
        // setProgress alone reports fromUser as false, so the listener is also called directly
        // with fromUser true, as a drag by the user reports it.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 6, true);
        assertTrue(((GraphicContext) context.get(article)).getTextScale() > scale);

        menu.performIdentifierAction(R.id.c2, 0);
        assertTrue(page() instanceof SearchResultsFragment);
        // c2 returns to the results page with the search box emptied.
        assertEquals("", activity.getSearchView().getQuery().toString());
    }

    private ArticleFragment article() {
        // The cast fails unless page() is an ArticleViewerFragment whose adapter's current page is
        // an ArticleFragment.
        return (ArticleFragment) ((ArticleViewerFragment) page()).pagerAdapter.getCurrentFragment();
    }

    @Test
    public void anArticleOpenedInPlaceIsTheOneSaved() {
        open("horse");
        String horse = article().getArticleUrl();
        activity.onBackPressed();
        open("cat");
        // The horse URL is loaded into the page that shows cat, so the toolbar must save what is
        // shown now and not what was first opened.
        article().setArticleUrl(horse);
        settle();
        assertTrue(((ArticleView) activity.findViewById(R.id.y)).getText().startsWith("A large animal"));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.Y1, 0);
        // The saved bookmark carries horse's URL, which proves the favourite follows the URL set
        // in place.
        assertEquals(horse, DictionaryTreeUtil.getRoot(activity).getChild(0).getUrl());
        menu.performIdentifierAction(R.id.Y1, 0);
        assertEquals("", favourites());
    }

    /** The activity's bar as drawn. */
    private Bitmap bar() {
        settle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // createBitmap rejects a zero width or height, so the toolbar must have been laid out
        // before this is called.
        Bitmap bitmap = Bitmap.createBitmap(toolbar.getWidth(), toolbar.getHeight(), Bitmap.Config.ARGB_8888);
        toolbar.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theBarShowsWhetherTheArticleIsSavedAndTheSliderShown() {
        open("cat");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        Bitmap unsaved = bar();
        menu.performIdentifierAction(R.id.Y1, 0);
        Bitmap saved = bar();
        // Saving must change the bar's pixels, which is how the user sees that the article is
        // saved; showing the slider must change them again.
        assertFalse(unsaved.sameAs(saved));
        menu.performIdentifierAction(R.id.Z1, 0);
        assertFalse(saved.sameAs(bar()));
        // The favourites outlive the test.
        menu.performIdentifierAction(R.id.Y1, 0);
    }

    private String tap(String word) {
        ArticleView article = activity.findViewById(R.id.y);
        // When the word is absent, at is -1: the position is taken at offset 0 and y is set two
        // pixels above the view's bottom, so the tap lands where no word was asked for.
        int at = article.getText().indexOf(word);
        Position position = article.getDocView().getPosition(Math.max(at, 0));
        float y = at < 0 ? article.getHeight() - 2 : position.y + position.height / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            article.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, position.x + 2, y, 0));
        }
        // Idling past the double-tap timeout makes the gesture handling treat the down and up as a
        // single tap instead of waiting for a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
        page();
        // The view is found again because the tap may have replaced the page that held the old
        // one.
        return ((ArticleView) activity.findViewById(R.id.y)).getText();
    }

    @Test
    public void aTappedWordIsLookedUp() {
        open("cat");
        assertEquals("cat", ((TextView) activity.findViewById(R.id.q4)).getText().toString());
        // The tap off the word leaves cat's article in place, and that text is kept to compare
        // after going back.
        String cat = tap("nothing here");
        assertTrue(cat.startsWith("A small animal"));
        assertTrue(tap("animal").startsWith("A living thing"));
        activity.onBackPressed();
        page();
        assertEquals(cat, ((ArticleView) activity.findViewById(R.id.y)).getText());
        // A tapped word whose lookup gives no article shows only the s2 string filled in with that
        // word.
        assertEquals(activity.getString(R.string.s2, "fur"), tap("fur").trim());
    }
}
