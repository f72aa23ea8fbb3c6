/*
 * Hook whose handle ignores its Activity; HookDispatcher installs it as the shared instance.
 */
package com.fenlerel.msdict.distribution;

import android.app.Activity;

public class NoOpHook implements Hook {
    @Override
    public void handle(final Activity activity) {
    }
}
