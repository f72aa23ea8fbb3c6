/*
 * Forwards three actions to MainActivity and finishes. The dictionary-search and open-dictionary
 * actions keep the incoming data URI and add CLEAR_TOP. ACTION_SEARCH copies the query extra and
 * also adds NEW_TASK. Any other action forwards nothing and leaves this activity open.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

public class ArticleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent incoming = getIntent();

		if (incoming.getAction().equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
			Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", incoming.getData(), this, MainActivity.class);
			// CLEAR_TOP brings an existing MainActivity in the task to the front, finishing
			// activities above it, instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (incoming.getAction().equals("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY")) {
			Intent intent = new Intent("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY", incoming.getData(), this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (getIntent().getAction().equals(Intent.ACTION_SEARCH)) {
			// The query is passed on unchanged, null included when the extra is absent.
			String query = getIntent().getStringExtra(SearchManager.QUERY);

			// Forward the search to MainActivity.
			Intent intent = new Intent(Intent.ACTION_SEARCH, null, this, MainActivity.class);
			intent.putExtra(SearchManager.QUERY, query);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}
}
