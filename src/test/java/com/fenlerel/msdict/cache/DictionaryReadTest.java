/*
 * Writes a sample dictionary file with the test DictionaryWriter and reads it back through the
 * record layer. The tests cover the header record, key lookup in the entry blocks, parsing article
 * markup into a document tree, and serving a sound record from a download cache. Records are
 * addressed by index: the tests read the header from 0, an article from 2 and a sound from 3.
 */
package com.fenlerel.msdict.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.popup.Counter;
import app.popup.document.ArticleDocument;
import app.popup.document.MarkupSchema;
import app.popup.document.StyleSheet;
import com.fenlerel.msdict.cache.store.DownloadingRecordSource;
import com.fenlerel.msdict.cache.store.FileRecordSource;
import com.fenlerel.msdict.dictionary.cache.ArticleFragment;
import com.fenlerel.msdict.markup.CharsetStepDecoder;
import com.fenlerel.msdict.markup.MarkupParser;
import com.fenlerel.msdict.markup.SymbolStyleParser;
import com.fenlerel.msdict.testing.DictionaryWriter;
import com.fenlerel.msdict.testing.SampleRecords;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reads a dictionary made by DictionaryWriter through the data layer. */
public class DictionaryReadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    FileRecordSource source;

    @Before
    public void writeDictionary() throws Exception {
        File file = tmp.newFile("sample.dic");
        DictionaryWriter.writeFile(file, SampleRecords.records(), 3);
        source = new FileRecordSource(file);
    }

    static byte[] readAll(RecordReader.Stream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 7-byte buffer forces several reads per record; for example, 20 bytes arrive as 7, 7
        // and 6.
        byte[] buf = new byte[7];
        int n;
        // The loop stops when read returns 0 or less.
        while ((n = stream.read(buf, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    ArticleFragment header() throws Exception {
        // The buffer is sized from the record length, so one read fills it with the whole header.
        byte[] raw = new byte[source.getRecordLength(0)];
        source.read(0, 0, raw);
        return new ArticleFragment(raw);
    }

    @Test
    public void headerFieldsAreRead() throws Exception {
        ArticleFragment header = header();
        assertEquals("Sample \u00e9", header.getTitle());
        assertEquals(7, header.getTypeA());
        assertEquals(2, header.getWordCount());
        assertEquals("SMP", header.getDictId());
        assertEquals("en", header.getLanguage());
        ArticleFragment.Section entries = header.getEntries()[0];
        assertEquals(1, entries.offset);
        assertEquals(2, entries.size);
        assertArrayEquals("banana".getBytes(), entries.payload);
    }

    @Test
    public void keyIsFoundInBlock() throws Exception {
        BlockReader reader = new BlockReader();
        reader.setSource(source);
        reader.open(new Collation(), header().getEntries());
        Counter index = new Counter();
        // The uppercase key still matches the stored "banana" under Collation, and index receives
        // the entry's number.
        assertTrue(reader.seek("BANANA".getBytes(), true, index));
        assertEquals(1, index.value);
        // Label 0 is "Apple", so it comes before banana in the block.
        assertEquals("Apple", reader.readLabel(0, "UTF-8"));
        Counter article = new Counter(), position = new Counter();
        // Entry 1 maps to article record 2 at position 1; the last two outputs are not checked.
        reader.locateEntry(1, article, position, new Counter(), new Counter());
        assertEquals(2, article.value);
        assertEquals(1, position.value);
        // A key that is not present gives false.
        assertFalse(reader.seek("cherry".getBytes(), false, index));
    }

    @Test
    public void articleBecomesDocument() throws Exception {
        byte[] markup = readAll(new RecordInputStream(source, 2, 0));
        MarkupParser parser = new SymbolStyleParser(new StyleSheet(), new CharsetStepDecoder("UTF-8"));
        MarkupSchema.parse(markup, 0, markup.length, parser);
        ArticleDocument list = parser.getRootTag();
        assertEquals(8, list.getType());
        ArticleDocument link = list.getFirstChild().getFirstChild().getFirstChild();
        assertEquals(7, link.getType());
        assertEquals("rec://1/5", link.getAttribute(1));
        assertEquals("pear", new String(link.getFirstChild().getText()));
        // childAt(2) is zero-based, so the third child of the first item holds "plum".
        assertEquals("plum", new String(list.getFirstChild().childAt(2).getFirstChild().getText()));
    }

    @Test
    public void soundStreamsFromRecordCache() throws Exception {
        // A host ending in .invalid never resolves, so the cache written below must supply the
        // records.
        String url = "http://example.invalid/dict?name=sample";
        DictionaryWriter.writeCache(url, tmp.getRoot().getPath(), SampleRecords.records(), "t1");
        DownloadingRecordSource cached = new DownloadingRecordSource(url,
                new com.fenlerel.msdict.cache.store.FileSystemCache(url, tmp.getRoot().getPath()), null);
        // The cache written above counts as complete, so the stream can read the sound from it.
        assertTrue(cached.isComplete());
        RecordInputStream stream = new RecordInputStream(cached, 3, 0);
        assertEquals(3, stream.getMimeType());
        assertTrue(Arrays.equals(SampleRecords.SOUND, readAll(stream)));
    }
}
