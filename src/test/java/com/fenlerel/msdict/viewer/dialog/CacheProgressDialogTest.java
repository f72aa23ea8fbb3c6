/*
 * Runs the whole cache flow inside a Robolectric MainActivity: an intent with the cache action
 * reaches the running activity and opens CacheProgressDialog, and the test clicks through its two
 * steps while polling the main looper. After the dialog shows its completion text, every file the
 * sample server serves must have a matching REC_ file in the dictionary's cache folder. The test
 * then searches through the activity's search view before and after swapping languages. Two static
 * helpers do the polling and read the result list.
 */
package com.fenlerel.msdict.viewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.testing.SampleServer;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The cache dialog's two passes fetch every record of the sample dictionary into the cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheProgressDialogTest
{
    /** Runs the main looper until the view is shown, for up to 10 s. */
    static void awaitVisible(CacheProgressDialog dialog, int id) throws InterruptedException
    {
        // Sleeping between idles gives work running off the main thread time to post its results
        // to the looper; after 1000 passes the test fails.
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            // getView stays null until the dialog's view exists, so it is checked first to avoid a
            // NullPointerException.
            if (dialog.getView() != null && dialog.getView().findViewById(id).getVisibility() == View.VISIBLE)
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("not shown");
    }

    /** Types the text into the search box and returns the headwords listed. */
    static String headwords(MainActivity activity, String text)
    {
        activity.getSearchView().setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Also runs delayed UI tasks, so a result list filled after a delay is in place before the
        // adapter is read.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        ListView results = activity.findViewById(R.id.e_results_list);
        ListAdapter adapter = results.getAdapter();
        StringBuilder words = new StringBuilder();
        // Only rows of view type 0 are read as headwords; each row's view is built fresh through
        // getView with no recycled view, and its G3 text is taken.
        for (int row = 0; row < adapter.getCount(); row++)
            if (adapter.getItemViewType(row) == 0)
                words.append(((TextView) adapter.getView(row, null, results).findViewById(R.id.G3)).getText()).append(' ');
        // Words are joined by single spaces and the trailing one trimmed, so two results read as
        // "chat chien".
        return words.toString().trim();
    }

    /**
     * Sent as another app would to the running app, the action opens the dialog; after it the
     * dictionary open before is searched again.
     */
    @Test
    public void theCacheIntentOpensTheDialogThatCachesEveryRecord() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File served = SampleServer.start(app);
        // The number of files served is the number of REC_ records expected in the cache
        // afterwards.
        int records = served.list().length;
        // setPackage limits resolution to this app, and the resolved activity must be MainActivity
        // for the test to go on.
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG").setPackage(app.getPackageName());
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivering the intent through newIntent to an activity already set up is how a running
        // app receives it.
        started.newIntent(intent.setClassName(app, target.name));
        MainActivity activity = started.get();
        shadowOf(Looper.getMainLooper()).idle();
        CacheProgressDialog dialog = (CacheProgressDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(CacheProgressDialog.class.getCanonicalName());

        // Waits for view Z, clicks it, then waits for view M before reading the status text in J3.
        awaitVisible(dialog, R.id.Z);
        dialog.getView().findViewById(R.id.Z).performClick();
        awaitVisible(dialog, R.id.M);
        assertEquals("Caching completed!", ((TextView) dialog.getView().findViewById(R.id.J3)).getText().toString());

        File cache = new File(LookupManager.getInstance(app).getCachePath(), SampleDictionary.NAME);
        // Every name from REC_0 to REC_(records-1) must be a file; with 3 served files that is
        // REC_0, REC_1 and REC_2.
        for (int i = 0; i < records; i++)
            assertTrue("REC_" + i, new File(cache, "REC_" + i).isFile());

        // After M is clicked, searching "ho" lists only horse.
        dialog.getView().findViewById(R.id.M).performClick();
        assertEquals("horse", headwords(activity, "ho"));
        // After swap_languages is clicked, searching "ch" lists chat and chien.
        activity.findViewById(R.id.swap_languages).performClick();
        assertEquals("chat chien", headwords(activity, "ch"));
        started.pause();
    }
}
