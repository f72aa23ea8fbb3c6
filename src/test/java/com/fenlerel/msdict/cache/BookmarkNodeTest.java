/*
 * Checks that adding a bookmark to a folder detaches it from its old parent, and that remove takes
 * it out of the tree, so looking it up by its URL fails.
 */
package com.fenlerel.msdict.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BookmarkNodeTest {

    @Test
    public void addingANodeToAFolderMovesItThere() {
        BookmarkNode root = new BookmarkNode("Favorites", null, 0);
        BookmarkNode folder = new BookmarkNode("Work", null, 0);
        root.addChild(folder, -1);
        BookmarkNode cat = root.addBookmark("cat", "en?article&open&idx=1");

        folder.addChild(cat);

        // The root keeps only the folder, because cat has left it.
        assertEquals(1, root.getChildCount());
        assertSame(folder, cat.getParent());
        // findNode still reaches cat through the folder.
        assertSame(cat, root.findNode("en?article&open&idx=1"));
        cat.remove();
        assertNull(root.findNode("en?article&open&idx=1"));
        assertEquals(0, folder.getChildCount());
    }
}
