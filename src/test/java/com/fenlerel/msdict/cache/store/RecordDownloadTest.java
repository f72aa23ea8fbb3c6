/*
 * Runs a local HttpServer that speaks the record protocol and lets DownloadingRecordSource fetch
 * record 2 into a FileSystemCache. The test then reads the record back and compares it with the
 * bytes served. The server answers two kinds of query: a header request, which carries only the
 * record count, and a record request, which carries the record bytes and a timestamp. Completion
 * is signalled through a latch, and errors come through the source's error callback.
 */
package com.fenlerel.msdict.cache.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.msdict.testing.SampleRecords;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloads a record over the record protocol into the per-dictionary cache. */
public class RecordDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 20000)
    public void recordIsDownloadedIntoCache() throws Exception {
        List<byte[]> records = SampleRecords.records();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // A header request ends in "&header". Its reply has headers only (length -1 sends no
            // body) and carries the record count the cache must end up with.
            if (query.endsWith("&header")) {
                exchange.getResponseHeaders().add("Content-Type", "aplication/x-msdict-header");
                exchange.getResponseHeaders().add("X-MSDict-Record-Count", "" + records.size());
                exchange.sendResponseHeaders(200, -1);
            } else {
                // The greedy pattern drops everything up to the last "&record=", so
                // "name=sample&record=2" yields index 2.
                byte[] body = records.get(Integer.parseInt(query.replaceAll(".*&record=", "")));
                exchange.getResponseHeaders().add("Content-Type", "aplication/x-msdict-record");
                exchange.getResponseHeaders().add("X-MSDict-Timestamp", "t1");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/dict?name=sample";
            FileSystemCache cache = new FileSystemCache(url, tmp.getRoot().getPath() + "/");
            // failure starts non-null, so assertNull proves that the error callback ran and passed
            // null.
            Throwable[] failure = {new Exception("not called")};
            CountDownLatch done = new CountDownLatch(1);
            DownloadingRecordSource source = new DownloadingRecordSource(url, cache,
                    (src, error) -> failure[0] = error);
            // fetch runs asynchronously, and its completion callback releases the latch.
            source.fetch(2, done::countDown);
            assertTrue(done.await(15, TimeUnit.SECONDS));
            assertNull(failure[0]);
            assertTrue(source.hasRecord(2));
            // Shows that the record count from the header reply reached the cache.
            assertEquals(records.size(), cache.getRecordCount());
            // Reads record 2 back through the source and compares it with what the server sent.
            byte[] read = new byte[source.getRecordLength(2)];
            source.read(2, 0, read);
            assertArrayEquals(records.get(2), read);
        } finally {
            server.stop(0);
        }
    }
}
