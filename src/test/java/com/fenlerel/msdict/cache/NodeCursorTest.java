/*
 * Builds a small dictionary file from the sample records, reads one record back through a
 * RecordInputStream, and parses its markup into a document tree. It then checks how NodeCursor
 * turns the link key "pear" into a dictionary number and an entry number. Each test calls
 * article() again, so a tree changed in one test is not seen by the other.
 */
package com.fenlerel.msdict.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.popup.Counter;
import app.popup.document.ArticleDocument;
import app.popup.document.MarkupSchema;
import app.popup.document.StyleSheet;
import com.fenlerel.msdict.markup.CharsetStepDecoder;
import com.fenlerel.msdict.markup.MarkupParser;
import com.fenlerel.msdict.testing.DictionaryWriter;
import com.fenlerel.msdict.testing.SampleRecords;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Finds a link key in an article of a dictionary made by DictionaryWriter. */
public class NodeCursorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ArticleDocument article() throws Exception {
        File file = tmp.newFile("sample.dic");
        // The file lives in the TemporaryFolder, which the rule removes after each test.
        DictionaryWriter.writeFile(file, SampleRecords.records(), 8);
        byte[] markup = DictionaryReadTest.readAll(
                new RecordInputStream(new com.fenlerel.msdict.cache.store.FileRecordSource(file), 2, 0));
        MarkupParser parser = new MarkupParser(new StyleSheet(), new CharsetStepDecoder("UTF-8"));
        MarkupSchema.parse(markup, 0, markup.length, parser);
        // The root tag is a container, and its first child is the article the cursor walks.
        return parser.getRootTag().getFirstChild();
    }

    @Test
    public void linkKeyIsFound() throws Exception {
        NodeCursor cursor = new NodeCursor(article());
        Counter dictionary = new Counter(), entry = new Counter();
        // find fills the two Counter objects as out-parameters and returns true when it finds the
        // key.
        assertTrue(cursor.find("pear", dictionary, entry));
        assertEquals(1, dictionary.value);
        assertEquals(5, entry.value);
        assertEquals("pear", cursor.lookup("pear"));
    }

    @Test
    public void urlWithoutEntryStopsAtItsEnd() throws Exception {
        ArticleDocument root = article();
        // The link target is replaced with a URL that names dictionary 12 but no entry, so find
        // reports 12 and leaves the entry counter at 0.
        root.getFirstChild().getFirstChild().setAttribute(1, "rec://12");
        Counter dictionary = new Counter(), entry = new Counter();
        assertTrue(new NodeCursor(root).find("pear", dictionary, entry));
        assertEquals(12, dictionary.value);
        assertEquals(0, entry.value);
    }
}
