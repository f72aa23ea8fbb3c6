package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.appwidget.AppWidgetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FeaturedWordsWidgetTest {
    private static final String ACTION = "com.fenlerel.msdict.WORD_OF_THE_DAY";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = Shadows.shadowOf(app);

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
        assertNull(shadow.getNextStartedService());

        MSDictApp.onActivityResumed();
        try {
            FeaturedWordsWidget.startWotdService(app);
            assertEquals(ACTION, shadow.getNextStartedService().getAction());
            FeaturedWordsWidget.startWotdService(app);
            assertNull(shadow.getNextStartedService());
        } finally {
            MSDictApp.onActivityPaused();
        }
    }
}
