/*
 * Storage that DownloadingRecordSource fills and reads: records by index, the total record count,
 * how many records are held, and the server timestamp; reset drops the stored records and the
 * timestamp.
 */
package com.fenlerel.msdict.cache.store;

import java.io.IOException;

public interface RecordStore
{	
	public void reset();
	public int getRecordCount();
	public void setRecordCount(int count) throws IOException;
	
	public boolean hasRecord(int index);
	public void write(int index, byte[] data) throws IOException;
	public int read(int index, int offset, byte[] data) throws IOException;
	public int getRecordLength(int index) throws IOException;
	
	public int getStoredCount();
	
	public String getTimestamp();
	public void setTimestamp(String t) throws IOException;
}
