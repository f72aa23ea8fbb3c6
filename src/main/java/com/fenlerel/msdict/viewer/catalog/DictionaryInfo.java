package com.fenlerel.msdict.viewer.catalog;

import android.content.Context;

import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.Dictionary;

/**
 * What the catalog holds for this app: how many of its dictionaries are on the device.
 */
public class DictionaryInfo {

    /** A screen that redraws itself when the purchase or registration state changes. */
    public interface Refreshable {
        void refresh();
    }

    private static DictionaryInfo instance;
    private final Context context;

    private DictionaryInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DictionaryInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DictionaryInfo(context);
        }
        return instance;
    }

    /** The number of the catalog's dictionaries that are downloaded. */
    public int getCount() {
        LookupManager lookup = LookupManager.getInstance(context);
        Dictionary[] dictionaries = lookup.getDictionaries();
        int count = 0;
        for (int i = 0; dictionaries != null && i < dictionaries.length; i++) {
            if (lookup.isWordCached(i)) {
                count++;
            }
        }
        return count;
    }

    /** The device id that registration reports to the vendor's server. */
    public static String getDeviceId(Context context) {
        RegistrationManager.start(context);
        RegistrationManager rm = RegistrationManager.getInstance();
        return rm != null ? rm.getServerId() : "";
    }
}
