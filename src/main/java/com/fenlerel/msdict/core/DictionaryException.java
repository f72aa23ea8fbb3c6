package com.fenlerel.msdict.core;

/**
 * A dictionary that cannot be opened or read as expected.
 */
public class DictionaryException extends Exception
{
	public DictionaryException()
	{
	}

	public DictionaryException(String message)
	{
		super(message);
	}
}
