/*
 * Runs the remote-config fetch under Robolectric with no server. It checks that the success
 * callback still fires and that each getter then returns the value bundled as the app's default.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigValuesTest {

    /** With no config server the fetch still completes, and the getters give the app's defaults. */
    @Test
    public void fetchWithoutServerLeavesTheBundledDefaults() {
        // MSDictApp.onCreate does this in the app.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous callback set a flag that the test can read.
        final boolean[] done = new boolean[1];
        RemoteConfigValues.fetchRemoteConfig(new FetchCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        // Running the main looper delivers the fetch result; without this step done[0] would still
        // be false.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(done[0]);
        assertTrue(RemoteConfigValues.isLimitWordsUse());
        assertEquals(10, RemoteConfigValues.getFreeWordsBeforeChangeDay());
        assertEquals(5, RemoteConfigValues.getFreeWordsAfterChangeDay());
        assertEquals("GoPremium-3", RemoteConfigValues.getArticlePopupTypes());
        assertEquals(60000, RemoteConfigValues.getWebCheckoutTimeout());
    }
}
