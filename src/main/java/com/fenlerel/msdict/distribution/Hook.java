/*
 * Callback that receives an Activity; HookDispatcher forwards every dispatch call to one instance
 * of it.
 */
package com.fenlerel.msdict.distribution;

import android.app.Activity;

public interface Hook {
    void handle(final Activity activity);
}
