package com.fenlerel.msdict.registration;

import android.content.Context;

/**
 * Registration state for screens that only hold a Context. isPending and getSerial start the
 * RegistrationManager when the lookup index allows it; isRegistered only reads it, since opening
 * a dictionary asks it and starting would open one again.
 */
public class RegistrationGate {

    public static boolean isRegistered(Context context) {
        RegistrationManager rm = RegistrationManager.getInstance();
        return rm != null && rm.isRegistered();
    }

    /** True while the RegistrationManager waits for the lookup index before it can start. */
    public static boolean isPending(Context context) {
        RegistrationManager.start(context);
        return RegistrationManager.getInstance() == null;
    }

    /** The key shipped with the app (the key file), or null when there is none or it is registered. */
    public static String getSerial(Context context) {
        RegistrationManager.start(context);
        RegistrationManager rm = RegistrationManager.getInstance();
        return rm != null && !rm.isRegistered() ? rm.readKeyFile() : null;
    }
}
