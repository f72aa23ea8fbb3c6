/*
 * Works out a number of trial days from a configured rule string and the app's install day.
 * getTrialDays takes the install day as a count of days since the Unix epoch. getTrialDaysFor then
 * either parses the rule string as a plain number or passes it to resolveTrialDays. A rule list is
 * a dash-separated series of day_value pairs, optionally including a def_value fallback.
 */
package com.fenlerel.msdict.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fenlerel.msdict.registration.RegistrationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrialDays {

    /**
     * Scans entries in string order and takes the first non-def entry whose day is at or below the
     * install day, not the closest one. With "def_7-19000_14-18000_3", an install day of 19500
     * gives 14, 18500 gives 3, and 17000 falls back to 7. Without a def entry the fallback is 0.
     */
    private static int resolveTrialDays(final int CURRENT_INSTALLED_DAYS, final String BASE_VALUE) {
        final String[] allDefs = BASE_VALUE.split("-");
        int defaultTrialDays = 0;
        boolean found = false;
        int trialDays = 0;

        for (final String def : allDefs) {
            final String[] defPair = def.trim().split("_");
            final String defCurrentDay = defPair[0].trim();

            if (!"def".equals(defCurrentDay)) {
                // A non-numeric day or value throws NumberFormatException, and an entry with no
                // underscore throws ArrayIndexOutOfBoundsException; either propagates out of the
                // public methods.
                final int currentDay = Integer.valueOf(defCurrentDay);
                if (CURRENT_INSTALLED_DAYS >= currentDay) {
                    found = true;
                    trialDays = Integer.valueOf(defPair[1].trim());
                    logTrialDate(currentDay);
                    break;
                }


            }
        }
        if (!found) {
            for (final String def : allDefs) {
                final String[] defPair = def.trim().split("_");
                final String defCurrentDay = defPair[0].trim();

                if (!"def".equals(defCurrentDay)) {
                    continue;
                }
                defaultTrialDays = Integer.valueOf(defPair[1].trim());
                break;

            }

            trialDays = defaultTrialDays;
        }

        return trialDays;
    }

    public static int getDaysSinceInstall(Context context) {
        int installedDays = 0;
        RegistrationManager registrationManager = RegistrationManager.getInstance();
        if (registrationManager != null) {
            // When a RegistrationManager instance exists, its saved day count is used instead of
            // the package install time.
            installedDays = RegistrationManager.getInstance().getSavedDays();
        } else {
            final String packageName = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();

            try {
                // firstInstallTime is in epoch milliseconds, so the result is the install date as
                // an epoch day number: 1,600,000,000,000 ms gives 18518. If the package is not
                // found, the result stays 0.
                installedDays = (int) (packageManager.getPackageInfo(packageName, 0).firstInstallTime / (1000 * 60 * 60 * 24L));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return installedDays;
    }

    public static int getTrialDaysFor(final int CURRENT_INSTALLED_DAYS, final String BASE_VALUE) {
        // Only a value containing def is treated as a rule list; anything else must be a bare
        // integer such as "7", or Integer.valueOf throws.
        return BASE_VALUE.contains("def") ? resolveTrialDays(CURRENT_INSTALLED_DAYS, BASE_VALUE) : Integer.valueOf(BASE_VALUE);
    }

    public static int getTrialDays(Context context, final String BASE_VALUE) {
        logTrialDays(BASE_VALUE);
        final int CURRENT_INSTALLED_DAYS = getDaysSinceInstall(context);
        return getTrialDaysFor(CURRENT_INSTALLED_DAYS, BASE_VALUE);
    }

    public static long daysToMillis(int days) {
        // The long literal makes the product long, so 18518 days gives 1,599,955,200,000 without
        // int overflow.
        return days * 86400000L;
    }

    private static void logTrialDays(final String BASE_VALUE) {
        final String log = "trial_days - " + BASE_VALUE;
    }

    private static void logTrialDate(final int currentDay) {
        final String format = "dd-MM-yyyy";
        final Date calculatedDate = new Date(daysToMillis(currentDay));
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        final String stringDate = dateFormat.format(calculatedDate);
        final String log = "trial_date - " + stringDate;
    }
}
