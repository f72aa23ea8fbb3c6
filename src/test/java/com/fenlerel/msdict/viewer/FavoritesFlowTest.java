/*
 * Drives the favourites page inside a bare host activity: the bookmark tree is filled through
 * DictionaryTreeUtil, a FavoritesFragment is attached, and its rows are clicked or long-pressed to
 * reach the host listener and the BookmarkFolderDialog. Each test begins with freshHost, because
 * the tree is held in a static field that would otherwise carry one test's bookmarks into the
 * next. The first test follows a saved article from its row into a folder and then back out of
 * storage. The second checks which folders the move dialog lets a folder enter.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.cache.BookmarkNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFlowTest {

    /**
     * Stands in for the activity that owns the favourites page and only records the keys list and
     * index last passed to onSearchItems, so a test can read what a row click selected.
     */
    public static class Host extends FragmentActivity implements FavoritesFragment.Listener {
        ArrayList<String> keys;
        /**
         * Stays -1 until the fragment reports a selection.
         */
        int selected = -1;

        @Override
        public void onSearchItems(ArrayList<String> keys, int selectedIndex) {
            this.keys = keys;
            this.selected = selectedIndex;
        }
    }

    @Test
    public void aSavedArticleShowsInFavoritesAndMovesIntoAFolder() throws Exception {
        Host host = freshHost();
        // The root returned here is the tree freshHost just cleared, so the test builds on an
        // empty root.
        BookmarkNode root = DictionaryTreeUtil.getRoot(host);
        root.addChild(new BookmarkNode("Work", null, 0), -1);
        root.addBookmark("cat (Sample)", "en?article&open&idx=1");
        DictionaryTreeUtil.saveRoot(host);

        ListView list = showFavorites(host);
        // The page lists the folder first and the bookmark second, so row 1 is the bookmark.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("cat (Sample)", list.getAdapter().getItem(1));

        // The selected index points into the keys list handed to the host, so the key found there
        // must be the clicked bookmark's key.
        list.performItemClick(null, 1, 1);
        assertEquals("en?article&open&idx=1", host.keys.get(host.selected));

        // Spinner position 1 is the Work folder, because the folder list starts with the root, as
        // the second test's order shows.
        BookmarkFolderDialog dialogFragment = openMoveDialog(host, list, 1);
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        Spinner spinner = dialog.findViewById(R.id.I0);
        spinner.setSelection(1);
        // Runs the main-looper tasks queued by the selection before the positive button is
        // pressed.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // After the move the root holds only Work, Work holds the bookmark, and the list has
        // refreshed to a single row.
        assertEquals(1, root.getChildCount());
        assertEquals("cat (Sample)", root.getChild(0).getChild(0).getTitle());
        assertEquals(1, list.getAdapter().getCount());
        // The tree was saved before the move, so reading it back from the dictionary prefs shows
        // the move itself was written to storage and did not only change memory.
        BookmarkNode saved = DictionaryTreeUtil.loadRoot(MSDictApp.getDictionaryPrefs(host));
        assertEquals("cat (Sample)", saved.getChild(0).getChild(0).getTitle());
    }

    @Test
    public void aFolderCannotMoveIntoItsOwnSubfolderButIntoAnotherOfTheSameName() throws Exception {
        Host host = freshHost();
        BookmarkNode root = DictionaryTreeUtil.getRoot(host);
        BookmarkNode work = new BookmarkNode("Work", null, 0);
        root.addChild(work, -1);
        work.addChild(new BookmarkNode("Notes", null, 0), -1);
        BookmarkNode home = new BookmarkNode("Home", null, 0);
        root.addChild(home, -1);
        home.addChild(new BookmarkNode("Work", null, 0), -1);

        ListView list = showFavorites(host);
        // Row 0 is the Work folder, so this dialog moves a folder rather than a bookmark.
        BookmarkFolderDialog dialogFragment = openMoveDialog(host, list, 0);
        Spinner spinner = dialogFragment.getDialog().findViewById(R.id.I0);
        ArrayAdapter<?> folders = (ArrayAdapter<?>) spinner.getAdapter();

        // the root, Work, Work / Notes, Home, Home / Work
        ArrayList<Boolean> enabled = new ArrayList<>();
        for (int i = 0; i < folders.getCount(); i++) {
            enabled.add(folders.isEnabled(i));
        }
        // The root is off because Work already sits there, and Work and Work / Notes are off as
        // the folder itself and its own child. Home / Work stays on although it has the same
        // title, so the check goes by place in the tree, not by name.
        assertEquals(Arrays.asList(false, false, false, true, true), enabled);
    }

    /** The app's favourites start empty, in a new host activity. */
    private static Host freshHost() throws Exception {
        // Clears the static rootNode by reflection so that getRoot loads the tree again instead of
        // returning the previous test's nodes.
        Field rootField = DictionaryTreeUtil.class.getDeclaredField("rootNode");
        rootField.setAccessible(true);
        rootField.set(null, null);
        // setup() creates, starts and resumes the activity, so a fragment can be committed to it
        // at once.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    private static ListView showFavorites(Host host) {
        FavoritesFragment fragment = new FavoritesFragment();
        // commitNow attaches the fragment synchronously, so its view and list exist when the next
        // line looks them up.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.list_view);
    }

    /** A long press on a row opens the move-to-folder dialog. */
    private static BookmarkFolderDialog openMoveDialog(Host host, ListView list, int position) {
        // Calls the listener directly with no row view, then idles the main looper so the dialog's
        // fragment transaction has run before the dialog is looked up by its class-name tag.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (BookmarkFolderDialog) host.getSupportFragmentManager()
                .findFragmentByTag(BookmarkFolderDialog.class.getCanonicalName());
    }
}
