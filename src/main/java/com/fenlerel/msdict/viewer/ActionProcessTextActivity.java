/*
 * Handles text passed in EXTRA_PROCESS_TEXT. It finds a dictionary that can answer the query from
 * its local cache and opens MainActivity on it; otherwise it opens MainActivity's general search.
 * It then finishes without showing a screen. Probing through canLookUp can switch LookupManager's
 * current lookup, so the fallback reopens the dictionary recorded as last open before probing.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

public class ActionProcessTextActivity extends ComponentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing or empty text only finishes the activity.
		if (getIntent().hasExtra(Intent.EXTRA_PROCESS_TEXT)) {
			CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);

			if (!TextUtils.isEmpty(text)) {
				lookUp(text.toString());
			}
		}

		finish();
	}

	private void lookUp(String query) {
		LookupManager lm = LookupManager.getInstance(this);
		// With no dictionary the general search takes the query.
		if (lm.getDictionaries().length == 0) {
			launchMainSearch(query);
			return;
		}
		// Read before probing, because canLookUp may switch the current lookup.
		String open = MSDictApp.getLastOpenDictName(this);
		String dictionaryName = lm.getDictionaries()[0].getName();
		String targetDictionaryName = null;
		Dictionary[] dicts = lm.getDictionaries();

		if (dicts.length == 1) {
			if (canLookUp(0, query)) {
				targetDictionaryName = dictionaryName;
			}
		} else {
			// Evaluated before either probe, against the name read just above. With the flag
			// false, the outer else runs when the first dictionary can answer. Example: the first
			// cannot and the second can, so the target is dictionaries[1]. If neither can, the
			// target stays null.
			boolean dictionaryPositionChanged = !lm.getDictionaries()[0].getName().equals(dictionaryName);
			boolean firstCanLookUp = canLookUp(0, query);
			boolean secondCanLookUp = canLookUp(1, query);

			if (!(!dictionaryPositionChanged && firstCanLookUp || dictionaryPositionChanged && secondCanLookUp))
			{
				if (firstCanLookUp) {
					targetDictionaryName = lm.getDictionaries()[0].getName();
				} else if (secondCanLookUp) {
					targetDictionaryName = lm.getDictionaries()[1].getName();
				}
			} else {
				targetDictionaryName = dictionaryName;
			}
		}

		// Falls back to the general search, in the dictionary that was open before the checks, when
		// no dictionary can answer the query from its local index.
		if (targetDictionaryName != null) {
			launchDictionarySearch(targetDictionaryName, query);
		} else {
			lm.reopen(open);
			launchMainSearch(query);
		}
	}

	/**
	 * True only when the dictionary is available, has an index, is fully cached and holds the
	 * query locally. If its name differs from the current lookup, the service is reset and the
	 * lookup is moved to this position.
	 */
	private boolean canLookUp(int dictionaryPosition, String query) {
		boolean canLookUp = false;
		LookupManager lm = LookupManager.getInstance(this);
		Dictionary dictionary = lm.getDictionaries()[dictionaryPosition];

		if (lm.isAvailableFor(this, dictionary)) {
			String currentDictionayName = dictionary.getName();

			if (!currentDictionayName.equals(lm.getCurrentLookup())) {
				lm.resetService();
				lm.lookupAt(dictionaryPosition);
			}

			if (lm.hasIndex()) {
				if (lm.isFullyCached()) {
					canLookUp = lm.isLocal(query);
				}
			}
		}

		return canLookUp;
	}

	private void launchDictionarySearch(String dictionaryName, String query) {
		LookupParams params = new LookupParams();
		params.setQuery(query);
		params.setMode((byte) 2);
		// The URI is the dictionary name, a '?', then the serialized lookup parameters.
		String path = dictionaryName + "?" + params.toString();
		Uri uri = Uri.parse(path);

		Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", uri, this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Same extras as launchMainSearch except the search extra.
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", true);
		startActivity(intent);
	}

	private void launchMainSearch(String query) {
		// MainActivity receives the query as a standard ACTION_SEARCH with SearchManager.QUERY.
		Intent shareTextIntent = new Intent(ActionProcessTextActivity.this, MainActivity.class);
		shareTextIntent.setAction(Intent.ACTION_SEARCH);
		shareTextIntent.putExtra(SearchManager.QUERY, query);
		shareTextIntent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
		shareTextIntent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
		shareTextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareTextIntent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", true);
		startActivity(shareTextIntent);
	}
}
