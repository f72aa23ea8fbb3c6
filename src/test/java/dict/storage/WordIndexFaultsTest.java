/*
 * Builds small dictionary data in memory with DictionaryWriter and checks two fault paths: reading
 * and finding the final entry of a word index file, and a header list holding more items than its
 * count declares. The first writes a real file into a temporary folder; the second parses bytes
 * directly.
 */
package dict.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenlerel.msdict.cache.Collation;
import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.dictionary.cache.ArticleFragment;
import com.fenlerel.msdict.testing.DictionaryWriter;
import com.fenlerel.msdict.testing.DictionaryWriter.Items;

import dict.api.WordEntry;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Faults in the word index and the header lists. */
public class WordIndexFaultsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lastEntryIsReadable() throws Exception {
        File file = tmp.newFile("AWL.dat");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The index holds two words, ab and cd, so cd is the last entry.
            out.write(DictionaryWriter.wordIndex("ab", "cd"));
        }
        // The index is opened from the folder where the file was written, given with a trailing
        // '/'.
        WordIndexFile index = new WordIndexFile(tmp.getRoot().getPath() + "/");
        // readEntries fills entries the caller supplies, so both are created before the call.
        WordEntry[] entries = {new WordEntry(), new WordEntry()};
        index.readEntries(0, 2, entries);
        assertEquals("cd", entries[1].word);
        // An exact word gives its index, 1; c, which is no full entry, gives -1.
        assertEquals(1, index.findWord("cd", new Collation()).match);
        assertEquals(-1, index.findWord("c", new Collation()).match);
    }

    @Test
    public void headerItemPastCountIsDictionaryError() {
        // One item with OFFSET 1 is added twice to a list whose COUNT is 1, and parsing must throw
        // DictionaryException; any other exception escapes and fails the test.
        byte[] item = new Items().number(DictionaryWriter.OFFSET, 1).bytes();
        Items list = new Items().number(DictionaryWriter.COUNT, 1)
                .item(DictionaryWriter.ITEM, item).item(DictionaryWriter.ITEM, item);
        try {
            new ArticleFragment(new Items().item(DictionaryWriter.ROOT,
                    new Items().item(DictionaryWriter.ENTRIES, list)).bytes());
            fail();
        } catch (DictionaryException expected) {
        }
    }
}
