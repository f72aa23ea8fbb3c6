/*
 * Reads sorted records out of blocks fetched from an AsyncRecordSource, guided by a section table
 * that gives each block's record count, position and comparison payload. locateBlock maps an
 * absolute record index to a block and a local index. locateRecord loads that block into one
 * shared buffer and decodes its descriptor table to find the record's bytes, and splitHeader
 * divides those bytes into key and label. seek binary-searches for a key and countMatches extends
 * a hit forward. setSource must be followed by open before any lookup, and offsets into buffer
 * stay valid only until another block is read.
 */
package com.fenlerel.msdict.cache;

import app.popup.Counter;
import app.log.DebugLog;
import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.dictionary.cache.ArticleFragment;
import java.io.IOException;

class BlockReader {

  private AsyncRecordSource source;
  private Collation collation;
  /**
   * Section table in record order; each section's size is its record count, offset is its block
   * position in the source, and payload is compared against keys in seek.
   */
  private ArticleFragment.Section entries[];
  /**
   * Holds the bytes of the block named by currentBlock and is shared by every read, so offsets
   * into it go stale once another block is loaded; allocated once at 65535 bytes.
   */
  private byte buffer[];
  /**
   * Count of valid bytes in buffer, as returned by source.read.
   */
  private int bufferLength;
  private int currentBlock;

  /**
   * Walks the sections, subtracting each size until the index falls inside one. For example, sizes
   * 10 and 8 with index 13 give the second section's offset and local index 3. An index at or past
   * the total falls through to -1.
   */
  protected static int locateBlock(ArticleFragment.Section entries[], int index, Counter ref_localIndex)
  {
    for (int i=0; i<entries.length; i++)
    {
      if (index >= entries[i].size)
      {
        index -= entries[i].size;
        continue;
      }
      if (ref_localIndex != null)
        ref_localIndex.value = index;
      return entries[i].offset;
    }
    DebugLog.check(false);;
    return -1;
  }

  /**
   * Total record count over all sections, used by countMatches as its end bound.
   */
  protected static int totalLength(ArticleFragment.Section entries[])
  {
    int total = 0;
    for (int i=0; i<entries.length; i++)
      total+=entries[i].size;
    return total;
  }

  // A record starting with a zero byte holds a length-prefixed key followed by the label;
  // any other record serves as both key and label.
  protected static void splitHeader(byte buffer[], int offset, int length, Counter ref_keyOffset, Counter ref_keyLength, Counter ref_labelOffset, Counter ref_labelLength)
  {
    int labelOffset=offset;
    int labelLength=length;
    int keyOffset=offset;
    int keyLength=length;
    // Example: the bytes 0,3,'a','b','c','x','y' with length 7 give a key at offset+2 of length 3
    // and a label at offset+5 of length 2, because the second byte is the key length.
    if (length>1 && buffer[offset]==0)
    {
      offset+=2;
      length-=2;
      keyOffset=offset;
      keyLength=buffer[offset-1]&0xff;
      offset+=keyLength;
      DebugLog.check(length>=keyLength);
      labelOffset=offset;
      labelLength=length-keyLength;
    }
    if (ref_keyOffset!=null)
    {
      ref_keyOffset.value = keyOffset;
    }
    if (ref_keyLength!=null)
    {
      ref_keyLength.value = keyLength;
    }
    if (ref_labelOffset!=null)
    {
      ref_labelOffset.value = labelOffset;
    }
    if (ref_labelLength!=null)
    {
      ref_labelLength.value = labelLength;
    }
  }

  /**
   * Block offset for an absolute index; the local index is computed and then discarded.
   */
  private int blockOf(int index)
  {
    Counter ref_localIndex=new Counter();
    int offset=locateBlock(entries, index, ref_localIndex);
    DebugLog.check(offset>=0);
    return offset;
  }

  void setSource(AsyncRecordSource source)
  {
    this.source=source;
    this.entries=null;
    // -1 marks that no block is loaded, so the next locateRecord reads from the new source.
    // This also clears entries, so open must be called afterwards.
    this.currentBlock=-1;
  }

  /**
   * Must follow setSource, which clears entries; seek, countMatches and locateEntry read both of
   * these fields.
   */
  void open(Collation collation, ArticleFragment.Section entries[])
  {
    this.collation=collation;
    this.entries=entries;
  }

  /**
   * If the source lacks the block, starts a load unless one is already running, then throws
   * FormatException if the block is still unavailable.
   */
  protected void ensureBlock(int offset) throws FormatException, RecordException, DictionaryException, IOException
  {
    if (!source.hasRecord(offset))
    {
      if (!source.isLoading())
        source.load(offset);
      if (!source.hasRecord(offset))
        throw new FormatException();
    }
  }

  /**
   * Sets ref_start to the first match found by seek and ref_count to the number of consecutive
   * records from there that compare equal to prefix, crossing block boundaries; ref_count is 0
   * when seek reports no match.
   */
  protected void countMatches(byte prefix[], boolean ignoreCase, Counter ref_start, Counter ref_count) throws FormatException, RecordException, DictionaryException, IOException
  {
    if (seek(prefix, ignoreCase, ref_start))
    {
      int total=totalLength(entries);
      int currentIndex=(int)ref_start.value;
      Counter ref_itemOffset=new Counter();
      Counter ref_itemLength=new Counter();
      for (; currentIndex<total; currentIndex++)
      {
        // ref_itemOffset first receives the local index and is then overwritten with the record's
        // byte offset.
        int currentBlock=locateBlock(entries, currentIndex, ref_itemOffset);
        DebugLog.check(currentBlock>=0);
        locateRecord(currentBlock, (int)ref_itemOffset.value, null, null, ref_itemOffset, ref_itemLength);
        splitHeader(buffer, (int)ref_itemOffset.value,(int)ref_itemLength.value, ref_itemOffset, ref_itemLength, null, null);
        int match=collation.compareRecord(prefix, 0, prefix.length, buffer, (int)ref_itemOffset.value, (int)ref_itemLength.value, ignoreCase);
        if (match!=0)
          break;
      }
      ref_count.value=currentIndex-ref_start.value;
    }
    else
    {
      ref_count.value=0;
    }
  }

  /**
   * First picks the first section whose payload does not compare below the key, adding the sizes
   * of skipped sections to ref_index; with no such section it returns false and leaves ref_index
   * at the total count. It then binary-searches only that block.
   */
  protected boolean seek(byte key[], boolean ignoreCase, Counter ref_index) throws FormatException, RecordException, DictionaryException, IOException
  {
    ref_index.value = 0;
    int i = 0;
    int entryOffset=-1;
    int entryLength=0;
    for (; i<entries.length; i++)
    {
      if (collation.comparePrefix(key,entries[i].payload, ignoreCase)<=0)
        break; // found it
      ref_index.value+=entries[i].size;
    }
    if (i<entries.length)
    {
      entryOffset=entries[i].offset;
      entryLength=entries[i].size;
      ensureBlock(entryOffset);
    }
    if (entryOffset==-1)
    {
      return false;
    }
    else
    {
      Counter ref_itemOffset = new Counter();
      Counter ref_itemLength = new Counter();

      // try to find an occurrence of the prefix
      DebugLog.check(entryLength>0);
      int index=0;
      int firstIndex=0;
      int lastIndex=entryLength-1;
      int compareResult;
      boolean found = true;

      // firstIndex rises past records below the key and lastIndex drops to records above it. For
      // example, with five records and a key above record 2 but below record 3, the probes are 2,
      // 3, 3 and the search stops unmatched at index 3.
      while (true)
      {
        index = (firstIndex + lastIndex) / 2;
        locateRecord(entryOffset, index, null, null, ref_itemOffset, ref_itemLength);
        Counter ref_keyOffset = new Counter();
        splitHeader(buffer, (int)ref_itemOffset.value,(int)ref_itemLength.value, ref_keyOffset, ref_itemLength, null, null);
        compareResult=collation.compareRecord(key, 0, key.length, buffer, (int)ref_keyOffset.value, (int)ref_itemLength.value, ignoreCase);
        if (compareResult==0)
          break;

        if (firstIndex == lastIndex)
        {
          DebugLog.check(index == firstIndex);
          found = false;
          index = lastIndex;
          break;
        }

        if (compareResult>0)
        {
          firstIndex = index + 1;
          DebugLog.check(lastIndex>=firstIndex);
        }
        else
        {
          lastIndex = index;
        }
      }

      // index is a position inside the block whether or not it matched, so adding it makes
      // ref_index absolute.
      ref_index.value+=index;
      if (compareResult==0)
      {
        // found a match, now find the first one
        while (index!=0)
        {
          --index;
          locateRecord(entryOffset, index, null, null, ref_itemOffset, ref_itemLength);
          Counter ref_keyOffset=new Counter();
          splitHeader(buffer, (int)ref_itemOffset.value,(int)ref_itemLength.value, ref_keyOffset, ref_itemLength, null, null);
          if (collation.compareRecord(key, 0, key.length, buffer, (int)ref_keyOffset.value, (int)ref_itemLength.value, ignoreCase)!=0)
            break;
          --ref_index.value;
        }
        return found;
      }
      else
      {
        // no exact match: recompute the position case-sensitively, still reporting a miss
        if (ignoreCase)
          seek(key, false, ref_index);
        return false;
      }
    }
  }

  /**
   * Reads the block only when offset differs from currentBlock, so repeated lookups in one block
   * reuse buffer. Each descriptor holds three big-endian 16-bit values: the first two are returned
   * as ref_offset1 and ref_offset2, and the third is the record start relative to the end of the
   * descriptor table.
   */
  protected void locateRecord(int offset, int localIndex, Counter ref_offset1, Counter ref_offset2, Counter ref_itemOffset, Counter ref_itemLength) throws FormatException, RecordException, DictionaryException, IOException
  {
    if (offset != currentBlock)
    {
      ensureBlock(offset);
      if (buffer == null)
        buffer=new byte[65535];
      bufferLength=source.read(offset, 0, buffer);
      currentBlock=offset;
    }
    if (bufferLength < 2)
      throw new DictionaryException(); // invalid block format

    int count = (((int)buffer[0]&0xff)<<8) | ((int)buffer[1]&0xff);
    if (count<=localIndex)
      throw new DictionaryException(); // invalid index within the block
    // each record has a 6-byte descriptor after the 2-byte count
    int descriptorOffset = 2+6*localIndex;
    DebugLog.check(descriptorOffset<bufferLength);
    offset = ((int)buffer[descriptorOffset++]&0xff)<<8;
    offset|= ((int)buffer[descriptorOffset++]&0xff);
    if (ref_offset1!=null)
      ref_offset1.value = offset;
    offset = ((int)buffer[descriptorOffset++]&0xff)<<8;
    offset|= ((int)buffer[descriptorOffset++]&0xff);
    if (ref_offset2!=null)
      ref_offset2.value = offset;

    offset = ((int)buffer[descriptorOffset++]&0xff)<<8;
    offset|= ((int)buffer[descriptorOffset++]&0xff);
    // Example: with count 3 the descriptor table ends at byte 20, so a stored start of 5 places
    // the record at byte 25.
    offset+= 2+6*count;
    DebugLog.check(offset<=bufferLength);
    if (ref_itemOffset!=null)
      ref_itemOffset.value = offset;
    // The last record runs to the end of the block's data.
    if (localIndex+1==count)
    {
      if (ref_itemLength!=null)
        ref_itemLength.value = bufferLength-offset;
    }
    else
    {
      // the record ends where the next descriptor's record starts
      descriptorOffset+=4;
      int nextOffset = ((int)buffer[descriptorOffset++]&0xff)<<8;
      nextOffset|= ((int)buffer[descriptorOffset++]&0xff);
      nextOffset+= 2+6*count;
      if (ref_itemLength!=null)
        ref_itemLength.value = nextOffset-offset;
    }
  }

  /**
   * Maps an absolute index to its block and local index, then decodes that record; afterwards
   * buffer holds the record's block.
   */
  protected void locateEntry(int absoluteIndex, Counter ref_offset1, Counter ref_offset2, Counter ref_itemOffset, Counter ref_itemLength) throws FormatException, RecordException, DictionaryException, IOException
  {
    Counter ref_localIndex=new Counter();
    int blockOffset=locateBlock(entries, absoluteIndex, ref_localIndex);
    DebugLog.check(blockOffset>=0);
    locateRecord(blockOffset, (int)ref_localIndex.value, ref_offset1, ref_offset2, ref_itemOffset, ref_itemLength);
  }

  /**
   * Returns the key part of the record at an absolute index, decoded with the named charset; it
   * reads buffer directly, relying on the block that locateEntry just loaded.
   */
  public String readString(int index, String encoding) throws FormatException, RecordException, DictionaryException, IOException
  {
    Counter ref_offset = new Counter();
    Counter ref_length = new Counter();
    locateEntry(index, null, null, ref_offset, ref_length);
    splitHeader(buffer, (int)ref_offset.value,(int)ref_length.value, ref_offset, ref_length, null, null);
    return new String(buffer, (int)ref_offset.value, (int)ref_length.value, encoding);
  }

  /**
   * Same steps as readString, but returns the label part.
   */
  public String readLabel(int index, String encoding) throws FormatException, RecordException, DictionaryException, IOException
  {
    Counter ref_offset = new Counter();
    Counter ref_length = new Counter();
    locateEntry(index, null, null, ref_offset, ref_length);
    splitHeader(buffer, (int)ref_offset.value,(int)ref_length.value, null, null, ref_offset, ref_length);
    return new String(buffer, (int)ref_offset.value, (int)ref_length.value, encoding);
  }

  /**
   * Asks the source to fetch the block for this index with callback; if a load is already running,
   * nothing is requested and callback is never handed on.
   */
  public void loadBlockAsync(int index, Runnable callback) throws DictionaryException, RecordException, IOException
  {
    int offset = blockOf(index);
    if (!source.isLoading())
      source.fetch(offset, callback);
  }

  /**
   * Reports whether the source already holds the block for an absolute index, without loading it.
   */
  public boolean isBlockLoaded(int index)
  {
    int offset=blockOf(index);
    return source.hasRecord(offset);
  }
}
