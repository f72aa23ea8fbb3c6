/*
 * Refreshes the word-of-the-day home-screen widget by starting ArticlePreviewService with the
 * WORD_OF_THE_DAY action. From API 26, if onUpdate runs while the app is in the background, it
 * only stores a pending-start flag in the default preferences. startWotdService later starts the
 * service and clears that flag once the app is in the foreground.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class FeaturedWordsWidget extends AppWidgetProvider
{
    /**
     * Starts the word-of-the-day service only if onUpdate set the flag, which the start clears. From
     * API 26 it starts only while the app is in the foreground.
     */
    public static void startWotdService(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service", false))
        {
            Intent intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class);

            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O || MSDictApp.isAppInForeground() )
            {
                context.startService(intent);
                prefs.edit().remove("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service").apply();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Intent intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class);

        // From API 26, plain services cannot be started from the background, so the start is put
        // off through the preference flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !MSDictApp.isAppInForeground())
        {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

            prefs.putBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service", true);
            prefs.apply();
        }
        else
        {
            context.startService(intent);
        }
    }

}
