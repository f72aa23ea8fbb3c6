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
 * One content server for the test run, serving the sample dictionary and its reverse direction as
 * record cache directories. The catalog reads the content_server setting once, when the LookupManager singleton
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
            File root = Files.createTempDirectory("served").toFile();
            served = new File(root, SampleDictionary.NAME);
            write(served, SampleDictionary.records());
            write(new File(root, SampleDictionary.REVERSE_NAME), SampleDictionary.reverseRecords());
            server = new ContentServer(root, 0);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("content_server", server.getBaseUrl()).commit();
        LookupManager.clearCache(context);
        Field instance = LookupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return served;
    }

    private static void write(File dir, List<byte[]> records) throws Exception
    {
        dir.mkdirs();
        for (int i = 0; i < records.size(); i++)
            Files.write(new File(dir, "REC_" + i).toPath(), records.get(i));
    }
}
