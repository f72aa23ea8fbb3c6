package com.fenlerel.msdict.viewer;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The list mode of the result list: the headwords of the adapter's word source that start with the
 * query, ignoring case. Exact matches are pinned above the others. The words are scanned in slices
 * on the main thread; while the words (or the dictionary) are still loading, the scan waits for the
 * adapter's data-ready call (stopSearch).
 */
public class SearchResultList {

	private static final int SLICE = 500;
	private static final int MAX_RESULTS = 200;

	private final SearchResultsAdapter adapter;
	private final Handler handler = new Handler();
	private final List<Integer> pinned = new ArrayList<>();
	private final List<Integer> others = new ArrayList<>();
	private String query;
	private int position;
	private boolean searching;
	private boolean waiting;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			SearchResultsAdapter.WordSource source = adapter.getWordSource();
			waiting = source != null && source.getWordCount() == 0 && source.loadTask != null;
			if (waiting)
				return;
			String lower = query.toLowerCase();
			int end = position + SLICE;
			while (source != null && position < source.getWordCount() && position < end
					&& pinned.size() + others.size() < MAX_RESULTS) {
				String word = source.getWord(position);
				if (word == null) {
					waiting = true;
					return;
				}
				if (word.equalsIgnoreCase(query)) {
					pinned.add(position);
				} else if (word.toLowerCase().startsWith(lower)) {
					others.add(position);
				}
				position++;
			}
			if (source != null && position == end) {
				adapter.notifyDataSetChanged();
				handler.post(this);
			} else {
				finish();
			}
		}
	};

	public SearchResultList(SearchResultsAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Ends the search, keeping its results (a failed word load ends it too); without any, the list
	 * says that nothing was found.
	 */
	void finish() {
		searching = false;
		handler.removeCallbacks(scan);
		adapter.filtering = resultCount() == 0;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Starts a new search. An empty query finds nothing.
	 */
	public void setQuery(String query) {
		handler.removeCallbacks(scan);
		this.query = query.trim();
		pinned.clear();
		others.clear();
		position = 0;
		waiting = false;
		searching = this.query.length() > 0;
		if (searching) {
			handler.post(scan);
		}
		adapter.notifyDataSetChanged();
	}

	public String getQuery() {
		return query;
	}

	public boolean isSearching() {
		return searching;
	}

	public int resultCount() {
		return pinned.size() + others.size();
	}

	public int getPinnedCount() {
		return pinned.size();
	}

	/**
	 * The word index of a result: the pinned ones first.
	 */
	public int getResult(int index) {
		return index < pinned.size() ? pinned.get(index) : others.get(index - pinned.size());
	}

	/**
	 * The adapter's data-ready call: a scan that waits for words goes on before anything else
	 * queued, so the word load it asks for next is queued when a failed fetch is reported; any
	 * other search ends, keeping the results found so far.
	 */
	public void stopSearch() {
		if (waiting) {
			waiting = false;
			handler.postAtFrontOfQueue(scan);
		} else if (searching) {
			finish();
		}
	}

	/**
	 * Ends the search and drops its results.
	 */
	public void cancelSearch() {
		handler.removeCallbacks(scan);
		searching = false;
		waiting = false;
		pinned.clear();
		others.clear();
	}
}
