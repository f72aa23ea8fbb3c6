/*
 * Drives DictionaryCatalog with query strings such as sample?open&txt=pear. A query without a
 * dictionary name, like ?open&txt=Grape, runs against the dictionary already opened in the same
 * test. Results come back through Events, which logs each callback and keeps the last document,
 * headword, position, MIME type and stream bytes. Before each test the sample dictionary is
 * written into a temporary folder, which then becomes the engine's cache path.
 */
package com.fenlerel.msdict.viewer.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.popup.document.ArticleDocument;
import com.fenlerel.msdict.testing.SampleDictionary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine (DictionaryCatalog) on the whole sample dictionary, written into the record cache as
 * the whole-database download leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the engine's events in order. */
    static class Events implements LookupListener, DictionaryCatalog.ErrorListener {
        /**
         * Callback names in arrival order; tests search it for entries such as finish or notFound.
         */
        final List<String> log = new ArrayList<>();
        /**
         * Errors are kept apart from the log so a test can count them, one per bad query.
         */
        final List<Throwable> errors = new ArrayList<>();
        ArticleDocument doc;
        String headword;
        /**
         * Stays -1 until onPosition fires.
         */
        int position = -1;
        int mimeType;
        byte[] stream;

        public void begin() { log.add("begin"); }
        public void finish() { log.add("finish"); }
        public void notFound(String url) { log.add("notFound"); }
        public void onReady() { log.add("ready"); }
        public void onEndReached() { log.add("end"); }
        public void onInvalid() { log.add("invalid"); }
        public void onWord(String word) { log.add("word " + word); }
        public void onTotal(long total, long available) { log.add("total " + total); }
        public void onPosition(int p) { position = p; log.add("position " + p); }
        public void reportError(Throwable e) { errors.add(e); }

        public void onResult(String headword, ArticleDocument result, String url) {
            this.headword = headword;
            this.doc = result;
            log.add("result");
        }

        /**
         * The stream is read to its end inside the callback so its bytes are captured while it is
         * open; read failures are rethrown unchecked because this method declares no checked
         * exception.
         */
        public void onStream(String url, int mimeType, InputStream in) {
            this.mimeType = mimeType;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    out.write(b);
                }
                stream = out.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            log.add("stream");
        }
    }

    Events events = new Events();
    DictionaryCatalog engine;

    @Before
    public void openSample() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SampleDictionary.write(tmp.getRoot().getPath());
        engine = new DictionaryCatalog(app, events, events);
        // Set after the sample is written into the same folder, so the engine finds "sample"
        // there.
        engine.setCachePath(tmp.getRoot().getPath());
    }

    /**
     * Joins the text of a node and of each node reached through getNext, each followed by a space;
     * nodes without text are skipped, so non-empty results end in a space.
     */
    static String text(ArticleDocument node) {
        StringBuilder sb = new StringBuilder();
        for (ArticleDocument n = node; n != null; n = n.getNext()) {
            if (n.getText() != null) {
                sb.append(n.getText()).append(' ');
            }
        }
        return sb.toString();
    }

    @Test
    public void listsHeadwordsForTypedText() {
        // position with txt=ch reports where the typed text falls in the headword list: cherry
        // there and colour right after it.
        engine.handleQuery("sample?position&txt=ch");
        assertTrue(events.errors.toString(), events.errors.isEmpty());
        assertEquals("cherry", engine.getWord(events.position));
        assertEquals("colour", engine.getWord(events.position + 1));
        // The entry count covers the whole sample, not just the matches for "ch".
        assertEquals(SampleDictionary.WORDS.length, engine.getEntryCount());
        assertTrue(events.log.contains("finish"));
    }

    @Test
    public void opensArticleByIndexAndByWord() {
        engine.handleQuery("sample?idx=6");
        assertTrue(text(events.doc).startsWith("A small round red fruit"));
        events.doc = null;
        // Without a name the query goes to the dictionary just opened; "Grape" finds headword
        // "grape" at position 12.
        engine.handleQuery("?open&txt=Grape");
        assertEquals("grape", events.headword);
        assertEquals(12, events.position);
        assertTrue(text(events.doc).contains("bunches"));
        // A word missing from the list reports notFound rather than opening a nearby entry.
        engine.handleQuery("?open&txt=grapefruit");
        assertTrue(events.log.contains("notFound"));
    }

    @Test
    public void followsCrossReference() {
        engine.handleQuery("sample?open&txt=pear");
        ArticleDocument link = events.doc;
        // Walks to the first node of type 7, whose attribute 1 carries a ref query; that query is
        // fed straight back to handleQuery.
        while (link.getType() != 7) {
            link = link.getNext();
        }
        assertEquals("?ref&open&txt=fruit", link.getAttribute(1));
        engine.handleQuery(link.getAttribute(1));
        assertEquals("fruit", events.headword);
        assertTrue(text(events.doc).contains("holds the seeds"));
    }

    @Test
    public void streamsSound() throws Exception {
        // A data query returns a stream, whose bytes must equal the sample's opus sound.
        engine.handleQuery("sample?data&idx=" + SampleDictionary.SOUND);
        assertEquals(3, events.mimeType);
        assertArrayEquals(SampleDictionary.opus(), events.stream);
    }

    @Test
    public void findsContentsEntryListItemsAndAboutText() throws Exception {
        // The contents prefix finds the entry among the contents, and the list items and
        // description come from the same dictionary.
        engine.handleQuery("sample?contents&open&txt=colour");
        assertEquals("colour", events.headword);
        assertTrue(text(events.doc).contains("red, blue, green"));
        assertTrue(engine.hasListItems());
        assertEquals("Colours", engine.getListItem(1));
        assertEquals("Sample English Dictionary ", text(engine.openDictionaryDescription()));
        assertTrue(text(engine.openDictionaryAbout()).contains("animals, colours and fruit"));
    }

    @Test
    public void aSpecialEntryEndingInAnOmittedGroupIsFormatted() {
        // An anonymous subclass forces isSpecialEntryType to true, so applyFormatting takes that
        // path without a special dictionary.
        DictionaryCatalog special = new DictionaryCatalog(RuntimeEnvironment.getApplication(), events, events) {
            @Override
            protected boolean isSpecialEntryType() {
                return true;
            }
        };
        // A root with one text child followed by three nested type 8 children; formatting must
        // leave only "apple".
        ArticleDocument doc = ArticleDocument.create(0);
        doc.addChild(1).setText("apple");
        doc.addChild(8).addChild(8).addChild(8);
        assertEquals("apple ", text(special.applyFormatting(doc)));
    }

    @Test
    public void unknownDictionaryAndBadQueryAreReportedAndFinished() {
        // An unknown dictionary and an unknown command each add one error, and each query still
        // logs finish, so two bad queries give two finishes.
        engine.handleQuery("nosuch?idx=1");
        assertEquals(1, events.errors.size());
        engine.handleQuery("sample?frobnicate");
        assertEquals(2, events.errors.size());
        assertEquals(2, events.log.stream().filter("finish"::equals).count());
    }
}
