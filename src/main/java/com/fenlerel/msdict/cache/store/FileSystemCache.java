/*
 * Keeps a downloaded dictionary on disk: one directory per dictionary under the cache root, one
 * file named REC_ plus the index for each record, and a HEADER file with record count, timestamp
 * and flags. The header is loaded at construction and rewritten whenever the count or timestamp
 * changes. currentRecord and currentLength remember one record's length to spare file lookups, and
 * write and getRecordLength refresh them. Most methods lock on this instance.
 */
package com.fenlerel.msdict.cache.store;

import app.log.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileSystemCache implements RecordStore
{
	/**
	 * -1 until a count is set or read from HEADER.
	 */
	int recordCount = -1;
	String timestamp = null;
	int flags;

	int currentRecord = -1;
	int currentLength;

	File directory;

	public FileSystemCache(String dictionaryUrl, String cacheRootDirectory)
			throws IOException
	{
		directory =
				new File(cacheRootDirectory + directoryName(dictionaryUrl));

		loadHeader();
	}

	// converts path to the dirname
	public static String directoryName(String dictionaryUrl)
	{
		StringBuilder builder = new StringBuilder();

		int i = dictionaryUrl.indexOf(":");
		if (i >= 0)
		{
			while (dictionaryUrl.charAt(++i) == '/')
				;
			dictionaryUrl = dictionaryUrl.substring(i);
		}
		builder.append("/");
		builder.append(dictionaryUrl.replace('/', '.').replace('?', '.'));
		builder.append("/");

		return builder.toString();
	}
	
	/**
	 * Deletes children before their parent, because a directory can only be deleted when empty; a
	 * failed delete leaves the entry in place without an error.
	 */
	protected static void clearDirectory(File location)
	{
		DownloadingRecordSource.cancelLoading();
		
		if(location.isDirectory())
		{
			File[] children = location.listFiles();
			if(children != null)
			{
				for(File file: children)
				{
					clearDirectory( file );
				}
			}
		}
		// HEADER files survive a reset in place, but not in a renamed ".old" tree.
		if(!location.getName().contains("HEADER") || location.getParent().contains(".old"))
		{
			if( !location.delete() )
			{
				String.format("Can't delete '%s'", location.getPath());
			}
		}
	}

	/**
	 * Deletes any earlier .old tree, renames the cache to .old and clears that copy; if the rename
	 * fails, the cache is cleared in place.
	 */
	public static void deleteCache(String spath)
	{
		File location = new File(spath);
		if(location.exists())
		{
			File old = new File(location.getPath() + ".old");
			deleteTree( old );
			if( location.renameTo(old) )
				location = old;
			clearDirectory( location );
		}
	}
	
	/**
	 * Unlike clearDirectory, deletes every entry including HEADER files.
	 */
	protected static void deleteTree(File location)
	{
		DownloadingRecordSource.cancelLoading();
		
		if(location.isDirectory())
		{
			File[] children = location.listFiles();
			if(children != null)
			{
				for(File child: children)
				{
					deleteTree( child );
				}
			}
		}
		if( !location.delete() )
		{
			String.format("Can't delete '%s'", location.getPath());
		}
	}

	/**
	 * A missing record file gives length 0 and is not remembered, so hasRecord stays false.
	 */
	public int getRecordLength(int index) throws IOException
	{
		synchronized (this)
		{
			if (index == currentRecord)
			{
				return currentLength;
			}
			currentRecord = -1;
			File file = new File(directory, recordFileName(index));
			long len = file.length();
			// exists separates a missing file from an empty one, which File.length both report as
			// 0.
			if (len == 0 && !file.exists())
				return 0;
			currentLength = (int) len;
			currentRecord = index;
			return currentLength;
		}
	}

	public void setRecordCount(int count) throws IOException
	{
		synchronized (this)
		{
			recordCount = count;
			flushHeader();
		}
	}

	public int read(int index, int offset, byte[] data) throws IOException
	{
		synchronized (this)
		{
			File file = new File(directory, recordFileName(index));
			FileInputStream input = new FileInputStream(file);
			long skipped = offset;
			try
			{
				// skip and a single read may move fewer bytes than asked; the return is the count
				// read, or -1 at end of file.
				input.skip(skipped);
				return input.read(data);
			}
			finally
			{
				input.close();
			}
		}
	}

	public void write(int index, byte[] data) throws IOException
	{
		synchronized (this)
		{
			directory.mkdirs();
			File file = new File(directory, recordFileName(index));
			file.createNewFile();
			FileOutputStream output = new FileOutputStream(file);
			try
			{
				output.write(data);
				// The record just written becomes the cached length, so a following
				// getRecordLength or hasRecord for it needs no file lookup.
				currentRecord = index;
				currentLength = data.length;
			}
			finally
			{
				output.close();
			}
		}
	}

	public void setTimestamp(String timestamp_) throws IOException
	{
		synchronized( this )
		{
			timestamp = timestamp_;
			flushHeader();
		}
	}

	public boolean hasRecord(int index)
	{
		synchronized (this)
		{
			if (index == currentRecord)
				return true;

			File file = new File(directory, recordFileName(index));
			return file.exists();
		}
	}

	public int getRecordCount()
	{
		synchronized (this)
		{
			return recordCount;
		}
	}

	public synchronized String getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Counts REC_ files in the directory, which is the number of records held; 0 when the
	 * directory does not exist yet.
	 */
	public int getStoredCount()
	{
		synchronized (this)
		{
			if (!directory.exists())
				return 0;
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.startsWith("REC_");
				}
			};
			String[] recordNames = directory.list(filter);
			return recordNames == null ? 0 : recordNames.length;
		}
	}

	/**
	 * Layout: int 1, int record count, boolean for a timestamp, optional UTF timestamp, int flags.
	 * loadHeader reads the same order, so both must change together.
	 */
	void flushHeader() throws IOException
	{
		DebugLog.logDebug( "[FileSystemCache] ", "flushHeader()" );
		directory.mkdirs();
		File headerFile = new File(directory, "HEADER");
		if (!headerFile.exists())
        	headerFile.createNewFile();
		FileOutputStream output = new FileOutputStream(headerFile);
		try
		{
			DataOutputStream dos = new DataOutputStream(output);
			try
			{
				// Leading version value, which loadHeader reads and skips.
				dos.writeInt(1);
				dos.writeInt(recordCount);
				if (timestamp == null)
				{
					dos.writeBoolean(false);
				}
				else
				{
					dos.writeBoolean(true);
					dos.writeUTF(timestamp);
				}
				dos.writeInt(flags);
			}
			finally
			{
				dos.close();
			}
		}
		finally
		{
			output.close();
		}
	}

	void loadHeader()
	{
		synchronized( this )
		{			
			DebugLog.logDebug( "[FileSystemCache] ", "loadHeader()" );
			try
			{
				FileInputStream file = new FileInputStream(new File(directory, "HEADER"));
				try
				{
					DataInputStream input = new DataInputStream(file);
					try
					{
						/* 1 */ input.readInt();
						/* 2 */ recordCount = input.readInt();
						/* 4 */ timestamp = null;
						if (input.readBoolean())
							timestamp = input.readUTF();
						/* 6 */ flags = input.readInt();
					}
					finally
					{
						input.close();
					}
				}
				finally
				{
					file.close();
				}
			}
			catch(IOException e)
			{
				// a missing or unreadable header keeps the current values
			}
		}
	}

	String recordFileName(int index)
	{
		return "REC_" + Integer.toString(index);
	}

	@Override
	public void reset()
	{
		// Runs before taking the lock; flags are kept, while count, timestamp and the cached
		// record are cleared.
		clearDirectory(directory);
		synchronized (this)
		{
			currentRecord = -1;
			recordCount = -1;
			timestamp = null;
		}
	}
}
