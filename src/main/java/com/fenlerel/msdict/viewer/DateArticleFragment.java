/*
 * Shows the word-of-the-day article for one date inside an ArticleFragment. The date travels as
 * epoch milliseconds under "date": newInstance puts it in the arguments, onCreate reads it on a
 * fresh start or from the saved state after a restore, and onSaveInstanceState writes it back.
 * onCreateView builds the ArticleView and its controller, then asks WordOfDayDispatcher for the
 * date's article; when the URL arrives it is reported to the DateListener and loaded. The options
 * menu offers save, share and copy, adjusted to the article's title, saved state and theme.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.helpers.NetworkUtils;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.dailyword.WordEntry;
import com.fenlerel.msdict.viewer.dailyword.WordHelper;
import com.fenlerel.msdict.viewer.dailyword.WordListener;
import com.fenlerel.msdict.viewer.dailyword.WordOfDayDispatcher;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Calendar;

public class DateArticleFragment extends ArticleFragment {
    /**
     * Falls back to the current time when neither the arguments nor the saved state hold a date.
     */
    private Calendar calendar = Calendar.getInstance();
    private DateListener dateListener;

    public interface DateListener {
        void onDateArticleLoaded(String articleUrl, ArticleFragment articleFragment);
    }

    private View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        LookupManager lookupManager = LookupManager.getInstance(getActivity());

        if (lookupManager.getInterstitialAdUnitId() != null) {
        }

        return inflater.inflate(R.layout.n, container, false);
    }

    /**
     * Reads text size from the TextSize preference, "normal" when unset, and opens an article-url
     * argument only on a fresh start, so a restored fragment does not reopen it.
     */
    private void setupArticleView(Bundle savedInstanceState) {
        articleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        articleView.setZoomEnabled(true);

        Activity activity = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String textSize = prefs.getString("TextSize", "normal");
        articleView.setTextSize(textSize);

        if (savedInstanceState == null && getArguments() != null) {
            String articleUrl = getArguments().getString("article-url");
            if (articleUrl != null) {
                controller.openUrl(articleUrl);
            }
        }
    }

    private void loadArticleForDate(Calendar calendar) {
        // Does nothing while detached, since getActivity() then returns null; the callback sets
        // articleUrl, tells the DateListener and only then loads the page.
        if (isAdded()) {
            this.calendar = calendar;
            WordOfDayDispatcher.showWordForDate(new WordListener() {
                @Override
                public void onArticleReady(String url) {
                    articleUrl = url;
                    if (null != dateListener) {
                        dateListener.onDateArticleLoaded(url, DateArticleFragment.this);
                    }
                    setArticleUrl(url);
                }

                @Override
                public void onWordSelected(final WordEntry wordEntry) {
                }
            }, getActivity(), calendar);
        }
    }

    public static DateArticleFragment newInstance(long time) {
        Bundle args = new Bundle();
        args.putLong("date", time);
        DateArticleFragment fragment = new DateArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDateListener(DateListener listener) {
        this.dateListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so a date restored after recreation is not replaced by
        // the one the fragment was created with.
        if (null == savedInstanceState) {
            if (null != this.getArguments() && this.getArguments().containsKey("date")) {
                calendar.setTimeInMillis(this.getArguments().getLong("date"));
            }
        } else if (savedInstanceState.containsKey("date")) {
            calendar.setTimeInMillis(savedInstanceState.getLong("date"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.e, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WordHelper.seedOffset = 0;
        View view = inflateLayout(inflater, container);
        articleView = (ArticleView) view.findViewById(R.id.y);
        articleView.setProgressListener(progressListener);

        controller = new FragmentArticleController(articleView, this, savedInstanceState);

        controller.setLoadListener(new ArticleController.ArticleLoadListener() {
            @Override
            public void onArticleLoaded(String url) {
                // When pendingSave is set, the article is persisted as soon as it loads, before
                // the outer loadListener is told.
                if (pendingSave) {
                    persistArticle();
                }
                if (loadListener != null) {
                    loadListener.onArticleLoaded(url);
                }
            }
        });

        setupArticleView(savedInstanceState);
        LookupManager lookupManager = LookupManager.getInstance(getActivity());
        // Loading and the menu are skipped only for the free version when offline mode is on, the
        // device is offline and the dictionary is present; a paid version always loads.
        if (MSDictApp.isPaidVersion(getActivity())
          || !(lookupManager.isOfflineMode()
          && !NetworkUtils.isOnline(getActivity())
          && !MainActivity.isDictionaryMissing(getActivity()))) {
            loadArticleForDate(calendar);
            setHasOptionsMenu(true);
        }
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.Y1);
        MenuItem shareItem = menu.findItem(R.id.d2);
        MenuItem copyItem = menu.findItem(R.id.Z1);

        // Without a title, save and share are hidden but copy stays; with one, the save icon shows
        // whether the article is saved.
        if (hasTitle()) {
            if (isSaved()) {
                saveItem.setIcon(ThemeHelper.getSavedIcon(getActivity()));
            } else {
                saveItem.setIcon(ThemeHelper.getUnsavedIcon(getActivity()));
            }
        } else {
            saveItem.setVisible(false);
            shareItem.setVisible(false);
        }

        // The dark theme tints all three items white, hidden ones included.
        if (ComponentBase.isDarkTheme(getActivity())) {
            setMenuItemColor(saveItem, Color.WHITE);
            setMenuItemColor(shareItem, Color.WHITE);
            setMenuItemColor(copyItem, Color.WHITE);
        }
    }

    @Override
    public void onDestroyView() {
        // The word named in the bar goes with the page.
        getActivity().setTitle(MSDictApp.getAppTitle(getActivity()));
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("date", calendar.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

}
