package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.registration.RegistrationManager;

/**
 * Base of the app's activities: theme and layout answers, and the start of registration.
 */
public class ComponentBase extends AppCompatActivity {

    /** The dark (night) theme is on when the system is in night mode. */
    public static boolean isDarkTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isNightMode(Context context) {
        return isDarkTheme(context);
    }

    public static boolean isTablet(Context context) {
        return DisplayUtils.isTabletLayout(context);
    }

    /** The colour as given in a dark theme, its inverse in a light one. */
    public static int themeColor(boolean dark, long rgb) {
        return 0xFF000000 | (int) (dark ? rgb : ~rgb) & 0xFFFFFF;
    }

    /** Rebuilds the options menu after the purchase or registration state changed. */
    protected void reloadMenu() {
        invalidateOptionsMenu();
    }

    /** Starts registration, so RegistrationManager.getInstance() is set once the index is loaded. */
    protected void ensureReady() {
        RegistrationManager.start(this);
    }
}
