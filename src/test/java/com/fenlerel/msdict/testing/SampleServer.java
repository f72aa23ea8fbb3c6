package com.fenlerel.msdict.testing;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.server.ContentServer;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * One content server for the test run, serving the sample dictionary as a record cache
 * directory. The catalog reads the content_server setting once, when the LookupManager singleton
 * is made, and an earlier test may have made it: start drops it so the catalog is read again.
 */
public final class SampleServer
{
    private static ContentServer server;
    private static File served;

    /** Points the content_server setting at the server and empties the app's cache. */
    public static synchronized File start(Context context) throws Exception
    {
        if (server == null)
        {
            served = new File(Files.createTempDirectory("served").toFile(), SampleDictionary.NAME);
            served.mkdirs();
            List<byte[]> records = SampleDictionary.records();
            for (int i = 0; i < records.size(); i++)
                Files.write(new File(served, "REC_" + i).toPath(), records.get(i));
            server = new ContentServer(served.getParentFile(), 0);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("content_server", server.getBaseUrl()).commit();
        LookupManager.clearCache(context);
        Field instance = LookupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return served;
    }
}
