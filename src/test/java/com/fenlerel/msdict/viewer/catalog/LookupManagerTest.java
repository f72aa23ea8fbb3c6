/*
 * Drives LookupManager through its queue on a Robolectric main looper, against the sample
 * dictionary written into the manager's cache path before each test. Each test builds Task
 * requests whose callbacks copy what they receive into fields, enqueues them, then idles the main
 * looper so the queued work and its callbacks run before the assertions. Every finished request
 * appends its key to the shared done list, so that list shows the order in which the manager
 * completed them. The singleton is cleared in setup, so each test gets a manager bound to the
 * current application.
 */
package com.fenlerel.msdict.viewer.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.popup.document.ArticleDocument;
import com.fenlerel.msdict.testing.SampleDictionary;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Requests queued on LookupManager, as the screens queue them, on the sample dictionary in the
 * record cache.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupManagerTest {
    /**
     * Robolectric application, handed to the manager through each Task's getContext.
     */
    Application app;
    LookupManager manager;
    /**
     * Keys of finished requests in the order their onComplete ran; shared by every Task of a test,
     * and new for each test because JUnit creates a fresh test instance per method.
     */
    final List<String> done = new ArrayList<>();

    /**
     * Request that keeps each callback's argument in a field for later inspection; a callback that
     * never fires leaves its field at the default, for example position stays -1 and error stays
     * null.
     */
    class Task extends DictionaryTask {
        String headword;
        ArticleDocument doc;
        int position = -1;
        String notFound;
        Throwable error;

        Task(String url) {
            super(url);
        }

        @Override
        protected Context getContext() {
            return app;
        }

        @Override
        public void onLoaded(String headword, ArticleDocument doc, String url) {
            this.headword = headword;
            this.doc = doc;
        }

        @Override
        public void onPosition(int position) {
            this.position = position;
        }

        @Override
        public void onNotFound(String url) {
            notFound = url;
        }

        @Override
        public void onError(Throwable e) {
            error = e;
        }

        @Override
        public void onComplete() {
            // Recording the key here lets the first test compare the whole list to check run
            // order, while the second test only checks membership.
            done.add(getKey());
        }
    }

    @Before
    public void copySampleIntoCache() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the singleton so getInstance builds a new manager for this test's application
        // instead of reusing one from an earlier test.
        LookupManager.instance = null;
        manager = LookupManager.getInstance(app);
        // Puts the sample dictionary files in the cache, so lookups find them as if they had been
        // downloaded.
        SampleDictionary.write(manager.getCachePath());
    }

    @Test
    public void queuedRequestsGetHeadwordsArticleAndCrossReference() {
        Task prefix = new Task("sample?position&txt=ch");
        Task article = new Task("sample?open&txt=cherry");
        Task reference = new Task("sample?ref&open&txt=fruit");
        // Enqueued oldest to newest as reference, article, prefix; the assertion below expects
        // them to finish in the reverse order.
        manager.enqueue(reference);
        manager.enqueue(article);
        manager.enqueue(prefix);
        // Runs everything posted to the main looper, callbacks included, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // the newest request runs first
        assertEquals(List.of(prefix.getKey(), article.getKey(), reference.getKey()), done);
        // getWord on the reported position and on the next index gives consecutive headwords, here
        // cherry then colour.
        assertEquals("cherry", manager.getWord(prefix.position));
        assertEquals("colour", manager.getWord(prefix.position + 1));
        assertEquals("cherry", article.headword);
        assertTrue(DictionaryEngineTest.text(article.doc).contains("A small round red fruit"));
        assertEquals("fruit", reference.headword);
        assertEquals("sample", manager.getCurrentLookup());
    }

    @Test
    public void queueMovesOnAfterMissAndFailedSpeechAndRunsCompletionCallback() {
        // A word absent from the sample makes onNotFound receive the full request url, and the
        // request is still completed so the queue moves on.
        Task miss = new Task("sample?open&txt=nosuchword");
        Task speech = new Task("sample?speak&txt=cat");
        manager.enqueue(miss);
        manager.enqueue(speech);
        // A one-element array lets the lambda set a flag, since locals captured by a lambda must
        // be effectively final.
        final boolean[] ran = {false};
        // lookupAsync takes a url and a Runnable; after the idle the Runnable must have run
        // alongside the queued tasks.
        manager.lookupAsync(app, "sample?idx=0", () -> ran[0] = true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("sample?open&txt=nosuchword", miss.notFound);
        assertTrue(done.contains(miss.getKey()));
        // no sound package: the error reaches the request, which still finishes
        assertTrue(speech.error instanceof dict.api.StorageException);
        assertTrue(done.contains(speech.getKey()));
        assertTrue(ran[0]);
    }

    @Test
    public void openingADictionaryOutsideTheQueueGivesTheListenerBack() {
        final boolean[] opened = {false};
        // The assertion right after this call runs without idling the looper, so the callback has
        // to fire before lookupFirstWithCallback returns.
        manager.lookupFirstWithCallback(() -> opened[0] = true);
        assertTrue(opened[0]);
        // Asks by index instead of text; index 1 of the sample gives the headword apple.
        Task article = new Task("sample?idx=1");
        manager.enqueue(article);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("apple", article.headword);
        // After the lookup, isDownloaded answers true for a url naming the same index with a
        // different set of flags.
        assertTrue(LookupManager.isDownloaded(app, "sample?article&open&idx=1"));
    }
}
