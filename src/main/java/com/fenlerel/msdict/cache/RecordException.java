package com.fenlerel.msdict.cache;

import com.fenlerel.msdict.dictionary.DictionaryError;

/**
 * Declared by the BlockReader lookup methods; it optionally carries a message.
 */
public class RecordException extends DictionaryError {
  public RecordException()
  {
  }

  public RecordException(String str)
  {
    super(str);
  }
}
