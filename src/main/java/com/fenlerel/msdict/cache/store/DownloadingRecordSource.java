/*
 * Serves dictionary records that are downloaded one at a time over HTTP into a RecordStore, or
 * into a MemoryRecordStore when none is given. loaderThread and lock are static, so across all
 * instances at most one DownloadTask runs, and in this class every store access and every check of
 * the loading state take that same lock. A DownloadTask fetches the record count when the store is
 * empty, downloads the record, checks the server timestamp and writes the record. finish then
 * clears loaderThread and tells the listener, and only on success does the receiver run
 * afterwards. read and getRecordLength expect the record to be held already.
 */
package com.fenlerel.msdict.cache.store;

import app.log.DebugLog;
import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.cache.AsyncRecordSource;
import com.fenlerel.msdict.cache.RecordException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class serves records in a synchronized (blocking) fashion: fetch is non
 * blocking, but read operations know no other thread is altering the cache.
 * This is achieved by looking at the record store and serving/asking the
 * question based on that.
 * 
 * The cache is reset if the server timestamp differs from the stored one.
 * 
 * The callback may be null.
 * 
 */
public class DownloadingRecordSource implements AsyncRecordSource
{
	public static class DownloadException extends IOException
	{
		public DownloadException(String message)
		{
			super(message);
		}
	}

	/**
	 * Non-null while a download runs; set in fetch and cleared in finish, both under lock.
	 */
	static Thread loaderThread;
	
	static Object lock = new Object();
	
	private RecordStore store = null;
	private RecordHttpLoader loader = null;
	boolean closed = false;
	LoadListener listener;
	
	public DownloadingRecordSource(String url, RecordStore store, LoadListener listener) throws IOException
	{
		loader = new RecordHttpLoader(url);
		this.listener = listener;
		
		this.store = store;
		if(this.store == null)
			this.store = new MemoryRecordStore();
	}
	
	public static void cancelLoading()
	{
		Thread thread;
		synchronized( lock )
		{
			thread = loaderThread;
			if( thread != null )
			{
				thread.interrupt();
			}
		}
		// join runs outside lock because finish must take lock before the thread can end; holding
		// it here would keep the thread from finishing.
		if( thread != null )
		{
			try
			{
				thread.join();
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void fetch(int recordIndex_, Runnable receiver)
			throws DictionaryException, RecordException, IOException
	{		
		synchronized( lock )
		{
			// A fetch made while any download runs is dropped: no task starts and the receiver is
			// never called, so callers retry after isLoading turns false.
			if( loaderThread != null )
			{
				return;
			}
			
			DownloadTask task = new DownloadTask(recordIndex_);
			if(receiver != null)
			{
				task.setCallback( receiver );
			}
			loaderThread = new Thread( task );
			loaderThread.setPriority(Thread.MIN_PRIORITY);
			loaderThread.start();
		}
	}
	
	@Override
	public int read(int recordIndex, int offset, byte[] buffer)
			throws DictionaryException, IOException
	{
		synchronized( lock )
		{
			DebugLog.logDebug( "[WirelessDictionaryDB] ", "Reading record #" + recordIndex + "." );
			DebugLog.check( store.hasRecord(recordIndex) );
			int res = store.read(recordIndex, offset, buffer);
			DebugLog.logDebug( "[WirelessDictionaryDB] ", "Record #" + recordIndex + " is read with length " + res + "." );
			return res;
		}
	}
	
	@Override
	public boolean isComplete()
	{
		synchronized( lock )
		{
			return store.getStoredCount() == store.getRecordCount();
		}
	}
	
	@Override
	public void close() throws IOException
	{	
		synchronized( lock )
		{	
			closed = true;
		}
	}

	@Override
	public boolean isLoading()
	{
		synchronized( lock )
		{
			return loaderThread != null;
		}
	}

	@Override
	public void load(int recordIndex) throws DictionaryException,
			RecordException, IOException
	{
		fetch( recordIndex, null );
	}

	@Override
	public boolean hasRecord(int recordIndex)
	{
		synchronized( lock )
		{
			return store.hasRecord(recordIndex);
		}
	}

	@Override
	public int getRecordLength(int recordIndex) throws DictionaryException,
			IOException
	{
		synchronized( lock )
		{
			DebugLog.check( store.hasRecord(recordIndex) );
			return store.getRecordLength(recordIndex);
		}
	}
	
	void finish(Throwable exc)
	{
		synchronized( lock )
		{
			loaderThread = null;
			if (exc != null)
			{
				String error = "Download failed: " + exc;
			}
			// listener is called without a null check, so the constructor needs a non-null one.
			if( closed )
				exc = null;
			listener.onLoadFinished(this, exc);
		}
	}
	
	/**
	 * A task for downloading a single record; when the store holds no records yet,
	 * the total number of records is first requested from the server.
	 */
	class DownloadTask implements Runnable
	{
		private Runnable callback;
		int recordIndex;

		public DownloadTask(final int recordIndex_)
		{
			recordIndex = recordIndex_;
		}
		
		private void setCallback(Runnable callback_)
		{
			callback = callback_;
		}
		
		public void download() throws IOException, RecordException
		{
			int storedCount;
			synchronized( lock )
			{
				storedCount = store.getStoredCount();
			}
			if( storedCount == 0 )
			{
				int loadedRecordCount;
				try
				{
					loadedRecordCount = loader.fetchRecordCount();
				}
				catch( IOException e )
				{
					e.printStackTrace();
					throw new DownloadException("Cannot get record count from server.");
				}
				synchronized( lock )
				{
					store.setRecordCount( loadedRecordCount );
				}
			}
				
			ByteArrayOutputStream rdata = new ByteArrayOutputStream(65535);
			byte[] data;
			try 
			{
				loader.readRecord(recordIndex, rdata);
				data = rdata.toByteArray();
			}
			catch( IOException e ) 
			{	
				e.printStackTrace();
				throw new DownloadException("Cannot load record from server.");
			}
			finally 
			{
				rdata.close();
			}
			
			String serverTimestamp = loader.getTimestamp();
			synchronized( lock )		
			{
				String timestamp = store.getTimestamp();
				
				// The first record stored fixes the timestamp. A later record with a different
				// timestamp clears the whole store and fails the task with a RecordException
				// carrying the url, and that record is not written.
				if( timestamp == null )				
					store.setTimestamp(serverTimestamp);
				else if( serverTimestamp.compareTo(timestamp) != 0 )
				{
					store.reset();					
					throw new RecordException(loader.getUrl());
				}
				store.write(recordIndex, data);
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				download();
				// finish runs before the callback, so the callback sees isLoading as false and can
				// start another fetch; when an exception is thrown the callback is skipped.
				finish(null);
				if(callback != null)
					callback.run();
			}
			catch( Exception e )
			{
				finish(e);
			}
		}
	}
}
