/*
 * Callback that receives an Activity; FallbackHookDispatcher forwards every dispatch call to one
 * instance of it.
 */
package com.fenlerel.msdict.distribution;

import android.app.Activity;

public interface FallbackHook {
    void handle(final Activity activity);
}
