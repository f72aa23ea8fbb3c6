package com.fenlerel.msdict.cache;

import com.fenlerel.msdict.core.DictionaryException;

import java.io.IOException;

/**
 * Readers of decoded record data.
 */
public interface RecordReader
{
	/**
	 * The decoded bytes of consecutive records (RecordInputStream).
	 */
	public interface Stream
	{
		/** Fills buf with up to len bytes; 0 at the end. */
		public int read(byte[] buf, int len) throws IOException, FormatException, RecordException, DictionaryException;

		/** The record the codec selected for this stream. */
		public int getRecordIndex() throws IOException, RecordException, FormatException, DictionaryException;

		/** The content type of the stream (2 = Speex, 3 = Opus for sounds). */
		public int getMimeType() throws IOException, RecordException, FormatException, DictionaryException;

		public void close() throws IOException;
	}
}
