package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.server.ContentServer;
import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.testing.SampleServer;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The offline database download and the update check, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
    /**
     * This is the prefix of the broadcasts; the commands sent in command() use
     * "com.fenlerel.msdict." followed by the command instead.
     */
    static final String ACTION = "com.fenlerel.msdict.intent.action.";

    Application app;
    /**
     * This is the sample dictionary's directory on the server; its parent holds the reverse
     * dictionary as well.
     */
    File served;
    /**
     * The list is never emptied by await, so an intent received earlier still matches later; the
     * test clears it before repeating a command.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Running each AsyncTask on the calling thread makes the service's background steps finish
        // within the same idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        served = SampleServer.start(app);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        };
        for (String action : new String[] { "DB_SIZE", "DOWNLOAD_COMPLETED", "ACTION_UPDATE_DATABASE" })
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(ACTION + action));
    }

    void command(String action)
    {
        // Each command builds a new service instance, started with flags 0 and start id 1, then
        // idles the looper once.
        Robolectric.buildService(DownloadService.class,
                new Intent("com.fenlerel.msdict." + action, null, app, DownloadService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the action is broadcast, for up to 10 s. */
    Intent await(String action) throws InterruptedException
    {
        // 1000 polls 10 ms apart give the ten seconds; the broadcasts already stored are checked
        // before each wait.
        for (int i = 0; i < 1000; i++)
        {
            for (Intent intent : broadcasts)
                if (intent.getAction().equals(ACTION + action))
                    return intent;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void downloadFillsTheOfflineDatabaseAndReportsCompletion() throws Exception
    {
        LookupManager lookup = LookupManager.getInstance(app);
        assertFalse(lookup.isDictionaryDownloaded("sample"));

        command("START");
        long size = await("DB_SIZE").getLongExtra("extra-db-size", 0);
        int reverse = ContentServer.database(new File(served.getParentFile(), SampleDictionary.REVERSE_NAME)).length;
        // The reported size covers both dictionaries' databases, the sample's and the reverse
        // one's.
        assertEquals(ContentServer.database(served).length + reverse, size);

        command("RESUME");
        await("DOWNLOAD_COMPLETED");

        // Only the sample's own database is written to this cache file, so its length is the total
        // less the reverse database.
        assertEquals(size - reverse, new File(lookup.getCachePath(), "sample").length());
        assertTrue(lookup.isDictionaryDownloaded("sample"));
        assertFalse(DownloadService.isDownloading());

        // Nothing is left to fetch: the download completes again, and no exception is printed.
        broadcasts.clear();
        // stderr is captured to check for a printed exception and is restored in finally even if
        // await fails.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try
        {
            command("RESUME");
            await("DOWNLOAD_COMPLETED");
        }
        finally
        {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
    }

    @Test
    public void theDownloadDialogTellsTheSizeItNeeds() throws Exception
    {
        // The activity must exist so the service has a screen to show the size dialog on.
        Robolectric.buildActivity(MainActivity.class).setup();
        command("START");
        long size = await("DB_SIZE").getLongExtra("extra-db-size", 0);
        // The size is shown in MiB with one decimal: for example, 3145728 bytes gives 3.0 MB.
        assertEquals(String.format("The download needs %.1f MB. Continue?", size / (1024 * 1024.)),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void onlyANewerServerDatabaseIsOfferedAsUpdate() throws Exception
    {
        // The downloaded files, or the record cache directories, of both dictionaries.
        File local = new File(LookupManager.getInstance(app).getCachePath(), "sample");
        // Creating the local directories sets their modification times to now, which the server
        // files are then set against.
        local.mkdirs();
        new File(local.getParentFile(), SampleDictionary.REVERSE_NAME).mkdirs();
        for (File dict : served.getParentFile().listFiles())
        {
            for (File rec : dict.listFiles())
                assertTrue(rec.setLastModified(local.lastModified() - 86400000L));
            assertTrue(dict.setLastModified(local.lastModified() - 86400000L));
        }

        command("UPDATE");
        // An older server copy produces no broadcast at all.
        assertTrue(broadcasts.isEmpty());

        // One record a day newer than the local copy is enough for the update to be offered.
        assertTrue(new File(served, "REC_1").setLastModified(local.lastModified() + 86400000L));
        command("UPDATE");
        await("ACTION_UPDATE_DATABASE");
    }

    @Test
    public void theServerDateIsReadInAnyLocaleAndAnUnreadableOneChangesNoSetting() throws Exception
    {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try
        {
            DownloadService.UpdateCheckTask check =
                    Robolectric.buildService(DownloadService.class).create().get().new UpdateCheckTask();
            // An unreadable date must leave the send-to-Firebase setting off.
            check.onPostExecute(new HashMap<>(Collections.singletonMap("sample", "yesterday")));
            assertFalse(TapToTranslatePrefs.isSendToFirebaseEnabled(app));

            // Nothing of the dictionary is stored yet, so the server's copy is newer.
            check.onPostExecute(new HashMap<>(Collections.singletonMap("sample", ContentServer.timestamp(served))));
            // The server's own timestamp string must parse under the French locale and lead to the
            // update broadcast.
            await("ACTION_UPDATE_DATABASE");
        }
        finally
        {
            // The default locale is global to the JVM, so it is restored even if the test fails.
            Locale.setDefault(locale);
        }
    }
}
