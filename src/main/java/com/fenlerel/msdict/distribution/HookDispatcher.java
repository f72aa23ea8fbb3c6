/*
 * Static entry point that lazily creates one shared Hook, using double-checked locking on the
 * class, and passes each dispatched Activity to it. The only Hook it ever installs is a NoOpHook,
 * so dispatch has no effect.
 */
package com.fenlerel.msdict.distribution;

import android.app.Activity;

public class HookDispatcher {
    private static Hook hook;

    private static Hook instance() {
        if (null == hook) {
            synchronized (HookDispatcher.class) {
                if (null == hook) {
                    hook = new NoOpHook();
                }
            }
        }
        return hook;
    }

    public static void dispatch(final Activity activity) {
        instance().handle(activity);
    }
}
