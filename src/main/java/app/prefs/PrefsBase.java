/*
 * Wraps Android SharedPreferences so a subclass can read and write booleans and longs in a file it
 * names through getPrefsFileName. Each call looks the preferences up again from the given Context,
 * and each save opens a fresh editor for a single key. Saves apply in the background unless a With
 * variant is told to commit, which writes synchronously.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsBase {

    protected abstract String getPrefsFileName();

    private SharedPreferences getPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        return context.getSharedPreferences(getPrefsFileName(), 0);
    }

    private SharedPreferences.Editor createEditor(Context context) {
        return getPrefs(context).edit();
    }

    protected boolean readBoolean(Context context, String key) {
        return readBooleanDefault(context, key, false);
    }
    protected boolean readBooleanDefault(Context context, String key, boolean defValue) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(key, defValue);
    }

    protected void saveBoolean(Context context, String key, boolean val) {
        saveBooleanWith(context, key, val, false);
    }


    protected void saveBooleanWith(Context context, String key, boolean val, boolean commit) {
        // commit blocks until written and returns a success flag, which is dropped here; apply
        // returns at once.
        if (commit) {
            createEditor(context)
                    .putBoolean(key, val)
                    .commit();
        } else {
            createEditor(context)
                    .putBoolean(key, val)
                    .apply();
        }
    }

    protected long readLong(Context context, String key) {
        // A long that was never stored reads as -1, so callers cannot tell it from a stored -1.
        return readLongDefault(context, key, -1);
    }

    protected long readLongDefault(Context context, String key, long defVal) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong(key, defVal);
    }

    protected void saveLong(Context context, String key, long val) {
        saveLongWith(context, key, val, false);
    }
    protected void saveLongWith(Context context, String key, long val, boolean commit) {
        if (commit) {
            createEditor(context)
                    .putLong(key, val)
                    .commit();
        } else {
            createEditor(context)
                    .putLong(key, val)
                    .apply();
        }
    }


}
