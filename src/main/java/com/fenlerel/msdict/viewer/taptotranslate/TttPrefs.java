package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.R;

/**
 * Tap-to-translate settings, kept in the default preferences that the settings screens edit.
 */
public class TttPrefs
{
    public static final String KEY_ENABLED = "ttt_enabled";
    public static final String KEY_BEHAVIOUR = "ttt_behaviour";
    private static final String KEY_ENABLE_PENDING = "ttt_enable_pending";

    private static SharedPreferences getPrefs(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Writes the defaults of the tap-to-translate screen once, so the behaviour has a value, and
     * starts the clipboard watcher again if the user left it on.
     */
    public static void initialize(final Context context)
    {
        PreferenceManager.setDefaultValues(context, R.xml.ttt_settings, false);
        TttLauncher.launch(context);
    }

    public static boolean isEnabled(final Context context)
    {
        return getPrefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(final Context context, final boolean enabled)
    {
        getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /**
     * One of the strings ttt_toast or ttt_behaviour_open; the bubble when nothing is stored.
     */
    public static String getBehaviour(final Context context)
    {
        return getPrefs(context).getString(KEY_BEHAVIOUR, context.getString(R.string.ttt_toast));
    }

    /**
     * True while the feature waits for the overlay permission before it is turned on.
     */
    public static boolean isEnablePending(final Context context)
    {
        return getPrefs(context).getBoolean(KEY_ENABLE_PENDING, false);
    }

    public static void setEnablePending(final Context context, final boolean pending)
    {
        getPrefs(context).edit().putBoolean(KEY_ENABLE_PENDING, pending).apply();
    }
}
