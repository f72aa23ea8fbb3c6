/*
 * Checks when a widget update starts the word-of-the-day service. The service starts at once while
 * an app activity is in the foreground; otherwise the start is deferred until the app returns.
 * MSDictApp's foreground state is static and shared, so @Before pauses until it reads background,
 * and each test pairs its resume with a pause in finally. The last test follows the deferral
 * through a preference flag, which the launcher start consumes.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.ocr.CameraAndVoiceLookupTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FeaturedWordsWidgetTest {
    /**
     * The action that the started service intent must carry.
     */
    private static final String ACTION = "com.fenlerel.msdict.WORD_OF_THE_DAY";
    /**
     * The preference key the widget sets when an update arrives in the background; while it is
     * present, a service start is pending.
     */
    private static final String FLAG = "com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = Shadows.shadowOf(app);

    /** Activities that earlier tests left resumed do not count. */
    @Before
    public void appAway() {
        // Pauses as many times as it takes, since a single pause may leave the app in the
        // foreground.
        while (MSDictApp.isAppInForeground()) {
            MSDictApp.onActivityPaused();
        }
    }

    @Test
    public void anUpdateStartsTheWordOfTheDayService() {
        MSDictApp.onActivityResumed();
        try {
            new FeaturedWordsWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
            assertEquals(ACTION, shadow.getNextStartedService().getAction());
        } finally {
            MSDictApp.onActivityPaused();
        }
    }

    @Test
    public void anUpdateInTheBackgroundStartsTheServiceOnceTheAppComesBack() {
        new FeaturedWordsWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
        // In the background the update starts nothing.
        assertNull(shadow.getNextStartedService());

        MSDictApp.onActivityResumed();
        try {
            // The first call after the app returns starts the service. The second finds nothing,
            // which shows a deferred update runs only once.
            FeaturedWordsWidget.startWotdService(app);
            assertEquals(ACTION, shadow.getNextStartedService().getAction());
            FeaturedWordsWidget.startWotdService(app);
            assertNull(shadow.getNextStartedService());
        } finally {
            MSDictApp.onActivityPaused();
        }
    }

    /** Asked for while the app is away, the update runs once the launcher opens the app again. */
    @Test
    public void anUpdateWhileTheAppIsAwayRunsWhenTheLauncherOpensTheApp() throws Exception {
        // pause().stop() sends the main activity to the background, so the update only sets the
        // flag. Clearing the started services afterwards means the next service seen comes from
        // the launch.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        new FeaturedWordsWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(FLAG, false));
        shadow.clearStartedServices();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertTrue(CameraAndVoiceLookupTest.throughLauncher(launch) instanceof MainActivity);
        // On a launcher start the pending flag starts ArticlePreviewService and is then removed,
        // not merely set to false.
        assertEquals(ArticlePreviewService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(FLAG));
    }
}
