package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Starts the clipboard watcher when tap-to-translate is on and overlays may be drawn.
 */
public class TttLauncher
{
    public static void launch(final Context context)
    {
        if (TttPrefs.isEnabled(context) && Settings.canDrawOverlays(context)) {
            final Intent intent = new Intent("com.fenlerel.msdict.intent.action.TTT_START", null, context, TTTService.class);
            // TTT_START puts the service in the foreground, which API 26 and up require of a
            // service started this way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
}
