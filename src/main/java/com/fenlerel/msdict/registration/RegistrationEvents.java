package com.fenlerel.msdict.registration;

/**
 * Registration events that a screen handles.
 */
public class RegistrationEvents {

    public interface Callbacks {
        /** A registration key was entered or found. */
        void onKeyReceived(String key);
    }
}
