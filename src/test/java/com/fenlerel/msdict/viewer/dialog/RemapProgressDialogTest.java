/*
 * Checks that RemapProgressDialog leaves its fragment manager once its work ends, both when there
 * is nothing to copy and after real bookmarks. The second test clears DictionaryTreeUtil's static
 * root through reflection, writes the sample dictionary into the cache, and saves two articles
 * from the search list. It then opens the dialog twice from MainActivity and polls each time until
 * the dialog is removed.
 */
package com.fenlerel.msdict.viewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.testing.SampleServer;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.DictionaryTreeUtil;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RemapProgressDialogTest
{
    @Test
    public void nothingToCopyClosesTheDialog()
    {
        // A plain FragmentActivity hosts the dialog without MainActivity's own setup.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RemapProgressDialog dialog = new RemapProgressDialog();
        dialog.show(activity.getSupportFragmentManager(), "remap");
        // Idling runs the pending fragment transaction, so the dialog's view exists before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isAdded());

        dialog.getView().findViewById(R.id.U).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Here a single idle after clicking U is enough for the dialog to be gone, with no
        // polling.
        assertFalse(dialog.isAdded());
    }

    /** Two saved articles are copied once; a second copy has nothing left and ends too. */
    @Test
    public void theBookmarksCopyEndsEachTime() throws Exception
    {
        // Nulling the static rootNode keeps state left by earlier tests in the same process from
        // adding to the child count checked below.
        Field root = DictionaryTreeUtil.class.getDeclaredField("rootNode");
        root.setAccessible(true);
        root.set(null, null);
        SampleServer.start(RuntimeEnvironment.getApplication());
        // the whole sample, as downloaded
        SampleDictionary.write(LookupManager.getInstance(RuntimeEnvironment.getApplication()).getCachePath());
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = started.get();
        // The first two headwords listed for "c" are opened and saved.
        for (int row = 1; row < 3; row++)
        {
            activity.getSearchView().setQuery("c", false);
            shadowOf(Looper.getMainLooper()).idle();
            ((ListView) activity.findViewById(R.id.e_results_list)).performItemClick(null, row, row);
            shadowOf(Looper.getMainLooper()).idle();
            // Y1 is clicked on the open article's menu; after both passes the root holds two
            // children, one per click.
            shadowOf(activity).clickMenuItem(R.id.Y1);
            activity.onBackPressed();
        }
        assertEquals(2, DictionaryTreeUtil.getRoot(activity).getChildCount());

        for (int run = 0; run < 2; run++)
        {
            // showCacheDialog must show RemapProgressDialog here, found by its canonical class
            // name used as the tag.
            activity.showCacheDialog();
            shadowOf(Looper.getMainLooper()).idle();
            RemapProgressDialog dialog = (RemapProgressDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag(RemapProgressDialog.class.getCanonicalName());
            dialog.getView().findViewById(R.id.U).performClick();
            // Polls up to 1000 times, 10 ms apart, and stops as soon as the dialog is no longer
            // added.
            for (int i = 0; i < 1000 && dialog.isAdded(); i++)
            {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The run index in the message tells which pass left the dialog open.
            assertFalse("run " + run, dialog.isAdded());
        }
        started.pause();
    }
}
