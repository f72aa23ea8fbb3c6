package com.fenlerel.msdict.viewer.dialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.testing.SampleServer;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The cache dialog's two passes fetch every record of the sample dictionary into the cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheProgressDialogTest
{
    /** Runs the main looper until the view is shown, for up to 10 s. */
    static void awaitVisible(CacheProgressDialog dialog, int id) throws InterruptedException
    {
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (dialog.getView() != null && dialog.getView().findViewById(id).getVisibility() == View.VISIBLE)
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("not shown");
    }

    @Test
    public void cacheDialogCachesEveryRecord() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File served = SampleServer.start(app);
        int records = served.list().length;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CacheProgressDialog dialog = new CacheProgressDialog();
        dialog.show(activity.getSupportFragmentManager(), "cache");

        awaitVisible(dialog, R.id.Z);
        dialog.getView().findViewById(R.id.Z).performClick();
        awaitVisible(dialog, R.id.M);

        File cache = new File(LookupManager.getInstance(app).getLocalName(), SampleDictionary.NAME);
        for (int i = 0; i < records; i++)
            assertTrue("REC_" + i, new File(cache, "REC_" + i).isFile());
    }
}
