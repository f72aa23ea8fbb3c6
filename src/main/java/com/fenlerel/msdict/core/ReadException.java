package com.fenlerel.msdict.core;

/**
 * Checked base of the record read errors (cache.FormatException and cache.RecordException).
 */
public class ReadException extends Exception
{
	public ReadException()
	{
	}

	public ReadException(String message)
	{
		super(message);
	}
}
