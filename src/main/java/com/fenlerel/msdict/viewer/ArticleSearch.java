/*
 * Narrows a source's word list to the words whose article text matches a query, scanning in
 * batches on an Android Handler. search() posts a SearchTask after 500 ms, and each run tests up
 * to 100 words, stores matching positions in results and reposts itself after 10 ms. A run pauses
 * after each match until resumeSearch or resumeSearchAfter is called, so listeners can refresh
 * between hits. While a task exists the getters report filtered positions; without one they report
 * the unfiltered list.
 */
package com.fenlerel.msdict.viewer;

import android.os.Handler;

import java.util.Vector;

public class ArticleSearch {

	public interface SearchSource {
		com.fenlerel.msdict.dictionary.cache.ArticleFragment getDictionary();
		
		String getSearchText();
		
		int getWordCount();
		
		String getWord(int index);
		
		String getArticleText(int index); 
	}
	
	public interface SearchListener {
		void onSearchFinished();
		
		void onUpdate();
	}
	
	
	// dependencies
	SearchSource source;
	SearchListener listener;
	/**
	 * 1 uses containsText, 2 containsWordForms and 3 matchesWildcard; any other value makes
	 * SearchTask.run throw.
	 */
	int filterMode;
	
	
	// state data
	SearchTask searchTask;
	Vector<Integer> results = new Vector<Integer>();
	Handler handler = new Handler();
	/**
	 * Headword filter set by setQuery: when non-null, only words equal to it are tested against
	 * the article text.
	 */
	String query = null;

	
	public ArticleSearch(SearchSource source, SearchListener listener, int filterMode) {
		this.source = source;
		this.listener = listener;
		this.filterMode = filterMode;
	}
	

	class SearchTask implements Runnable {
		public SearchTask(String query) {
			this.query = query;
		}

        String query;
        int position = 0;
        
        boolean isAtEnd() {
        	return position >= source.getWordCount();
        }
        
        /**
         * Moves position to the word count, so isAtEnd and isSearching report the scan as over
         * while results are kept.
         */
        void syncPosition() {
        	position = source.getWordCount();
        }
        
        @Override
        public void run() {
			if (isAtEnd()) return;

			boolean matched = false;
			int end = position + 100;
			while (position < end) {
        		String source_article_text = 
        			com.fenlerel.msdict.viewer.text.ArticleTextUtils.
        				toPlainText(ArticleSearch.this.source.getArticleText(position));
        		
        		if (source_article_text == null) {
        			return;
        		}
        		
        		if (ArticleSearch.this.query != null
        				&& !ArticleSearch.this.query.equals(ArticleSearch.this.source.getWord(position))) {
        			matched = false;
        		} else {
					// Here query is the task's own trimmed search text, not the outer headword
					// filter.
					switch (filterMode) {
					case 1: {
						matched = com.fenlerel.msdict.dict.cache.TextMatcher.containsText(
								source_article_text, query);
						break;
					} 
					case 2: {
						matched = 
							com.fenlerel.msdict.dict.cache.TextMatcher.containsWordForms(source_article_text, query, 
								ArticleSearch.this.source.getDictionary(), 
								ArticleSearch.this.source.getSearchText());
						break;
					}
					case 3: {
						matched = com.fenlerel.msdict.dict.cache.TextMatcher.matchesWildcard(
								source_article_text, query);
						break;
					}
					default:
						throw new RuntimeException("Invalid fiter Mode");
					}
        		}
				// A match is stored and skipped, and the run returns without reposting;
				// resumeSearch continues from the next word.
				if (matched) {
					results.add(new Integer(position));
					++position;
					listener.onUpdate();
					return;
				} 

				++position;
				if (isAtEnd()) {
					listener.onSearchFinished();
					return;
				}
			}
        	
			// Reached only after a full batch with no match and words left, e.g. a run starting at
			// 200 ends at 300 and the next run starts there.
			handler.postDelayed(this, 10);
			
        }
	}
	
	
	public void cancelSearch() {
		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
			results.removeAllElements();
			searchTask = null;
			listener.onUpdate();
			listener.onSearchFinished();
		}
	}
	
	public int getResultPosition(int resultPosition) {
		// With a task, result index i maps to the word position of the i-th match; without one, i
		// is returned unchanged.
		return searchTask != null?  results.get(resultPosition) : resultPosition;
	}
	
	public void search(String query) {
		query = query.trim();
		
		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
			searchTask = null;
		}
		
		// An empty query with no headword filter, or a bare * in wildcard mode, starts no task, so
		// getResultCount returns -1.
		if (this.query == null && query.length() == 0 
				|| filterMode == 3 && query.equals("*")) {
			listener.onUpdate();
			listener.onSearchFinished();
			return;
		}
		
		results.removeAllElements();
		listener.onUpdate();
		
        searchTask = new SearchTask(query);
		// Each new search removes the pending task first, so a quicker following call replaces
		// this one before it scans anything.
		handler.postDelayed(searchTask, 500);
	}
	
	public String getQuery() {
		return query;
	}
	
	public int getResultCount() {
		if (searchTask != null) {
			return results.size();
		} 
		// -1 means no filter is active, unlike 0, which means a search exists but has found no
		// match yet.
		return -1;
	}
	
	public String getCurrentWord() {
		if (searchTask != null) {
			return searchTask.query;
		}
		return null;
	}
	
	public int getFilterMode() {
		return filterMode;
	}
	
	public boolean isSearching() {
		return searchTask != null && !searchTask.isAtEnd();
	}
	
	public boolean resumeSearch() {
		return resumeSearchAfter(0);
	}
	
	public boolean resumeSearchAfter(int delay) {
		if (searchTask == null || searchTask.isAtEnd()) {
			return false;
		}
		handler.removeCallbacks(searchTask);
		handler.postDelayed(searchTask, delay);
		return true;
	}
	
	public void setQuery(String query) {
		this.query = query;
		results.clear();
		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
		}
		searchTask = null;
	}
	
	public void setFilterMode(int filterMode) {
		if (this.filterMode == filterMode) {
			return;
		}
		
		this.filterMode = filterMode;
		results.clear();
		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
		}
		searchTask = null;
	}
	
	public void stopSearch() {
		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
			searchTask.syncPosition();
			listener.onSearchFinished();
		}
	}
	

}
