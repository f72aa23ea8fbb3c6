/*
 * Static helpers for window and screen handling: hiding the system bars, reading the default
 * display size, locking or unlocking orientation, and converting between dp and pixels. None of
 * them keep state. Each call works on the Window, Activity or Context it is given, except the two
 * dp conversions, which read the system-wide display metrics.
 */
package com.fenlerel.msdict.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.fenlerel.msdict.viewer.R;

public class DisplayUtils {

    public static void hideSystemUi(Window w) {
        View decorView = w.getDecorView();
        // Hide the system bars, in sticky immersive mode where available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            decorView.setSystemUiVisibility(8);
        }
    }

    /**
     * Returns a new Point filled by Display.getSize with the default display's size in pixels.
     */
    public static Point getScreenSize(Activity a) {
        Display display = a.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * The answer comes from a boolean resource, so it follows whichever resource variant Android
     * selects for the current configuration.
     */
    public static boolean isTabletLayout(Context c) {
        return c.getResources().getBoolean(R.bool.c);
    }


    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Uses the metrics from Resources.getSystem(), not an Activity's; at density 2.0, 16 dp gives
     * 32 px.
     */
    public static float dpToPx(float dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return dp * displayMetrics.density;
    }

    /**
     * Inverse of dpToPx: at density 1.5, 48 px gives 32 dp.
     */
    public static float pxToDp(float px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return px / displayMetrics.density;
    }
}
