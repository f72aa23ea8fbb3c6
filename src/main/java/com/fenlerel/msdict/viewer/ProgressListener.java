package com.fenlerel.msdict.viewer;

/**
 * Shows an article page's state to its host: a lookup or link load running, and text selection
 * (the pager does not swipe while text is being selected).
 */
public interface ProgressListener {
    void onLoadStarted();

    void onLoadFinished();

    void setSelectionMode(boolean selecting);
}
