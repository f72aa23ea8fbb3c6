/*
 * Tests the article bar's sound button in MainActivity, opened through the OPEN_DICTIONARY intent.
 * A ShadowAudioTrack listener sums the frames written and keeps the last sample rate, and
 * assertPlays waits until the button is fully shown again and the spinner is gone. It then checks
 * that the frame count matches the sample's length at that rate. The last test feeds a
 * SoundCallback bytes it cannot play and expects the l1 error dialog.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.testing.SampleServer;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicInteger;

/** The article bar's sound button decodes the article's sound and writes its PCM to an AudioTrack. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ArticleSoundTest {
    private MainActivity activity;
    /** Frames written to AudioTracks, and the rate of the last track written. */
    private final AtomicInteger frames = new AtomicInteger(), rate = new AtomicInteger();

    @Before
    public void start() throws Exception {
        SampleServer.start(RuntimeEnvironment.getApplication());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            rate.set(format.getSampleRate());
            // Each frame is counted as two bytes per channel, i.e. 16-bit PCM: for example, 9600
            // bytes of stereo are 2400 frames. The sum grows over the whole test.
            frames.addAndGet(data.length / (2 * format.getChannelCount()));
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the word's article as another app would and returns the sound button of its bar. */
    private View open(String dictionary, String word) throws Exception {
        LookupParams params = new LookupParams();
        params.setQuery(word);
        params.setMode((byte) 2);
        // The dictionary name forms the URI's path and the LookupParams text its query, as another
        // app would send it.
        activity.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY", Uri.parse(dictionary + "?" + params)));
        // This polls up to 500 times, 10 ms apart, until the q4 title shows the word; a timeout
        // does not fail here, so the caller's asserts report it.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView title = activity.findViewById(R.id.q4);
            if (title != null && word.equals(title.getText().toString())) {
                break;
            }
            Thread.sleep(10);
        }
        // V0 is read after the wait, so its visibility reflects the article just opened.
        return activity.findViewById(R.id.V0);
    }

    /** A tap on the sound button plays the whole sound at the rate, then the button is idle again. */
    private void assertPlays(String dictionary, String word, int rate) throws Exception {
        View button = open(dictionary, word);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        View spinner = activity.findViewById(R.id.d1);
        // This waits up to 1000 × 10 ms while the button is hidden or faded or the spinner is
        // still visible, which is the state during decoding and playback.
        for (int i = 0; i < 1000 && (button.getVisibility() != View.VISIBLE || button.getAlpha() != 1 || spinner.getVisibility() == View.VISIBLE); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(1, button.getAlpha(), 0);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(rate, this.rate.get());
        // The whole sound must reach the track: with a 500 ms sound at 48000 Hz, 500 × 48000 /
        // 1000 = 24000 frames. The integer division drops any part frame.
        assertEquals(SampleDictionary.SOUND_MILLIS * rate / 1000, frames.get());
    }

    @Test
    public void catPlaysItsOpusSoundAndDogHasNoSoundButton() throws Exception {
        assertPlays(SampleDictionary.NAME, SampleDictionary.SOUND_WORD, 48000);
        // An article without a sound hides its button entirely (GONE), not just makes it
        // invisible.
        assertEquals(View.GONE, open(SampleDictionary.NAME, "dog").getVisibility());
    }

    @Test
    public void chatPlaysItsSpeexSound() throws Exception {
        assertPlays(SampleDictionary.REVERSE_NAME, SampleDictionary.REVERSE_SOUND_WORD, SampleDictionary.SOUND_RATE);
    }

    @Test
    public void unknownEncodingShowsTheErrorMessage() throws Exception {
        // A plain Activity gives the view a context without MainActivity's setup.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An anonymous subclass with a no-op onLinkHighlighted is enough to build the controller
        // and its inner SoundCallback.
        ArticleFragment.ArticleController controller = new ArticleFragment.ArticleController(new ArticleView(activity, null), null) {
            @Override
            public void onLinkHighlighted(String text, String language) {
            }
        };
        byte[] sound = "OpusHead-sample-bytes".getBytes("US-ASCII");
        // An encoding the player does not know (here the stream's size) shows the error message.
        controller.new SoundCallback("?data&idx=8", null).onStream("?data&idx=8", sound.length, new ByteArrayInputStream(sound));
        // The failure is reported to the user as an alert whose message is the l1 string.
        assertEquals(activity.getString(R.string.l1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
