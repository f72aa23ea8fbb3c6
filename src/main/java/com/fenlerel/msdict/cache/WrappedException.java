package com.fenlerel.msdict.cache;

import com.fenlerel.msdict.dictionary.DictionaryError;

/**
 * Carries a DictionaryError as unchecked; rethrow throws the stored error again.
 */
class WrappedException extends RuntimeException
{
  protected DictionaryError cause;
  public WrappedException(DictionaryError cause) { this.cause=cause; }

  void rethrow() throws DictionaryError {
    throw cause;
  }
}
