package com.fenlerel.msdict.cache.store;

import com.fenlerel.msdict.cache.AsyncRecordSource;

/**
 * Also called on success and after close, with a null throwable.
 */
public interface LoadListener
{
	public void onLoadFinished(AsyncRecordSource source, Throwable throwable);
}
