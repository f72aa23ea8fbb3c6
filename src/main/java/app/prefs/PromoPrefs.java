/*
 * Tracks whether a special offer has been shown, keeping a last-shown date and a shown-once flag
 * in a separate preferences file. checkAndUpdateShown compares the registration day count with the
 * offer interval. On a qualifying day whose date differs from the stored one, it stores the date
 * and clears the flag. markShown sets the flag and also stamps today, so a later check on that
 * same day leaves the flag set.
 */
package app.prefs;

import android.content.Context;

import app.config.SettingsFacade;
import com.fenlerel.msdict.registration.RegistrationManager;

public class PromoPrefs extends PrefsBase {

    //***************************
    //
    // Singleton stuff
    //
    //***************************
    private static PrefsBase instance;
    private static PrefsBase getInstance() {
        if ( instance == null ) {
            synchronized (PrefsBase.class) {
                if ( instance == null ) {
                    instance = new PromoPrefs();
                }
            }
        }
        return instance;
    }

    private static final String PREFS_FILE_NAME = "SUBSCRIPTION_52_PREFS";
    private static final String KEY_SHOWN_DATE  = "KEY_SHOWN_DATE";
    private static final String KEY_SHOWN_ONCE  = "KEY_SHOWN_ONCE";

    @Override
    protected String getPrefsFileName() {
        return PREFS_FILE_NAME;
    }


    //***************************
    //
    // Implementation methods
    //
    //***************************

    public static long getShownDate(Context context) {
        // Returns -1 when no date has been stored.
        return getInstance().readLong(context, KEY_SHOWN_DATE);
    }

    /**
     * True when days is a nonzero multiple of the interval, which falls back to 7 if reading it
     * throws. With 7, day 14 qualifies and days 0 and 10 do not, and since -14 % 7 is 0, negative
     * multiples also qualify.
     */
    public static boolean isPeriodDay(int days) {
        int period = 7;
        try {
            period = SettingsFacade.getSpecialOfferInterval();
        } catch (Exception e) {
            // keep the default period
        }
        return days != 0 && period != 0 && days % period == 0;
    }

    public static void checkAndUpdateShown(Context context) {
        RegistrationManager mgr = RegistrationManager.getInstance();
        // A missing registration manager counts as not a period day, so nothing changes.
        boolean periodDay = mgr != null && isPeriodDay(mgr.getElapsedDays());
        if (periodDay) {
            long today = RegistrationManager.today();
            if (today != getShownDate(context)) {
                setShownDate(context, today);
                // reset the "shown-once" flag when the date changes
                getInstance().saveBoolean(context, KEY_SHOWN_ONCE, false);
            }
        }
    }

    public static void setShownDate(Context context, long dateInMillis) {
        getInstance().saveLong(context, KEY_SHOWN_DATE, dateInMillis);
    }

    public static void markShown(Context context) {
        getInstance().saveBoolean(context, KEY_SHOWN_ONCE, true);
        setShownDate(context, RegistrationManager.today());
    }

    public static boolean isShownOnce(Context context) {
        return getInstance().readBooleanDefault(context, KEY_SHOWN_ONCE, false);
    }
}
