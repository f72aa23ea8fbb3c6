package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.fenlerel.msdict.viewer.BaseFragment;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SearchResultsAdapter;

/**
 * The result list of the search page with its scope bar. The scope bar picks how a typed text
 * filters the current dictionary: headwords (list mode 4), full text (1), word forms (2) or
 * wildcard (3). An empty text shows the whole word list.
 */
public class SearchResultsView extends LinearLayout {

    private ListView listView;
    private RadioGroup scopeBar;
    private SearchResultsAdapter adapter;
    private Activity activity;
    private String text = "";

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = findViewById(R.id.e_results_list);
        scopeBar = findViewById(R.id.e_scope_bar);
        scopeBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                search(text);
            }
        });
    }

    private int getScopeMode() {
        int id = scopeBar.getCheckedRadioButtonId();
        if (id == R.id.e_scope_text) return 1;
        if (id == R.id.e_scope_forms) return 2;
        if (id == R.id.e_scope_wildcard) return 3;
        return 4;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The adapter lists the words of the current dictionary.
     */
    public void initAdapter(Context context) {
        adapter = new SearchResultsAdapter();
        adapter.setHostActivity(activity);
        adapter.setQuery(MSDictApp.getCurrentDictionaryKey(context));
        listView.setAdapter(adapter);
    }

    public BaseFragment.ListBaseAdapter getAdapter() {
        return adapter;
    }

    public void search(String text) {
        this.text = text == null ? "" : text;
        if (this.text.trim().length() == 0) {
            adapter.setFilterMode(-1);
        } else {
            adapter.setFilterMode(getScopeMode());
            adapter.applyFilter(this.text);
        }
    }

    public void setScopeBarVisible(boolean visible) {
        scopeBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * True while the list shows only its "nothing found" row.
     */
    public boolean isBusy() {
        return adapter == null || adapter.isFiltering();
    }
}
