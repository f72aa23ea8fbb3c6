package com.fenlerel.msdict.cache;

/**
 * Orders the keys of a dictionary: unsigned bytes, ASCII letters folded when ignoring case, a
 * shorter key before a longer one that starts with it.
 */
public class Collation
{
  protected int fold(int c, boolean ignoreCase)
  {
    c &= 0xff;
    if (ignoreCase && c >= 'A' && c <= 'Z')
      c += 'a' - 'A';
    return c;
  }

  /**
   * With prefix set, a that is a prefix of b compares equal, so a search finds every record
   * starting with it.
   */
  public int compare(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength, boolean ignoreCase, boolean prefix)
  {
    int n = Math.min(aLength, bLength);
    for (int i = 0; i < n; i++)
    {
      int d = fold(a[aOffset + i], ignoreCase) - fold(b[bOffset + i], ignoreCase);
      if (d != 0)
        return d;
    }
    if (prefix && aLength <= bLength)
      return 0;
    return aLength - bLength;
  }

  /** Compares a key with a record by prefix. */
  public int compareRecord(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength, boolean ignoreCase)
  {
    return compare(a, aOffset, aLength, b, bOffset, bLength, ignoreCase, true);
  }

  /** Compares a key with the last key of a section by prefix. */
  public int comparePrefix(byte[] key, byte[] payload, boolean ignoreCase)
  {
    return compare(key, 0, key.length, payload, 0, payload.length, ignoreCase, true);
  }

  public int compareWords(byte[] a, byte[] b, boolean ignoreCase, boolean prefix)
  {
    return compare(a, 0, a.length, b, 0, b.length, ignoreCase, prefix);
  }
}
