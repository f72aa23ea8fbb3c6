/*
 * Keeps billing state in its own preferences file through static methods that send each read and
 * write to one lazily created instance, reusing the PrefsBase helpers. The subscription flag sits
 * under a fixed key, while recordTime writes under whatever key the caller passes.
 */
package app.prefs;

import android.content.Context;

public class BillingPrefs extends PrefsBase {

    //***************************
    //
    // Singleton stuff
    //
    //***************************
    private static PrefsBase instance;
    /**
     * Double-checked creation locks on PrefsBase.class, the same monitor PromoPrefs uses for its
     * own instance.
     */
    private static PrefsBase getInstance() {
        if ( instance == null ) {
            synchronized (PrefsBase.class) {
                if ( instance == null ) {
                    instance = new BillingPrefs();
                }
            }
        }
        return instance;
    }

    private static final String PREFS_FILE_NAME = "BILLING_PREFS_FILE";

    private static final String KEY_SUBSCRIBED = "KEY_SUBSCRIBED";

    @Override
    protected String getPrefsFileName() {
        return PREFS_FILE_NAME;
    }



    //***************************
    //
    // Implementation methods
    //
    //***************************

    public static boolean isSubscribed(Context context) {
        // Reads false when the flag has never been stored.
        return getInstance().readBoolean(context, KEY_SUBSCRIBED);
    }

    public static void setSubscribed(Context context, boolean subscribed) {
        // Passing true commits synchronously, so the flag is written before this returns.
        getInstance().saveBooleanWith(context, KEY_SUBSCRIBED, subscribed, true);
    }

    public static void recordTime(Context context, String key) {
        if (key != null) {
            // Stores the current epoch milliseconds in the background; a null key is skipped
            // without error.
            getInstance().saveLong(context, key, System.currentTimeMillis());
        }
    }

}
