package com.fenlerel.msdict.cache.store;

import com.fenlerel.msdict.cache.AsyncRecordSource;

/**
 * Called when a download ends: with its error, or with null on success and after close.
 */
public interface LoadListener
{
	public void onLoadFinished(AsyncRecordSource source, Throwable throwable);
}
