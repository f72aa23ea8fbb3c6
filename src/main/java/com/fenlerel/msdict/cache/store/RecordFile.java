/*
 * Parses a record index from an MSDict file once at construction, then serves each read by opening
 * the file again. The index holds each record's start offset; a record's length is the gap to the
 * next record's offset, and the last record ends at the file size. All multi-byte values are read
 * big-endian.
 */
package com.fenlerel.msdict.cache.store;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Reads the records of an MSDict file through the record index stored in its header.
 */
public class RecordFile
{

	class IndexEntry
	{
		private long offset;

		IndexEntry(int length, long offset)
		{
			this.offset = offset;
		}

		long getOffset()
		{
			return offset;
		}
	};

	List<IndexEntry> index;

	File file;

	byte[] headerBuffer;

	public RecordFile(File file) throws IOException
	{
		headerBuffer = new byte[32];
		index = new ArrayList<IndexEntry>(100);
		this.file = file;
		InputStream input = openStream();
		try
		{
			readIndex(input);
		}
		finally
		{
			input.close();
		}
	}

	InputStream openStream() throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(file));
	}

	static long readUInt32(InputStream input) throws IOException
	{
		// Big-endian: bytes 00 00 01 02 give 258; a short stream raises EOFException.
		long value = 0;
		for (int k = 0; k < 4; ++k)
		{
			value = (value << 8);
			int read = input.read();
			if (read < 0)
				throw new EOFException();
			value = (value | read);
		}
		return value;
	}

	static int readUInt16(InputStream input) throws IOException
	{
		int value;
		int read;
		value = input.read();
		if (value < 0)
			throw new EOFException();
		read = input.read();
		if (read < 0)
			throw new EOFException();
		value = (value << 8) | read;
		return value;
	}

	protected void readIndex(InputStream in) throws IOException
	{
		// Skips a 32-byte block and then 40 bytes of header values before the first index block.
		in.read(headerBuffer);
		readUInt16(in);
		readUInt16(in);
		readUInt32(in);
		readUInt32(in);
		readUInt32(in);
		readUInt32(in);
		readUInt32(in);
		readUInt32(in);
		readUInt32(in);
		readUInt32(in);
		readUInt32(in);
		for (;;)
		{
			// bsize counts from the start of its block, so the next block is bsize past this mark.
			in.mark(Integer.MAX_VALUE);
			long bsize = readUInt32(in);

			// Each entry takes 8 bytes: a 4-byte offset, a 2-byte length and 2 skipped bytes.
			int count = readUInt16(in);
			for (int i = 0; i < count; ++i)
			{
				long offset = readUInt32(in);
				int length = readUInt16(in);
				in.skip(2);
				index.add(new IndexEntry(length, offset));
			}

			// A block size of 0 ends the index once that block's entries are read.
			if (bsize == 0)
				break; // reached end of index
			in.reset();
			in.skip(bsize);
		}
	}

	int read(int recordNumber, int offset, byte[] data) throws IOException
	{
		long recOffset = index.get(recordNumber).getOffset();
		long seekto = recOffset + offset;

		InputStream input = openStream();
		input.skip(seekto);

		int total = 0;
		int toRead = data.length;

		int recLen = getRecordLength(recordNumber);
		// Cuts the read at the record end: length 150, offset 100 and a 64-byte array read 64,
		// while a 100-byte array reads 50.
		if (offset + toRead > recLen)
			toRead = recLen - offset;

		while (toRead > total)
		{
			int read = input.read(data, total, toRead - total);
			if (read < 0)
				break;
			total += read;
		}
		input.close();
		return total;
	}

	int getRecordLength(int recordNumber) throws IOException
	{
		if (recordNumber >= index.size())
			throw new IllegalArgumentException();

		InputStream input = openStream();

		// available on a freshly opened stream is taken as the file size, which ends the last
		// record; offsets 100 and 250 give record 0 a length of 150.
		long total = input.available();
		IndexEntry entry = index.get(recordNumber);
		long start = entry.getOffset();
		recordNumber++;
		long end = recordNumber < index.size() ? index.get(recordNumber).getOffset() : total;

		input.close();

		return (int) (end - start);
	}

}
