package com.fenlerel.msdict.viewer;

import androidx.fragment.app.Fragment;

/**
 * A page that shows dictionary content. The host activity hands on the changes of purchase,
 * registration and cards; subclasses call super first.
 */
public class BaseViewerFragment extends Fragment {

    /**
     * True while the page is attached and has its view.
     */
    public boolean isReady() {
        return isAdded() && getView() != null;
    }

    public void onPremiumChanged() {
    }

    public void onRegistrationChanged(boolean done) {
    }

    public void onCardsChanged() {
    }

    public void refreshInfo() {
    }
}
