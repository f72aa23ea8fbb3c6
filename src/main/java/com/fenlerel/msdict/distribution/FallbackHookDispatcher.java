/*
 * Static entry point that lazily creates one shared FallbackHook and forwards each dispatched
 * Activity to it. The field is only ever set to a NoOpFallbackHook, so dispatch has no effect.
 * Creation uses double-checked locking on the class object.
 */
package com.fenlerel.msdict.distribution;

import android.app.Activity;

public class FallbackHookDispatcher {
    private static FallbackHook fallbackHook;

    public static void dispatch(final Activity activity) {
        instance().handle(activity);
    }

    private static FallbackHook instance() {
        if (null == fallbackHook) {
            synchronized (FallbackHookDispatcher.class) {
                if (null == fallbackHook) {
                    fallbackHook = new NoOpFallbackHook();
                }
            }
        }
        return fallbackHook;
    }
}
