/*
 * Exercises tap-to-translate under Robolectric from end to end: the switch in TTTSettingsFragment,
 * the TTTService that watches the clipboard, the TTTCircleActivity bubble it starts, the overlay
 * view shown on request, and MainActivity's clipboard lookup. Started services and activities are
 * recorded by the application's shadow and read back in order, so each test checks the next intent
 * the code under test started. Overlay permission is set per test through ShadowSettings, since
 * the switch behaves differently with and without it.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.testing.SampleServer;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.OtherAppLookupTest;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds the settings fragment to a fresh host, runs pending work, then clicks list row 0, which
     * the tests treat as the switch; the host is returned so a test can read the activities it
     * started.
     */
    private FragmentActivity clickSwitch() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TTTSettingsFragment fragment = TTTSettingsFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        fragment.getListView().performItemClick(null, 0, 0);
        return host;
    }

    /**
     * Puts plain text on the primary clip, the clipboard change the tests use to reach the
     * service.
     */
    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    @Test
    public void switchOnStartsTheWatcherAndACopiedWordShowsTheBubbleThatLooksItUp() throws Exception {
        // With overlay permission granted, clicking the switch enables the feature at once and
        // starts the service.
        ShadowSettings.setCanDrawOverlays(true);
        clickSwitch();
        assertTrue(TttPrefs.isEnabled(app));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TTTService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.fenlerel.msdict.intent.action.TTT_START", start.getAction());

        // Running the start intent through startCommand makes the service watch the clipboard
        // before anything is copied.
        ServiceController<TTTService> service = Robolectric.buildService(TTTService.class, start).create().startCommand(0, 1);
        copy("apple");
        Intent bubble = shadowOf(app).getNextStartedActivity();
        assertEquals(TTTCircleActivity.class.getName(), bubble.getComponent().getClassName());
        // The copied text reaches the bubble in the ttt-text extra.
        assertEquals("apple", bubble.getStringExtra("ttt-text"));

        TTTCircleActivity circle = Robolectric.buildActivity(TTTCircleActivity.class, bubble).setup().get();
        circle.findViewById(com.fenlerel.msdict.viewer.R.id.translateCircle).performClick();
        // Clicking translateCircle must start a lookup of the copied word, checked with
        // OtherAppLookupTest's helper.
        OtherAppLookupTest.assertLookupOf("apple", shadowOf(app).getNextStartedActivity());

        // Once the service is gone, copying no longer reaches it.
        service.destroy();
        // Past the one-second window in which a second change is dropped anyway.
        Thread.sleep(1100);
        copy("pear");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void switchWithoutOverlayPermissionAsksForItAndWaits() {
        // Without overlay permission the switch only marks enabling as pending and opens the
        // overlay settings screen, starting no service.
        ShadowSettings.setCanDrawOverlays(false);
        FragmentActivity host = clickSwitch();
        assertFalse(TttPrefs.isEnabled(app));
        assertTrue(TttPrefs.isEnablePending(app));
        // The settings screen is started for a result through the host activity, and its action
        // must be the overlay permission one.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theBubbleShownWhenTheAppLeavesTheScreenOpensTheClipboardLookup() {
        // TTT_SHOW is sent straight to the service, without the switch, and must make it add a
        // view to the window manager.
        Intent show = new Intent("com.fenlerel.msdict.intent.action.TTT_SHOW", null, app, TTTService.class);
        Robolectric.buildService(TTTService.class, show).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The window manager's shadow lists the added views; the first one must use the
        // application overlay window type.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) views.get(0).getLayoutParams()).type);

        // Tapping that view must open MainActivity with the clipboard lookup action.
        views.get(0).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD", main.getAction());
    }

    /** The clipboard lookup that the bubble starts, once the app's window has focus. */
    private Intent clipboardLookup(String copied) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null argument clears the clip instead, so the lookup finds nothing to read.
        if (copied != null) {
            copy(copied);
        } else {
            clipboard.clearPrimaryClip();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD", null, app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the activities started during setup, so the next one read is the one started by
        // the focus change.
        shadowOf(app).clearNextStartedActivities();
        // The focus change is delivered by hand, and the lookup is only read after it.
        main.onWindowFocusChanged(true);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theClipboardLookupLooksUpTheCopiedWordInTheDictionaryThatHasIt() throws Exception {
        SampleServer.start(app);
        // The copied word opens its article in a downloaded dictionary; elsewhere it is searched.
        SampleDictionary.write(LookupManager.getInstance(app).getCachePath());
        // A word found in a downloaded dictionary yields a search url for that dictionary: dog in
        // sample and chien in sample_fr.
        assertEquals("sample?search&txt=dog", clipboardLookup("dog").getDataString());
        assertEquals("sample_fr?search&txt=chien", clipboardLookup("chien").getDataString());
        // A word in neither dictionary falls back to a plain ACTION_SEARCH carrying the word as
        // the query extra.
        Intent search = clipboardLookup("zebra");
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("zebra", search.getStringExtra(SearchManager.QUERY));
        // An empty clipboard starts no activity at all.
        assertNull(clipboardLookup(null));
    }
}
