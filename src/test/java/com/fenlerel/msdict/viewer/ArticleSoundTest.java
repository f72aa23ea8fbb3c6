package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenlerel.msdict.TaskHelper;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ArticleSoundTest {

    @Test
    public void pronunciationStreamReachesThePlayerWithItsEncoding() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArticleFragment.ArticleController controller = new ArticleFragment.ArticleController(new ArticleView(activity, null), null) {
            @Override
            public void onLinkHighlighted(String text, String language) {
            }
        };
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch played = new CountDownLatch(1);
        TaskHelper.TaskCallback callback = new TaskHelper.TaskCallback() {
            public void onSuccess() {
                calls.add("success");
                played.countDown();
            }

            public void onDone() {
                calls.add("done");
            }

            public void onFailure() {
                calls.add("failure");
            }
        };
        byte[] sound = "OpusHead-sample-bytes".getBytes("US-ASCII");
        // Encoding 3 is Opus: the player takes the stream and reports the end of playback.
        controller.new SoundCallback("?data&idx=8", callback).onStream("?data&idx=8", 3, new ByteArrayInputStream(sound));
        assertTrue(played.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("failure", "success"), calls);

        // An encoding the player does not know (here the stream's size) shows the error message.
        controller.new SoundCallback("?data&idx=8", null).onStream("?data&idx=8", sound.length, new ByteArrayInputStream(sound));
        assertEquals(activity.getString(R.string.l1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
