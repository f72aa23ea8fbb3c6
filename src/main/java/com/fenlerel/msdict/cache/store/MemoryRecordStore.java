/*
 * Keeps only the last written record in one buffer, grown when a record exceeds 65535 bytes; each
 * write replaces the previous record. hasRecord and read accept only that index, while
 * getRecordLength returns its length for any index. getRecordCount and getStoredCount both return
 * 1, so DownloadingRecordSource never asks the server for a count and reports itself complete with
 * this store.
 */
package com.fenlerel.msdict.cache.store;

import java.io.EOFException;
import java.io.IOException;

public class MemoryRecordStore implements RecordStore
{
	String timestamp = null;
	byte[] buffer;
	int recordIndex;
	int length;
	
	public MemoryRecordStore()
	{
		buffer = new byte[65535];
		length = 0;
		recordIndex = -1;
	}
	
	public int getRecordLength(int index) throws IOException
	{
		synchronized( this )
		{
			return length;
		}		
	}

	public void setRecordCount(int count) throws IOException
	{
	}

	public int read(int index, int offset, byte[] data) throws IOException
	{
		synchronized( this )
		{
			if( recordIndex != index )
				throw new EOFException();
			if( offset >= length )
				throw new EOFException();
			// Copies the rest of the record from offset, cut to data.length: length 100, offset 40
			// and a 32-byte array give 32.
			int len = length - offset;
			if( len > data.length )
				len = data.length;
			System.arraycopy(buffer, offset, data, 0, len);
			return len;
		}
	}
	
	public void write(int index, byte[] data) throws IOException
	{
		synchronized( this )
		{
			if( data.length > buffer.length )
				buffer = new byte[data.length];
			System.arraycopy(data, 0, buffer, 0, data.length);
			recordIndex = index;
			length = data.length;
		}
	}

	public void setTimestamp(String t) throws IOException
	{
		timestamp = t;
	}

	public synchronized boolean hasRecord(int index)
	{
		return index == recordIndex;
	}

	public int getRecordCount()
	{
		return 1;
	}

	public String getTimestamp()
	{
		return timestamp;
	}

	public int getStoredCount()
	{
		return 1;
	}

	@Override
	public void reset()
	{
		length = 0;
		recordIndex = -1;
		timestamp = null;
	}
}
