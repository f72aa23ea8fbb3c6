package com.fenlerel.msdict.cache;

import com.fenlerel.msdict.core.DictionaryException;

import java.io.IOException;

/**
 * A record source whose records may arrive later (downloaded on demand).
 */
public interface AsyncRecordSource extends RecordSource
{
	/** True when the record can be read now. */
	public boolean hasRecord(int recordIndex);

	/** True while a download is running. */
	public boolean isLoading();

	/** Loads the record and returns when it is stored (or the load failed). */
	public void load(int recordIndex) throws DictionaryException, RecordException, IOException;

	/** Starts loading the record in the background; receiver runs once it is stored. */
	public void fetch(int recordIndex, Runnable receiver) throws DictionaryException, RecordException, IOException;

	/** True once every record is stored locally. */
	public boolean isComplete();

	public default boolean needsDownload()
	{
		return !isComplete();
	}
}
