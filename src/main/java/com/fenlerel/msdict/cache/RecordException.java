/*
 * Read error with an optional message, declared by BlockReader's reading methods.
 */
package com.fenlerel.msdict.cache;

import com.fenlerel.msdict.core.ReadException;

public class RecordException extends ReadException {
  public RecordException()
  {
  }

  public RecordException(String str)
  {
    super(str);
  }
}
