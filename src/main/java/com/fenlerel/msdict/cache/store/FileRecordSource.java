package com.fenlerel.msdict.cache.store;

import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.cache.AsyncRecordSource;
import com.fenlerel.msdict.cache.RecordException;

import java.io.File;
import java.io.IOException;

/**
 * Serves records from a local MSDict file. hasRecord is always true and isLoading always false, so
 * load and fetch have nothing to wait for; fetch runs its receiver at once.
 */
public class FileRecordSource implements AsyncRecordSource
{
	RecordFile file;
	
	public FileRecordSource(File file) throws IOException
	{
		this.file = new RecordFile(file);
	}

	@Override
	public void fetch(int recordIndex, Runnable receiver)
			throws DictionaryException, RecordException, IOException
	{
		// Every record is already in the file.
		if( receiver != null )
			receiver.run();
	}

	@Override
	public int read(int recordIndex, int offset, byte[] buffer)
			throws DictionaryException, IOException
	{
		return file.read(recordIndex, offset, buffer);
	}

	@Override
	public boolean isComplete()
	{
		return true;
	}

	@Override
	public void close() throws IOException
	{
	}

	@Override
	public boolean isLoading()
	{
		return false;
	}

	@Override
	public void load(int recordIndex) throws DictionaryException, RecordException,
			IOException
	{
		fetch(recordIndex, null);
	}

	@Override
	public boolean hasRecord(int recordIndex)
	{
		return true;
	}

	@Override
	public int getRecordLength(int recordIndex) throws DictionaryException,
			IOException
	{
		return file.getRecordLength(recordIndex);
	}
}
