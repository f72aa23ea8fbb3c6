/*
 * Decides when to show the rating prompt. It keeps a launch counter, the first-launch time, the
 * last seen version code and two flags in shared preferences. shouldShowRate must run first
 * because it stores the preferences statically for every other method. A new version code restarts
 * the wait and clears the do-not-show flag.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import app.config.SettingsFacade;

public class RatePreferences {

    /**
     * Only the first shouldShowRate call sets this; later calls with other preferences do not
     * replace it, though shouldShowRate itself reads its parameter.
     */
    private static SharedPreferences prefs;

    public static boolean shouldShowRate(SharedPreferences prefs, int version) {
        if (RatePreferences.prefs == null) {
            RatePreferences.prefs = prefs;
        }
        // Suppressed only when the flag is set and the version is unchanged; after an update the
        // flag is cleared below.
        if (prefs.getBoolean("dontshowagain", false) && prefs.getInt("savedVersionCode", 0) == version) {
            return false;
        }

        Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means the first launch was never recorded.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }


        int saveVersionCode = prefs.getInt("savedVersionCode", 0);
        if (saveVersionCode != version) {
            editor.putInt("savedVersionCode", version);
            Long timeNow = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", timeNow);
            editor.putBoolean("dontshowagain", false);
        }
        editor.commit();

        // Wait the configured number of days after the first launch before prompting
        if (System.currentTimeMillis() >= date_firstLaunch +
                (getRateDays() * 24L * 60 * 60 * 1000) && date_firstLaunch > 0) {
            return true;
        }
        return false;
    }

    public static int getRateDays() {
        // The wait uses getRateShowFirst days before the first prompt and getRateInterval days after
        // it.
        return !isRateShownOnce() ? SettingsFacade.getRateShowFirst() : SettingsFacade.getRateInterval();
    }

    public static boolean isRateShownOnce() {
        return prefs.getBoolean("rate_show_once", false);
    }

    public static void setDontShowAgain() {
        Editor editor = prefs.edit();
        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }

    /**
     * Restarts the wait from the current time.
     */
    public static void resetFirstLaunchDate() {
        Editor editor = prefs.edit();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.commit();
    }

    public static void markRateShownOnce(){
        if (!isRateShownOnce()){
            Editor editor = prefs.edit();
            editor.putBoolean("rate_show_once", true);
            editor.commit();
        }
    }

}
