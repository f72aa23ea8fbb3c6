/*
 * FallbackHook whose handle ignores its Activity; FallbackHookDispatcher installs it as the shared
 * instance.
 */
package com.fenlerel.msdict.distribution;

import android.app.Activity;

public class NoOpFallbackHook implements FallbackHook {
    @Override
    public void handle(final Activity activity) {
    }
}
