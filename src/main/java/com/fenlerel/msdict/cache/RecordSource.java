package com.fenlerel.msdict.cache;

import com.fenlerel.msdict.core.DictionaryException;

import java.io.IOException;

/**
 * Synchronous access to dictionary records.
 *
 */
public interface RecordSource
{	
	/**
	 * Reads as much as possible, up to buffer.length from a given record.
	 * 
	 * @param recordIndex
	 * @param offset
	 * @param buffer
	 * @return The number of bytes read
	 * @throws DictionaryException
	 * @throws IOException
	 */
	public int read(int recordIndex, int offset, byte[] buffer) 
			throws DictionaryException, IOException;
	
	/**
	 * Closes the source.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException;
	
	/**
	 * Returns the record length of a particular record;
	 * @param recordIndex
	 * @return
	 */
	public int getRecordLength(int recordIndex)
			throws DictionaryException, IOException;
}
