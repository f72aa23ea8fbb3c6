package com.fenlerel.msdict.cache;

import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.core.ReadException;

/**
 * Carries a checked dictionary or read error as unchecked; rethrow throws the stored error again.
 */
public class WrappedException extends RuntimeException
{
  protected Exception cause;
  public WrappedException(DictionaryException cause) { this.cause=cause; }
  public WrappedException(ReadException cause) { this.cause=cause; }

  public void rethrow() throws DictionaryException, ReadException {
    if (cause instanceof DictionaryException)
      throw (DictionaryException) cause;
    throw (ReadException) cause;
  }
}
