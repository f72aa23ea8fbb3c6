package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The About screen as a dialog on the sample dictionary: a placeholder until the dictionary is
 * open, then its about text, the version and the licence status, which stays the free one.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void aboutDialogShowsTheDictionaryOnceOpenWithTheFreeStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = LookupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        String dir = "dictionaries/sample";
        File cache = new File(LookupManager.getInstance(app).getLocalName(), "sample");
        cache.mkdirs();
        for (String name : app.getAssets().list(dir)) {
            try (InputStream in = app.getAssets().open(dir + "/" + name);
                 FileOutputStream out = new FileOutputStream(new File(cache, name))) {
                in.transferTo(out);
            }
        }

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AboutDictionaryFragment.newInstance("sample", false)
                .show(activity.getSupportFragmentManager(), "AboutDictionaryFragment");
        shadowOf(Looper.getMainLooper()).idle();

        AboutDictionaryFragment about = (AboutDictionaryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AboutDictionaryFragment");
        assertEquals("sample", LookupManager.getInstance(app).getCurrentLookup());
        assertTrue(about.infoNode.getBody().toString().contains("24 words"));
        TextView version = about.getDialog().findViewById(R.id.y4);
        assertTrue(version.getText().toString().startsWith(app.getString(R.string.H0)));
        assertEquals(app.getString(R.string.B0, 1), new String(about.infoNode.getText()));
    }
}
