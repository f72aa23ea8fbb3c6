/*
 * Turns dictionary words and search results into list rows of six view types: a single placeholder
 * while filtering, a trailing row at the end of results, a row before pinned results, a row
 * between pinned and other results, page separators, and word rows. getFilterMode chooses where
 * rows come from. With -1 they come from the plain word list of WordSource, with 4 from a
 * SearchResultList, and otherwise from an ArticleSearch cursor whose mode is set to 1–3. When the
 * static paginated flag is set, separators sit at row 4 and at every 30th row, and
 * headerCountBefore converts row positions to data indexes. WordSource reads words through
 * LookupManager, and when the manager holds another lookup it queues a WordLoadTask whose
 * callbacks refresh the adapter and resume or stop searches.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.msdict.dictionary.cache.ArticleFragment;
import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.text.TextFormatter;

public class SearchResultsAdapter extends BaseFragment.ListBaseAdapter {

	protected Activity hostActivity;
	ArticleSearch dictCursor;
	public boolean filtering = false;
	SearchResultList listSource;
	/**
	 * Static, so it is shared by every instance; flipping it changes headerCountBefore and
	 * isSeparatorPosition for all adapters at once.
	 */
	public static boolean paginated;
	WordSource wordSource = null;

	private void notifyDataChangedSafely() {
		// On a background thread the notification is posted to the UI thread through hostActivity;
		// if there is no host activity, nothing is notified.
		if (AppUtils.isMainThread()) {
			notifyDataSetChanged();
		} else {
			if (hostActivity != null) {
				hostActivity.runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}
	}

	ArticleSearch.SearchListener cursorListener = new ArticleSearch.SearchListener() {

		@Override
		public void onSearchFinished() {
			// When the search finds nothing, filtering turns on and getCount reports a single
			// placeholder row (view type 5).
			filtering = computeTotalCount() == 0;
			notifyDataSetChanged();
		}

		@Override
		public void onUpdate() {
			// The cursor is resumed before the list is notified, so the search keeps running after
			// each partial update.
			if (dictCursor != null)
				dictCursor.resumeSearch();
			notifyDataSetChanged();
		}

	};

	public void refresh(Context context, String newFilterString,
			String newDictName, Bitmap bmp, int iconId) {
		notifyDataChangedSafely();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Outside mode -1, the last row is disabled while a search runs, because it is the
		// trailing row and not a result; for example, with 10 rows, position 9 returns false. The
		// default branch relies on dictCursor, which is the only source of modes other than -1 and
		// 4.
		switch (getFilterMode()) {
		case -1:
			return true;
		case 4:
			if (!listSource.isSearching())
				return true;
			return position + 1 != getCount();
		default:
			if (!dictCursor.isSearching())
				return true;
			return position + 1 != getCount();
		}
	}

	public int headerCountBefore(int position) {
		if (!paginated)
			return 0;
		// Counts the separators before a position, for example 3 gives 0, 5 gives 1, 30 gives 1
		// (the row at 30 is itself a separator), 31 gives 2 and 65 gives 3.
		int res = position / 30 + (position == 0 || position % 30 != 0 ? 0 : -1);
		if (position > 4)
			res++;
		return res;
	}

	protected void clearFilter() {
		// The field is cleared before the cancel, so anything the cancel triggers sees no cursor.
		ArticleSearch old = dictCursor;
		dictCursor = null;
		if (old != null)
			old.cancelSearch();
		filtering = false;
		notifyDataSetChanged();

	}

	/**
	 * Filtering is reset so getCount stops returning the one placeholder row; returns false when
	 * there is neither a cursor nor a list source.
	 */
	public boolean applyFilter(String filterText) {
		if (dictCursor != null) {
			filtering = false;
			dictCursor.search(filterText);
			return true;
		}
		if (listSource != null) {
			filtering = false;
			listSource.setQuery(filterText);
			return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		if (filtering)
			return 1;
		if (wordSource == null)
			return 0;
		int res = 0;
		int headers = 0;
		// List mode adds one top row when there are results, one boundary row when non-pinned
		// results follow pinned ones, one trailing row while searching, plus separators; for
		// example, 5 results with 2 pinned, not searching and unpaginated give 5 + 1 + 1 = 7.
		if (getFilterMode() == 4) {
			res = listSource.resultCount();
			if (res > 0)
				res++;
			if (listSource.getPinnedCount() > 0
					&& listSource.resultCount() > listSource.getPinnedCount())
				res++;
			if (listSource.isSearching())
				res++;
			headers = headerCountBefore(listSource.resultCount());
		} else if (dictCursor == null || dictCursor.getResultCount() < 0) {
			// Without a cursor result count, the word list is shown. With pagination 50 words give
			// 50 + 2 = 52 rows.
			res = wordSource.getWordCount();
			headers = headerCountBefore(res);
		} else {
			// In cursor mode, a trailing row is added while the search is still running.
			res = dictCursor.getResultCount();
			if (dictCursor.isSearching())
				res++;
			headers = headerCountBefore(dictCursor.getResultCount());
		}
		return res + headers;
	}

	@Override
	public Object getItem(int position) {
		// Maps the row to a data index, then returns it as a link string: the current word, "?",
		// and LookupParams text for mode 1 with that index.
		int offset = 0;
		if (getFilterMode() == 4) {
			// In list mode the top row is removed first, then the separators, then the boundary
			// row once past the pinned results, before the list maps to its own index.
			if (position > 0)
				position--;
			offset = headerCountBefore(position);
			position -= offset;
			if (listSource.getPinnedCount() > 0
					&& position > listSource.getPinnedCount())
				position--;
			position = listSource.getResult(position);

		} else if (getFilterMode() != -1) {
			offset = headerCountBefore(position);
			position -= offset;
			position = dictCursor.getResultPosition(position);
		} else {
			offset = headerCountBefore(position);
			position -= offset;
		}
		String token = getCurrentWord();

		LookupParams params = new LookupParams();
		params.setMode((byte) 1);
		params.setIndex(position);

		return token + "?" + params.toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int row) {
		// Checks run in order: placeholder (5); in list mode the top row (2), the pinned boundary
		// (3) and the trailing row (1); then separators (4), the cursor's trailing row (1), and
		// otherwise a word row (0).
		if (filtering)
			return 5;
		int position = row;
		if (listSource != null) {
			if (listSource.getPinnedCount() > 0) {
				if (position == 0)
					return 2;
				position--;
			}
			if (listSource.resultCount() > listSource.getPinnedCount()) {
				int headers = headerCountBefore(position);
				if (!isSeparatorPosition(position)
						&& listSource.getPinnedCount() + headers == position)
					return 3;
				if (position > listSource.getPinnedCount() + headers)
					position--;
			}
			if (listSource.resultCount() == position)
				return 1;
		}
		if (isSeparatorPosition(position))
			return 4;
		if (dictCursor != null && dictCursor.getResultCount() == position)
			return 1;
		return 0;
	}

	public int getViewTypeCount() {
		// Must cover every type from 0 to 5 returned by getItemViewType.
		return 6;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);

		// Non-word rows carry no data, so a recycled view, which the list only passes back for the
		// same type, is returned unchanged.
		if (viewType == 5) {
			if (convertView == null)
				return View.inflate(parent.getContext(),
						R.layout.k0, null);
			return convertView;
		}
		if (viewType == 1) {
			if (convertView == null)
				return View.inflate(parent.getContext(),
						R.layout.y0, null);
			return convertView;
		}
		if (viewType == 2) {
			if (convertView == null)
				return View.inflate(parent.getContext(),
						R.layout.V, null);
			return convertView;
		}
		if (viewType == 3) {
			if (convertView == null)
				return View.inflate(parent.getContext(),
						R.layout.W, null);
			return convertView;
		}
		if (viewType == 4) {
			if (convertView == null)
				return View.inflate(parent.getContext(), R.layout.e_separator, null);
			return convertView;
		}
		// Word rows start from the base adapter's view and get only their text filled in here.
		View view = super.getView(position, convertView, parent);

		ImageView img = (ImageView) view
				.findViewById(R.id.U0);
		TextView textView = (TextView) view
				.findViewById(R.id.G3);

		String text = null;

		// Jump over header
		if (getFilterMode() == 4) {
			int offset = 0;
			position--;
			offset = headerCountBefore(position);
			if (listSource.getPinnedCount() > 0
					&& position > listSource.getPinnedCount() + offset)
				position--;
			position -= offset;
			position = listSource.getResult(position);

		} else if (getFilterMode() != -1) {
			int offset = headerCountBefore(position);
			position -= offset;
			position = dictCursor.getResultPosition(position);
		} else {
			int offset = headerCountBefore(position);
			position -= offset;
		}
		// Reached only for word rows; getCount is 0 without a word source, so wordSource is set
		// here.
		text = wordSource.getArticleText(position);

		if (text != null) {
			Spannable formattedText = TextFormatter.format(text, MSDictApp
					.getSymbolTypeface(hostActivity));
			// In the dark theme, a white span over the whole text overrides any colours the
			// formatter applied.
			if (ComponentBase.isDarkTheme(getHostActivity()))
				formattedText.setSpan(new ForegroundColorSpan(
						android.graphics.Color.WHITE), 0,
						formattedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			textView.setText(formattedText);
		}

		else
			textView.setText(null);

		return view;
	}

	public Activity getHostActivity() {
		return hostActivity;
	}

	/**
	 * Same counts as getCount but without the top, boundary and trailing rows, so onSearchFinished
	 * can tell whether any real results exist.
	 */
	public int computeTotalCount() {
		int res = 0;
		if (wordSource != null) {
			int headers = 0;
			if (getFilterMode() == 4) {

				res = listSource.resultCount();
				headers = headerCountBefore(res);
			} else if (dictCursor == null || dictCursor.getResultCount() < 0) {
				res = wordSource.getWordCount();
				headers = headerCountBefore(res);
			} else {
				res = dictCursor.getResultCount();
				headers = headerCountBefore(res);
				return res + headers;

			}
			return res + headers;
		}
		return res;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	public SearchResultsAdapter() {
		super();
	}

	public WordSource getWordSource() {
		return wordSource;
	}

	class WordSource implements ArticleSearch.SearchSource {
		WordLoadTask loadTask;
		/**
		 * -1 means not read yet; it is filled on the first read without a pending load, or when a
		 * load task completes.
		 */
		int cachedCount = -1;
		String searchText;

		public WordSource(String text) {
			super();
			searchText = text;
		}

		@Override
		public String getWord(int index) {
			// A true result means a load was queued or is already pending, so null stands for data
			// that is not available yet.
			if (ensureLoaded(false))
				return null;
			String name = LookupManager.getInstance(getHostActivity())
					.getWord(index);
			// A null word from the manager forces a reload for this source's text.
			if (name == null) {
				ensureLoaded(true);
			}
			return name;
		}

		@Override
		public ArticleFragment getDictionary() {
			return LookupManager.getInstance(getHostActivity()).getDictionaryHeader();
		}

		@Override
		public int getWordCount() {
			if (cachedCount < 0) {
				// While a load is pending the count reads as 0 and is not cached, so it is read
				// again later.
				if (ensureLoaded(false))
					return 0;
				cachedCount = LookupManager.getInstance(getHostActivity())
						.getTotalCount();
			}
			return cachedCount;
		}

		@Override
		public String getSearchText() {
			return LookupManager.getInstance(getHostActivity()).getEncoding();
		}

		@Override
		public String getArticleText(int index) {
			if (ensureLoaded(false))
				return null;
			String result = LookupManager.getInstance(getHostActivity())
					.getSubLabel(index);
			if (result == null)
				ensureLoaded(true);
			return result;
		}

		boolean ensureLoaded(boolean force) {
			LookupManager manager = LookupManager.getInstance(getHostActivity());
			// Without force, a load is requested only while the manager has another dictionary
			// open than this source's; its own words are read directly.
			if (!(force || !getCurrentWord().equals(manager.getCurrentLookup())))
				return false;
			if (loadTask != null) {
				// A task for the same key is not queued twice; a task for another key is removed
				// before the new one is queued.
				if (loadTask.getSearchKey().equals(searchText))
					return true;
				manager.removeRequest(loadTask);
			}
			manager.enqueue(loadTask = new WordLoadTask(searchText));
			return true;
		}

		public String getText() {
			return searchText;
		}

		class WordLoadTask extends DictionaryTask {

			boolean failed = false;

			WordLoadTask(String word) {
				super(word);
			}

			@Override
			public void onComplete() {
				// Clearing the task first lets the next ensureLoaded queue a new load.
				loadTask = null;
				if (cachedCount < 0)
					cachedCount = LookupManager.getInstance(getContext())
							.getTotalCount();
				// After onError, data-ready handling is skipped and a list search ends. The flag is
				// then reset.
				if (!failed) {
					onDataReady();
				} else if (listSource != null) {
					listSource.finish();
				}
				failed = false;
				super.onComplete();
			}

			@Override
			protected Context getContext() {
				return getHostActivity();
			}

			@Override
			public void onDataPending() {
				notifyDataSetChanged();
			}

			@Override
			public void onDataReady() {

				notifyDataSetChanged();
				// Once data arrives, a cursor search continues; in list mode the list search is
				// stopped instead.
				ArticleSearch cursor = getDataSource();
				if (cursor != null) {
					cursor.resumeSearch();
				} else {
					SearchResultList list = listSource;
					if (list != null)
						list.stopSearch();
				}
			}

			String getSearchKey() {
				return getKey();
			}

			@Override
			public void onError(Throwable e) {
				// Marks the failure so onComplete skips onDataReady.
				failed = true;

				if (getDataSource() != null)
					getDataSource().stopSearch();

				super.onError(e);

			}

		}

	}

	public String getCurrentWord() {
		return wordSource == null ? null : wordSource.getText();
	}

	public ArticleSearch getDataSource() {
		return dictCursor;
	}

	public String getFilterText() {
		return getDataSource() != null ? getDataSource().getQuery() : null;
	}

	public boolean isSeparatorPosition(int position) {
		// With pagination, rows 4, 30, 60 and so on are separators; row 0 never is.
		if (!paginated)
			return false;
		if (position == 4)
			return true;
		if (position != 0 && position % 30 == 0)
			return true;
		return false;
	}

	public int getFilterMode() {
		// A list source takes precedence over the cursor; -1 means neither exists.
		if (listSource != null)
			return 4;
		return dictCursor != null ? dictCursor.getFilterMode()
				: -1;
	}

	public boolean isFiltering() {
		return filtering;
	}

	public String getCurrentQuery() {
		// Reads the list source's query first, then the cursor's current word, and gives null with
		// neither.
		return listSource != null ? listSource.getQuery() : getDataSource() != null ? getDataSource().getCurrentWord() : null;
	}

	public void setHostActivity(Activity hostActivity) {
		this.hostActivity = hostActivity;
	}

	public void setQuery(String newQuery) {
		// The cursor is cancelled and dropped along with the old source; a null query leaves no
		// word source, so getCount is 0 unless filtering is on.
		wordSource = null;
		if (dictCursor != null) {
			dictCursor.cancelSearch();
			dictCursor = null;
		}
		if (newQuery != null) {
			wordSource = new WordSource(newQuery);
		}
		this.notifyDataSetChanged();
	}

	public void setFilterText(String filterText) {
		if (getDataSource() != null)
			getDataSource().setQuery(filterText);
	}

	public void setFilterMode(int mode) {
		// Asking for the current mode does nothing, so a running search is not restarted.
		if (getFilterMode() == mode)
			return;
		switch (mode) {
		case 4:
			// Entering list mode cancels and drops any cursor before creating the list source.
			clearFilter();
			listSource = new SearchResultList(this);
			break;
		case -1:
			if (listSource != null) {
				listSource.cancelSearch();
				listSource = null;
			}
			clearFilter();
			break;
		case 1:
		case 2:
		case 3:
			if (listSource != null) {
				listSource.cancelSearch();
				listSource = null;
			}
			// The cursor is created once and then switched between modes 1–3 rather than rebuilt.
			if (dictCursor == null)
				dictCursor = new ArticleSearch(wordSource, cursorListener, mode);
			else
				dictCursor.setFilterMode(mode);
			break;
		default:
			// Any mode other than -1, 1, 2, 3 or 4 throws.
			throw new RuntimeException("Unknown filtering mode");
		}
		notifyDataSetChanged();

	}

}
