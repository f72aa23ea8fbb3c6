/*
 * Tests DictionaryTreeUtil on bookmark trees: saving a tree to SharedPreferences and loading it
 * back with a bookmark nested in a folder, and applyModeRecursive reaching a node inside a folder.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.cache.BookmarkNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTreeUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aBookmarkMovedIntoAFolderIsSavedThere() {
        SharedPreferences prefs = context.getSharedPreferences("tree", Context.MODE_PRIVATE);
        BookmarkNode root = new BookmarkNode("Favorites", null, 0);
        BookmarkNode folder = new BookmarkNode("Work", null, 0);
        root.addChild(folder, -1);
        folder.addChild(root.addBookmark("cat", "en?article&open&idx=1"));
        assertTrue(DictionaryTreeUtil.saveTree(prefs, root));

        BookmarkNode loaded = DictionaryTreeUtil.loadRoot(prefs);
        assertEquals(1, loaded.getChildCount());
        assertEquals("cat", loaded.getChild(0).getChild(0).getTitle());
        // findNode searches below the first level, since the bookmark sits inside the folder.
        assertEquals("en?article&open&idx=1", loaded.findNode("en?article&open&idx=1").getUrl());
    }

    @Test
    public void aPendingDownloadInsideAFolderIsFound() {
        BookmarkNode root = new BookmarkNode("Favorites", null, 0);
        BookmarkNode folder = new BookmarkNode("Work", null, 0);
        root.addChild(folder, -1);
        BookmarkNode cat = new BookmarkNode("cat", "en?article&open&idx=1", 0);
        folder.addChild(cat, -1);
        // With index 0 and nothing pending, mode 3 finds nothing to act on and returns false.
        assertFalse(DictionaryTreeUtil.applyModeRecursive(root, 3, context));

        cat.setIndex(1);
        cat.setPending(true);
        // The same call returns true once the nested node has an index and is pending, which shows
        // that the walk goes into folders.
        assertTrue(DictionaryTreeUtil.applyModeRecursive(root, 3, context));
    }
}
