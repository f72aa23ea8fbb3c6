/*
 * Creates TaskCallback objects that link a running lookup or audio task to on-screen feedback.
 * Each factory returns null, changing nothing, unless the app is the paid version or LookupManager
 * reports online. Otherwise it updates the target view and the indicator at once and returns a
 * callback whose methods restore them later. Most callback methods post their UI work through
 * host.runOnUiThread, so they do nothing when host is null.
 */
package com.fenlerel.msdict;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.ProgressListener;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

public class TaskHelper {

    /**
     * Events a task reports; the two factories below react to each one differently.
     */
    public interface TaskCallback {
        void onSuccess();
        void onDone();
        void onPlaybackStarting();
    }

    private static boolean isPremium(Context context) {
        if (MSDictApp.isPaidVersion(context)) {
            return true;
        }
        else {
            return false;
        }
    }

    // Returns null when neither the paid version nor online lookup is available.
    public static TaskCallback startLoading(final Activity host, final View target, final ProgressListener listener) {
        boolean isOnline = LookupManager.getInstance(host).isOnline();
        if (!isPremium(host) && !isOnline) {
            return null;
        }

        // The target stays disabled while loading. Only onPlaybackStarting enables it again; onSuccess and
        // onDone leave it disabled.
        if (target != null) {
            target.setEnabled(false);
        }
        if (listener != null) {
            listener.onLoadStarted();
        }
        return new TaskCallback() {
            @Override
            public void onSuccess() {
                // Posted to the UI thread; with a null host the listener is never told the load
                // finished.
                if (host != null) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadFinished();
                            }
                        }
                    });
                }
            }
            @Override
            public void onDone() {
                // Unlike the other two methods, calls the listener directly on whichever thread
                // invokes onDone, even when host is null.
                if (listener != null) {
                    listener.onLoadFinished();
                }
            }
            @Override
            public void onPlaybackStarting() {
                // Re-enables the target and ends the listener's loading state in one posted
                // runnable.
                if (host != null) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (target != null) {
                                target.setEnabled(true);
                            }
                            if (listener != null) {
                                listener.onLoadFinished();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Uses the same availability rule as startLoading. INVISIBLE keeps the target's layout space
     * while the spinner is shown.
     */
    public static TaskCallback startProgressLoading(final Activity host, final View target, final ProgressBar spinner) {
        boolean isOnline = LookupManager.getInstance(host).isOnline();
        if (!isPremium(host) && !isOnline) {
            return null;
        }

        if (target != null) {
            target.setVisibility(View.INVISIBLE);
        }
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        return new TaskCallback() {
            // Every outcome shows the target again and hides the spinner. Only the alpha differs:
            // 1 after success or done, 0.3 once playback starts.
            private void applyAlpha(final float alpha) {
                if (host != null) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (target != null) {
                                target.setVisibility(View.VISIBLE);
                                target.setAlpha(alpha);
                            }
                            if (spinner != null) {
                                spinner.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
            @Override
            public void onSuccess() {
                applyAlpha(1);
            }
            @Override
            public void onDone() {
                // Delegates, so done and success look the same: the target is visible at full
                // alpha.
                onSuccess();
            }
            @Override
            public void onPlaybackStarting() {
                applyAlpha(0.3f);
            }
        };
    }
}
