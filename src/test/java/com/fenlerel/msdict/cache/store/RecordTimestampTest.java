/*
 * Serves a three-record dictionary from a temporary folder through ContentServer and fetches
 * records into a FileSystemCache via DownloadingRecordSource. It checks that a changed server
 * timestamp makes the next fetch fail and empty the cache, and that fetching works again after
 * that. Fetch results reach the test only through the loads queue, which the listener fills with
 * "ok" or the thrown error. Each poll therefore waits for one finished load.
 */
package com.fenlerel.msdict.cache.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlerel.msdict.cache.RecordException;
import com.fenlerel.msdict.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A record fetched from the content server after the dictionary changed there. */
public class RecordTimestampTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final byte[][] RECORDS = { "header".getBytes(), "first record".getBytes(), "second".getBytes() };

    ContentServer server;
    File dictionary;
    final LinkedBlockingQueue<Object> loads = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception
    {
        File served = tmp.newFolder("served");
        dictionary = new File(served, "sample");
        dictionary.mkdir();
        for (int i = 0; i < RECORDS.length; i++)
            Files.write(new File(dictionary, "REC_" + i).toPath(), RECORDS[i]);
        // Port 0 lets the server take a free port, and getBaseUrl reports the one chosen.
        server = new ContentServer(served, 0);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    DownloadingRecordSource open(File cacheRoot) throws Exception
    {
        FileSystemCache cache = new FileSystemCache("sample", cacheRoot.getPath());
        return new DownloadingRecordSource(server.getBaseUrl() + "/db?d=sample", cache,
                (source, throwable) -> loads.add(throwable == null ? "ok" : throwable));
    }

    @Test
    public void changedServerTimestampResetsTheCache() throws Exception
    {
        File cacheRoot = tmp.newFolder("cache");
        DownloadingRecordSource source = open(cacheRoot);
        // No completion callback is passed, because completion is observed through the queue.
        source.fetch(1, null);
        assertEquals("ok", loads.poll(10, TimeUnit.SECONDS));

        File rec = new File(dictionary, "REC_0");
        // Moving REC_0's modification time forward one day (86400000 ms) is how the test changes
        // the dictionary on the server. The next fetch must then see a timestamp different from
        // the one cached by the first fetch.
        assertTrue(rec.setLastModified(rec.lastModified() + 86400000L));
        source.fetch(2, null);

        // The failing fetch also empties the cache, so record 1, fetched earlier, is gone as well.
        assertTrue(loads.poll(10, TimeUnit.SECONDS) instanceof RecordException);
        assertFalse(source.hasRecord(1));
        assertFalse(source.hasRecord(2));

        // The emptied cache takes the new timestamp.
        source.fetch(2, null);
        assertEquals("ok", loads.poll(10, TimeUnit.SECONDS));
        assertTrue(source.hasRecord(2));
    }
}
