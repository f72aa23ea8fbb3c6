/*
 * Shows the titles from the shared RecentWords list and hands the chosen row to the host activity
 * through ItemListener. The host gets every recent url plus the chosen index. onCreateView builds
 * the list and its adapter. onResume refills the adapter from RecentWords each time, so words
 * added while an article was open show on return. The menu's clear item empties the history both
 * in memory and in storage.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Lists the recent words. The "position" argument, when 0 or more, opens that entry at once; the
 * list itself shows when the user comes back.
 */
public class RecentFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * The host gets the urls of all recent entries, not just the chosen one, with the index into
     * that list; openEntry makes no call if the activity does not implement this.
     */
    public interface ItemListener {
        void onItemSelected(ArrayList<String> keys, int selectedIndex);
    }

    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the clear item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmark_list, container, false);
        ListView listView = view.findViewById(R.id.list_view);
        // The empty text takes the list's place whenever the adapter has no rows, such as after
        // clearing.
        listView.setEmptyView(view.findViewById(R.id.empty_text));
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    /**
     * Back from an article, whose page hid the activity's bars, search box, language row, title
     * and drawer button: shows them again as Home does.
     */
    static void showActivityBar(Fragment page) {
        // Nothing changes when the page sits in any other activity.
        if (page.getActivity() instanceof MainActivity) {
            ((MainActivity) page.getActivity()).setDrawerIndicator(true);
            ((MainActivity) page.getActivity()).setTitleVisible(true);
            ((MainActivity) page.getActivity()).getContentView().setVisibility(View.VISIBLE);
            ((MainActivity) page.getActivity()).showSearchBar();
            ((MainActivity) page.getActivity()).getSearchBar().setVisibility(View.VISIBLE);
            ((MainActivity) page.getActivity()).getSearchView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showActivityBar(this);
        RecentWords recentWords = RecentWords.getInstance(getActivity());
        // Clearing first stops rows from piling up, since onResume runs on every return. Titles
        // are added in the same order getUrls returns urls, so a row position indexes both.
        adapter.clear();
        for (int i = 0; i < recentWords.getCount(); i++) {
            adapter.add(recentWords.getEntry(i).getTitle());
        }
        Bundle args = getArguments();
        // -1 means nothing to open. For example, position 3 with 10 entries opens the fourth
        // entry, while 12 with 10 entries is ignored and only the list shows.
        int position = args != null ? args.getInt("position", -1) : -1;
        if (position >= 0 && position < recentWords.getCount()) {
            // Opened once, after this page's own transaction; coming back shows the list.
            args.putInt("position", -1);
            final int index = position;
            // Posting to the view runs openEntry after onResume has returned, not while the
            // fragment is still resuming.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    openEntry(index);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openEntry(position);
    }

    private void openEntry(int position) {
        if (getActivity() instanceof ItemListener) {
            ((ItemListener) getActivity()).onItemSelected(RecentWords.getInstance(getActivity()).getUrls(), position);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recent_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_recent) {
            RecentWords recentWords = RecentWords.getInstance(getActivity());
            // Both steps are needed: clear empties the list in memory, and save rewrites the file
            // so the empty history survives a restart.
            recentWords.clear();
            recentWords.save(getActivity());
            // Emptying the adapter updates the rows on screen and brings up the empty text.
            adapter.clear();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
