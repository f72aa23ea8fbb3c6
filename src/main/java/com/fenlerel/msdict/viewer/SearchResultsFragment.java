/*
 * Hosts the search results list: onCreateView builds it, setSearchText passes text to it, and
 * tapping a row opens that row's link through the activity's FragmentShower. On first creation the
 * search text and left padding come from the arguments; after recreation they come from saved
 * state. onResume reapplies the text when it differs from the adapter's current query.
 * registerObserver opens row 1 at once, or watches the adapter until row 1 exists and then opens
 * it and unregisters. Many methods cast the host to MainActivity, so they expect that kind of
 * activity.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.registration.RegistrationGate;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SearchView;

import app.config.SettingsFacade;

public class SearchResultsFragment extends BaseFragment {


	private SearchResultsView resultsView;
	private DataSetObserver observer;
	private int paddingLeft;
	private String searchText;
	private boolean scopeBarVisible = false;
	private HomeFragment.OnHomeActionListener searchHost;

	/**
	 * Needs more than one row and opens the link at position 1, not 0; returns whether it opened
	 * anything.
	 */
	private boolean openSelectedSuggestion() {
		BaseFragment.ListBaseAdapter adapter = getAdapterIfViewCreated();
		if (adapter != null && adapter.getCount() > 1) {
			String link = (String) adapter.getItem(1);
			((MSDictApp.FragmentShower) getActivity()).showFragment(
					SearchResultsFragment.this, link);
			return true;
		}
		return false;
	}

	/**
	 * onCreate reads these arguments back under the same keys.
	 */
	public static SearchResultsFragment newInstance(String text, int paddingLeft) {
		SearchResultsFragment result;
		Bundle args;
		result = new SearchResultsFragment();
		args = new Bundle();
		args.putString("searchText", text);
		args.putInt("paddingLeft", paddingLeft);
		result.setArguments(args);
		return result;
	}

	public void setSearchText(String text) {
		// Stored even before a view exists, so onResume can apply it later.
		searchText = text;
		if (getView() == null)
			return;
		if (resultsView != null) {
			resultsView.search(text);
		}
	}

	public BaseFragment.ListBaseAdapter getAdapterIfViewCreated() {
		// resultsView is set only in onCreateView, so this returns null until the view exists.
		return getView() == null ? null : resultsView.getAdapter();
	}

	public BaseFragment.ListBaseAdapter getAdapter() {
		return resultsView != null ? resultsView.getAdapter() : null;
	}

	public void applyQuery(String query) {
		if (resultsView != null && resultsView.getAdapter() != null) {
			resultsView.getAdapter().setQuery(query);
			// Re-runs the search with the stored text, not the query, after the adapter's query
			// changes.
			setSearchText(searchText);
		}
	}

	public void setScopeBarVisible(boolean visible) {
		// The flag is kept for onCreateView, but once a view exists, visibility depends only on
		// whether more than one dictionary is installed.
		this.scopeBarVisible = visible;
		if (getView() == null)
			return;
		LookupManager dictionaryManager = LookupManager.getInstance(getActivity());

		Dictionary[] dictionaries = dictionaryManager.getDictionaries();
		resultsView.setScopeBarVisible(dictionaries.length > 1);
	}

	protected void configureActivityForSearch() {
		((MainActivity) getActivity()).showSearchBar();
		((MainActivity) getActivity()).setDrawerIndicator(true);
		((MainActivity) getActivity()).getSearchBar().setVisibility(View.VISIBLE);
		((MainActivity) getActivity()).updateLanguageSwitch();
		((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(16.0F));
		((MainActivity) getActivity()).setTitleVisible(true);
		getActivity().setTitle(MSDictApp.getAppTitle(getActivity()));
		SearchView searchView = ((MainActivity) getActivity()).getSearchView();
		((MainActivity) getActivity()).configureSearchView(searchView);
		searchView.setQuery(searchText, false);

		((MainActivity) getActivity()).getContentView().setVisibility(
				View.VISIBLE);
	}

	public void refreshAdapter() {
		// Call only after the view exists, since getAdapterIfViewCreated returns null before that.
		getAdapterIfViewCreated().notifyDataSetChanged();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 64 is used when neither the arguments nor the saved state give a padding.
		paddingLeft = 64;
		if (savedInstanceState == null) {
			searchText = "";
			Bundle args = getArguments();
			if (args != null) {
				if (args.containsKey("searchText")) {
					searchText = args.getString("searchText");
				}
				if (args.containsKey("paddingLeft"))
					paddingLeft = args.getInt("paddingLeft", 64);
			}
		} else {

			// After recreation the saved state is used and the arguments are not read.
			if (savedInstanceState.containsKey("searchText")) {
				searchText = savedInstanceState.getString("searchText");
			}
			if (savedInstanceState.containsKey("paddingLeft"))
				paddingLeft = savedInstanceState.getInt("paddingLeft", 64);
		}
		// If the activity does not implement the listener, searchHost stays null and the b2 menu
		// item goes to the super handler.
		if (getActivity() instanceof HomeFragment.OnHomeActionListener) {
			searchHost = (HomeFragment.OnHomeActionListener) getActivity();
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is inflated only when registered; onPrepareOptionsMenu removes both items again
		// if RegistrationGate reports no registration.
		if (SettingsFacade.isRegistered())
			inflater.inflate(R.menu.f, menu);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(
				R.layout.w0, container, false);
		resultsView = (SearchResultsView) result
				.findViewById(R.id.q3);
		resultsView.setActivity(getActivity());
		resultsView.initAdapter(getActivity());
		resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view,
					int position, long id) {

				// Taps are ignored while the results view is busy.
				if (resultsView.isBusy())
					return;
				dealWithClick(list, view, position);
			}

			private void dealWithClick(AdapterView<?> list, View view,
					int position) {
				String link = (String) list.getAdapter().getItem(position);
				((MSDictApp.FragmentShower) getActivity()).showFragment(
						SearchResultsFragment.this, link);
				getActivity();
			}

		});

		// Applies a value stored by an earlier setScopeBarVisible call.
		resultsView.setScopeBarVisible(scopeBarVisible);
		setHasOptionsMenu(true);
		((MainActivity) getActivity()).clearToolbarMenu();
		return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// a2 is reported as handled even when the host is not a MainActivity.
		if (item.getItemId() == R.id.a2) {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).openFirstUrl();
				getActivity();
			}
		} else if (item.getItemId() == R.id.b2 && searchHost != null) {
			searchHost.onOfferApp();
			getActivity();
			return result;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void onPause() {

		super.onPause();
		// Hides the soft keyboard from whichever view has focus when the fragment pauses.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (!RegistrationGate.isRegistered(getActivity())) {
			menu.removeItem(R.id.b2);
			menu.removeItem(R.id.a2);
		}

	}

	public void onResume() {

		super.onResume();
		configureActivityForSearch();
		String current = resultsView.getAdapter().getCurrentQuery();
		// Returns only when the adapter's query and the stored text are both null or equal; for
		// example, a null query with text "" goes on to search.
		if (current == null || current.equals(searchText)) {
			if (searchText == null || searchText.equals(current))
				return;
		}
		// On a tablet layout the activity runs the search; otherwise the fragment shows the scope
		// bar and searches itself.
		if (DisplayUtils
				.isTabletLayout(getActivity())) {
			((MainActivity) getActivity())
					.searchWithQuery(searchText);
		} else {
			setScopeBarVisible(true);
			setSearchText(searchText);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that onCreate reads back.
		outState.putString("searchText", searchText);
		outState.putInt("paddingLeft", paddingLeft);
		super.onSaveInstanceState(outState);
	}

	public void onStop() {
		// The observer is removed on stop so it does not open a link while the fragment is
		// stopped.
		if (observer != null) {
			getAdapterIfViewCreated().unregisterDataSetObserver(observer);
			observer = null;
		}
		super.onStop();
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (isAdded()) {
			// Rebuilds the options menu so that item visibility follows the new state.
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	protected void registerObserver() {
		// Opens row 1 right away if possible; otherwise registers only one observer at a time.
		if (openSelectedSuggestion())
			return;
		if (observer != null)
			return;
		observer = new DataSetObserver() {

			@Override
			public void onChanged() {
				// Tries again on every change and unregisters once a link has been opened.
				if (openSelectedSuggestion())
					if (getAdapterIfViewCreated() != null) {
						getAdapterIfViewCreated().unregisterDataSetObserver(this);
						observer = null;
					}

			}

			@Override
			public void onInvalidated() {
				// On invalidation the observer is always dropped.
				if (getAdapterIfViewCreated() != null)
					getAdapterIfViewCreated().unregisterDataSetObserver(this);
				observer = null;
			}
		};
		getAdapterIfViewCreated().registerDataSetObserver(observer);
	}


}
