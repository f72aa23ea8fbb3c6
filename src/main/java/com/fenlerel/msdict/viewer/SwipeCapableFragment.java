package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.viewer.catalog.LookupManager;

/**
 * The dictionary's contents ("special topics", drawer item 102). Without a URL it shows the
 * contents document of the current dictionary; newInstance opens one contents page (a link of
 * kind 1). The article viewer checks for this fragment as the page it was opened from.
 */
public class SwipeCapableFragment extends ArticleFragment {

    public static SwipeCapableFragment newInstance(String url) {
        SwipeCapableFragment fragment = new SwipeCapableFragment();
        Bundle args = new Bundle();
        args.putString("article-url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (articleUrl == null && savedInstanceState == null) {
            controller.openUrl(LookupManager.getInstance(getActivity()).getCurrentLookup() + "?contents&position");
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        RecentFragment.showActivityBar(this);
    }
}
