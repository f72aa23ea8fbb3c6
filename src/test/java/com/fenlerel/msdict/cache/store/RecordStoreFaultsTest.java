/*
 * Checks edge cases of the record stores and the HTTP loader. A MemoryRecordStore reset drops its
 * timestamp, and an empty FileSystemCache reports nothing stored. After a cache is deleted,
 * neither its directory nor a ".old" sibling remains. A redirect answer to a record request ends
 * in an IOException.
 */
package com.fenlerel.msdict.cache.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordStoreFaultsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void memoryStoreResetForgetsTimestamp() throws IOException {
        MemoryRecordStore store = new MemoryRecordStore();
        store.setTimestamp("old");
        store.reset();
        assertNull(store.getTimestamp());
    }

    @Test
    public void missingCacheRecordStaysMissing() throws IOException {
        FileSystemCache cache = new FileSystemCache("http://h/d?x=1", tmp.getRoot().getPath());
        assertEquals(0, cache.getStoredCount());
        // A record that was never written has length 0 rather than raising an error.
        assertEquals(0, cache.getRecordLength(5));
        assertFalse(cache.hasRecord(5));
    }

    @Test
    public void deletedCacheLeavesNoTree() throws IOException {
        String root = tmp.getRoot().getPath();
        FileSystemCache cache = new FileSystemCache("dict", root);
        cache.setRecordCount(1);
        // One record is written so that the cache has something on disk to delete.
        cache.write(0, new byte[] {1});
        // deleteCache takes the full path: the root plus the cache name given to the constructor.
        FileSystemCache.deleteCache(root + "/dict");
        assertFalse(new File(root, "dict").exists());
        assertFalse(new File(root, "dict.old").exists());
    }

    @Test(timeout = 10000)
    public void redirectWithoutRecordFails() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "/elsewhere");
            // Length -1 sends no body, so the client gets only a 302 that points elsewhere and
            // carries no record.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            new RecordHttpLoader("http://localhost:" + server.getAddress().getPort() + "/d?x=1")
                    .readRecord(0, new ByteArrayOutputStream());
            // Reached only if readRecord returns normally; the expected IOException skips it.
            fail();
        } catch (IOException expected) {
        } finally {
            server.stop(0);
        }
    }
}
