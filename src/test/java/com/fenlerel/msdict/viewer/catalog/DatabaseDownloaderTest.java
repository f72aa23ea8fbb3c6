/*
 * Tests DatabaseDownloader against a local ContentServer that serves 300000 seeded random bytes as
 * sample.dict. The listener turns callbacks into strings on a blocking queue, which the test
 * thread polls with a 10 second timeout. onProgress also records the first bytesDone and the last
 * total, and it can pause the download on its first call. This lets each test stop a transfer
 * midway and then check resume, cancel and error handling on the .part file.
 */
package com.fenlerel.msdict.viewer.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlerel.msdict.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DatabaseDownloaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ContentServer server;
    /**
     * Filled from Random(7) so the content is the same on every run; the test asserts that a pause
     * lands before the last byte.
     */
    byte[] data = new byte[300000];
    File part;
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * -1 means no progress has arrived yet, so the next onProgress call stores its bytesDone.
     */
    long firstDone = -1;
    long lastTotal;
    boolean pauseOnFirstProgress;
    DatabaseDownloader downloader;

    @Before
    public void setUp() throws Exception
    {
        new Random(7).nextBytes(data);
        File served = tmp.newFolder("served");
        Files.write(new File(served, "sample.dict").toPath(), data);
        server = new ContentServer(served, 0);
        part = new File(tmp.getRoot(), "cache/sample.dict.part");
        downloader = new DatabaseDownloader(new DatabaseDownloader.DownloadListener()
        {
            @Override
            public void onProgress(File file, long totalBytes, long bytesDone)
            {
                if (firstDone < 0)
                    firstDone = bytesDone;
                lastTotal = totalBytes;
                if (pauseOnFirstProgress)
                {
                    // The flag is cleared before pausing so only the first report pauses, and a
                    // restarted download runs to the end.
                    pauseOnFirstProgress = false;
                    downloader.pause();
                }
            }

            @Override
            public void onFileDone(File file)
            {
                events.add("done " + file.getName());
            }

            @Override
            public void onError(File file, Throwable t)
            {
                events.add("error");
            }

            @Override
            public void onStopped()
            {
                events.add("stopped");
            }
        });
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    URL url(String name) throws Exception
    {
        return new URL(server.getBaseUrl() + "/db?d=" + name);
    }

    @Test
    public void pausedDownloadResumesFromThePartialFile() throws Exception
    {
        pauseOnFirstProgress = true;
        downloader.start(url("sample.dict"), part);
        assertEquals("stopped", events.poll(10, TimeUnit.SECONDS));
        // The partial file keeps what arrived before the pause, strictly between empty and the
        // full 300000 bytes.
        long kept = part.length();
        assertTrue(kept > 0 && kept < data.length);

        // Reset so that the resumed transfer's first report is recorded; a restart from zero would
        // leave firstDone no greater than kept.
        firstDone = -1;
        downloader.start(url("sample.dict"), part);

        // The done event names the .part file, which holds the finished download.
        assertEquals("done sample.dict.part", events.poll(10, TimeUnit.SECONDS));
        assertTrue("resumed after the kept bytes", firstDone > kept);
        // The reported total is the whole file, not the remainder, and the joined bytes must equal
        // what was served.
        assertEquals(data.length, lastTotal);
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void cancelDeletesThePartialFileAndMissingFileReportsError() throws Exception
    {
        pauseOnFirstProgress = true;
        downloader.start(url("sample.dict"), part);
        assertEquals("stopped", events.poll(10, TimeUnit.SECONDS));
        // Cancelling a paused download removes its partial file.
        downloader.cancel();
        assertFalse(part.exists());

        // A name the server does not have yields an error event and leaves no partial file.
        downloader.start(url("missing.dict"), part);
        assertEquals("error", events.poll(10, TimeUnit.SECONDS));
        assertFalse(part.exists());
    }
}
