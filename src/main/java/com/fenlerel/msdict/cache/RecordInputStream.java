/*
 * Decodes a run of consecutive records from an AsyncRecordSource into the caller's buffer. Each
 * read pulls raw record bytes, at most 1024 per step, and feeds them to a Decoder, which calls
 * back write with decoded bytes; when a record is used up, reading moves to the next record at
 * offset 0. A record the source does not hold is requested with load; if it is still missing a
 * FormatException follows, otherwise bytes already decoded are returned first. seekTo sets the
 * position, and the decoder's selectRecord callback sets activeRecord.
 */
package com.fenlerel.msdict.cache;

import app.lib.codec.Decoder;
import app.lib.codec.DecoderListener;
import app.log.DebugLog;
import com.fenlerel.msdict.core.DictionaryException;

import java.io.IOException;

public class RecordInputStream implements RecordReader.Stream,
		DecoderListener
{
	private byte[] buffer;
	private int bufferPos, bufferLength;
	private int recordIndex, offset;
	private boolean eof;
	private AsyncRecordSource source;
	private Decoder decoder = new Decoder();
	
	void seekTo(int index, int offset)
	{
		recordIndex = index;
		this.offset = offset;
		eof = false;
		decoder.reset();
	}
	
	public RecordInputStream(AsyncRecordSource source, int index, int offset)
	{
		this.source = source;
		decoder.setListener(this);
		seekTo(index, offset);
	}
	
	@Override
	public void close() throws IOException
	{
		source = null;
		decoder.setListener(null);
		decoder = null;
	}

	@Override
	public void write(byte[] buf, int start, int count)
	{
		DebugLog.check( buffer != null );
		DebugLog.check( bufferPos + count <= bufferLength );
		// A write with no prior selectRecord counts as record 0.
		if( activeRecord < 0 ) activeRecord = 0;
		System.arraycopy(buf, start, buffer, bufferPos, count);
		bufferPos += count;
	}

	@Override
	public void writeValue(int value)
	{
		DebugLog.check(false);
	}
	
	@Override
	public int read(byte[] buf, int len) 
		throws IOException, FormatException, RecordException, DictionaryException
	{
		if( eof )
			return 0;
		buffer = buf;
		bufferLength = len;
		bufferPos = 0;
		int last_read = 0;
		byte[] input = new byte[1024];
		for( ;; )
		{
			if( !source.hasRecord( recordIndex ) )
			{
				if( !source.isLoading() )
					source.load( recordIndex );
				if( !source.hasRecord( recordIndex ) )
					throw new FormatException();
				if( bufferPos > 0 )
					return bufferPos;
			}				

			DebugLog.check( source.getRecordLength( recordIndex ) >= offset );
			if( source.getRecordLength( recordIndex ) == offset )
			{
				recordIndex++;
				offset = 0;
				continue;
			}
			last_read = source.read( recordIndex, offset, input );
			if( last_read < 0 )
				throw new DictionaryException(); //Error reading record inputstream.
			// Feeds no more bytes than the buffer has room for: with len 100 and bufferPos 80, a
			// 1024-byte source read is cut to 20, and offset moves by only 20, so the rest is read
			// again on the next call.
			if( bufferLength - bufferPos < last_read )
				last_read = bufferLength - bufferPos;
			// False from the decoder ends the stream: this read returns what is buffered, and
			// later reads return 0 until seekTo clears eof.
			if( !decoder.decode(input, last_read) )
				break;
			offset += last_read;
			if( bufferPos == bufferLength )
				return bufferPos;
		}
		
		eof = true;
		return bufferPos;		
	}
	
	@Override
	public void writeReference(int record, byte[] from, int fromOffset, int count)
	{
		DebugLog.check( false );
	}

	@Override
	public Decoder.Entry selectRecord(int record)
	{
		DebugLog.check( activeRecord < 0 || record == activeRecord );
		activeRecord = record;
		return null;
	}

	int activeRecord = -1;
	
	@Override
	public int getRecordIndex()
			throws IOException, RecordException, FormatException, DictionaryException
	{
		if (activeRecord < 0)
		{
			// trigger load
			int rIndex = recordIndex;
			int rOff = offset;
			// A one-byte decode makes the decoder report its record; seekTo then restores the
			// saved position and resets the decoder, so the next read starts from the same place.
			read(new byte[4], 1);
			seekTo(rIndex, rOff);
		}

		return activeRecord;
	}
	/**
	 * A stream's content type is the record its codec selects (2 = Speex, 3 = Opus for sounds).
	 */
	@Override
	public int getMimeType()
			throws IOException, RecordException, FormatException, DictionaryException
	{
		return getRecordIndex();
	}

	@Override
	public void releaseRecord(int record)
	{
		DebugLog.check( false );
	}
}
