/*
 * Reads and sets one boolean in the private DOWNLOAD_SERVICE_PREFS preferences file; it defaults
 * to false, and this class can only set it to true.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.SharedPreferences;

public class TapToTranslatePrefs
{
    private static SharedPreferences getPrefs(final Context context)
    {
        return context.getSharedPreferences("DOWNLOAD_SERVICE_PREFS", Context.MODE_PRIVATE);
    }

    public static boolean isSendToFirebaseEnabled(final Context context)
    {
        return getPrefs(context).getBoolean("PREFS_KEY_SEND_TO_FIREBASE", false);
    }

    public static void enableSendToFirebase(final Context context)
    {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("PREFS_KEY_SEND_TO_FIREBASE", true);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
