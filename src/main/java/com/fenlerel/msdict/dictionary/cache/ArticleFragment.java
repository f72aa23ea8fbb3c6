/*
 * Decodes a tagged binary record into dictionary properties, two raw byte blocks and four lists of
 * offset/size/payload sections, all parsed eagerly in the constructor. The inner Parser receives
 * callbacks from a TagParser that walks the data with tagTable. It tracks nesting depth and a
 * small state number to decide which field or list each tag belongs to. Scalar and string values
 * are taken only from direct children of the root tag 0x00. A list container first gives a count
 * (tag 0x08) that allocates its Section array, then each nested 0x09 item fills the next slot.
 * Getters return the stored fields and arrays directly, and the range and position readers unpack
 * values into Counter objects.
 */
package com.fenlerel.msdict.dictionary.cache;

import app.popup.Counter;
import app.log.DebugLog;
import base.app.tags.ParserListener;
import base.app.tags.TagParser;
import base.app.tags.TagParser.TagInfo;
import com.fenlerel.msdict.cache.WrappedException;
import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.core.ReadException;
import java.io.UnsupportedEncodingException;

/**
 * Each instance holds the result of one parse; nothing outside the constructor's Parser writes
 * these fields.
 */
public class ArticleFragment {

    // binary data read from tag 0x1e
    private byte[] blob;

    /**
     * Items of list container 0x1b; null unless that list's count tag 0x08 was read.
     */
    private Section[] entries;

    private String dictId;
    /**
     * Items of list container 0x07; null unless that list's count tag 0x08 was read.
     */
    private Section[] groups;
    /**
     * Items of list container 0x16.
     */
    private Section[] indexes;
    /**
     * Items of list container 0x15.
     */
    private Section[] chunks;

    /**
     * Concatenated content of container 0x02 (dataA) and 0x03 (dataB); stays null when the
     * container is absent or carries no data.
     */
    private byte[] dataA;
    private byte[] dataB;

    private String title;

    /**
     * Read through readUnsigned, so at most two bytes and 0..0xffff.
     */
    private int wordCount;
    /**
     * Defaults to 0xffff when tag 0x17 is absent.
     */
    private int maxValue;

    private int pageSize;

    /**
     * 0xffff means "not present" to readRange; because readUnsigned yields at most 0xffff, an
     * explicitly stored 0xffff also reads as absent.
     */
    private int rangeStart;
    private int rangeEnd;

    /**
     * Same 0xffff sentinel rule as rangeStart, tested by readBitRange.
     */
    private int bitStart;
    private int bitEnd;

    private boolean enabled;

    /**
     * Two numbers packed in decimal as high * 100 + low; readPosition splits them.
     */
    private int packedPosition;

    private String language;

    private String version;

    /**
     * Stored as signed bytes from tags 0x04, 0x05 and 0x06; the getters widen them to 0..255.
     */
    private byte typeA;
    private byte typeB;
    private byte typeC;


    private byte markerA;
    private byte markerB;

    /**
     * Resets fields to known defaults before parsing, so any tag missing from the data leaves null
     * strings and arrays, zero counts and 0xffff sentinels. Throws DictionaryException when the
     * tag stream fails to parse or has no 0x00 root.
     */
    public ArticleFragment(byte[] data) throws DictionaryException {
        title = null;
        language = null;
        dictId = null;
        version = null;
        typeA = 0;
        typeB = 0;
        typeC = 0;
        groups = null;
        indexes = null;
        chunks = null;
        wordCount = 0;
        maxValue = 0xffff;
        pageSize = 0;
        dataA = null;
        dataB = null;
        rangeStart = 0xffff;
        rangeEnd = 0xffff;
        blob = null;
        bitStart = 0xffff;
        bitEnd = 0xffff;
        enabled = false;
        packedPosition = 0;

        // now parse the data itself
        new Parser().parse(data);
    }

    /**
     * Reads length bytes at offset as a big-endian unsigned number, masking each byte with 0xff so
     * negative Java bytes count as 128..255. For example, bytes 0x01 0x2C give (1 << 8) + 44 =
     * 300, and length 0 gives 0. DebugLog.check flags lengths above two; within that limit results
     * fall in 0..0xffff.
     */
    protected static int readUnsigned(byte[] data, int offset, int length) {
        int result = 0;

        DebugLog.check(length <= 2);
        for(int i = offset; i < offset + length; ++i) {
            int a = data[i];
            result <<= 8;
            result += a & 0x0ff;
        }

        return result;
    }

    public short getTypeC() {
        // Masking undoes sign extension: a stored byte of -16 (0xF0) returns 240.
        return (short) (typeC & 255);
    }

    public byte[] getBlob() {
        return blob;
    }

    public String getDictId() {
        return dictId;
    }

    public byte[] getDataB() {
        return dataB;
    }

    public Section[] getEntries() {
        return entries;
    }

    public Section[] getChunks() {
        return chunks;
    }

    public boolean isEnabled() { return enabled; }

    public String getLanguage() {
        return language;
    }

    /**
     * Copies the bit range into the counters and returns true. When tag 0x1c was never read, it
     * returns false and leaves the counters untouched. Only bitStart is tested, so end can still
     * be 0xffff if tag 0x1d was absent.
     */
    public boolean readBitRange(Counter start, Counter end) {
        if(0xffff <= bitStart) {
            return false;
        }

        start.value = bitStart;
        end.value = bitEnd;

        return true;
    }

    public Section[] getGroups() {
        return groups;
    }

    public short getTypeA() {
        return (short) (typeA & 255);
    }

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public short getTypeB() {
        return (short) (typeB & 255);
    }

    /**
     * Same contract as readBitRange, for the range from tags 0x10 and 0x11; only rangeStart
     * decides the result.
     */
    public boolean readRange(Counter start, Counter end) {
        if(0xffff <= rangeStart) {
            return false;
        }

        start.value = rangeStart;
        end.value = rangeEnd;

        return true;
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public byte[] getDataA() {
        return dataA;
    }

    public Section[] getIndexes() {
        return indexes;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Splits packedPosition in decimal: 1234 returns 12 and stores 34 in pos. pos may be null when
     * only the quotient is wanted.
     */
    public int readPosition(Counter pos) {
        if(null != pos) {
            pos.value = packedPosition % 100;
        }
        return packedPosition / 100;
    }

    /**
     * One list item: offset from tag 0x0a, size from 0x0b, payload copied from 0x0c. Each field
     * stays 0 or null when the item omits its tag.
     */
    public static class Section {
        public int offset;
        public int size;
        public byte[] payload;
    }

    /**
     * Indexed by tag code, so entry n must describe tag n; getTagInfo returns null for codes past
     * 0x1E. The CONTAINER entries include every tag the Parser opens as a level: root 0x00, blocks
     * 0x02/0x03, lists 0x07/0x15/0x16/0x1b and item 0x09.
     */
    protected final static TagInfo[] tagTable =  {
        new TagInfo( 0, TagParser.CONTAINER), //0x00
        new TagInfo( 1, TagParser.VALUE), //0x01
        new TagInfo( 2, TagParser.CONTAINER), //0x02
        new TagInfo( 3, TagParser.CONTAINER), //0x03
        new TagInfo( 4, TagParser.VALUE), //0x04
        new TagInfo( 5, TagParser.VALUE), //0x05
        new TagInfo( 6, TagParser.VALUE), //0x06
        new TagInfo( 7, TagParser.CONTAINER), //0x07
        new TagInfo( 8, TagParser.VALUE), //0x08
        new TagInfo( 9, TagParser.CONTAINER), //0x09
        new TagInfo(10, TagParser.VALUE), //0x0A
        new TagInfo(11, TagParser.VALUE), //0x0B
        new TagInfo(12, TagParser.VALUE), //0x0C
        new TagInfo(13, TagParser.VALUE), //0x0D
        new TagInfo(14, TagParser.VALUE), //0x0E
        new TagInfo(15, TagParser.VALUE), //0x0F

        new TagInfo(16, TagParser.VALUE), //0x10
        new TagInfo(17, TagParser.VALUE), //0x11
        new TagInfo(18, TagParser.VALUE), //0x12
        new TagInfo(19, TagParser.VALUE), //0x13
        new TagInfo(20, TagParser.VALUE), //0x14
        new TagInfo(21, TagParser.CONTAINER), //0x15
        new TagInfo(22, TagParser.CONTAINER), //0x16
        new TagInfo(23, TagParser.VALUE), //0x17
        new TagInfo(24, TagParser.VALUE), //0x18
        new TagInfo(25, TagParser.VALUE), //0x19
        new TagInfo(26, TagParser.VALUE), //0x1A
        new TagInfo(27, TagParser.CONTAINER), //0x1B
        new TagInfo(28, TagParser.VALUE), //0x1C
        new TagInfo(29, TagParser.VALUE), //0x1D
        new TagInfo(30, TagParser.VALUE), //0x1E
    };

    /**
     * Drives parsing as a state machine over depth and state. Values mean 0 before the root, 1
     * inside the root, and 2 or 3 inside block 0x02 or 0x03. Even 4, 6, 8 and 10 mean inside the
     * group, chunk, index and entry lists, and the next odd number means inside one item of that
     * list.
     */
    protected class Parser implements ParserListener {
        protected byte state;

        // parameters needed to store the values
        private byte[] buffer;
        /**
         * Slot of the current list that the next 0x09 item fills; reset to 0 when a list opens and
         * advanced when an item closes.
         */
        private int index;
        /**
         * 1 for the root, 2 for its child containers, 3 for list items; onStart raises it before
         * use and onEnd lowers it before use.
         */
        private int depth;

        /**
         * A true result from TagParser.parse raises DictionaryException. So does ending with state
         * other than 1, for instance still 0 when no root tag was seen, as with empty input.
         */
        void parse(byte[] data) throws DictionaryException {
            state = 0;
            depth = 0;
            buffer = null;

            TagParser tagParser = new TagParser();
            tagParser.setListener(this);
            try {
                if(tagParser.parse(data)) {
                    throw new DictionaryException();
                }
                if(state != 1) {
                    throw new DictionaryException();
                }
            } catch(WrappedException wrapped) {
                // unwrap the exception thrown from the listener callbacks
                try {
                    // The callback methods declare no checked exceptions, so onStart wraps its
                    // DictionaryException in WrappedException; rethrow restores the original type
                    // so it can be sorted here.
                    wrapped.rethrow();
                } catch(DictionaryException e) {
                    throw e;
                } catch(ReadException e) {
                    // A ReadException is flagged through DebugLog and then ends parsing without an
                    // error, keeping whatever fields were already set.
                    DebugLog.check(false);
                    buffer = null;
                    return;
                }
            }
            // Drops any partly collected block so the parser keeps no reference to it.
            buffer = null;
        }

        @Override
        public TagInfo getTagInfo(int tagCode) {
            if(tagCode < tagTable.length) {
                return tagTable[tagCode];
            } else {
                return null;
            }
        }

        @Override
        public void onEnd(int tagCode) {
            // level is the parent's depth after closing: a root child closing gives 1, an item
            // closing gives 2. Closing the root gives 0 and changes nothing, so state stays 1 as
            // parse requires.
            int level = --depth;
            switch(level) {
            case 1: {
                // Hands the collected block to its field and clears buffer so the next block
                // starts empty. Closing any root child returns state to 1, which makes later
                // root-level values readable again.
                if(state == 2) {
                    DebugLog.check(null == dataA);

                    dataA = buffer;
                    buffer = null;
                } else if(state == 3) {
                    DebugLog.check(null == dataB);

                    dataB = buffer;
                    buffer = null;
                }

                state = 1;
            } break;

            case 2: {
                // Closing an item steps back from the odd item state to its list state and
                // advances index. For example, after two items of the group list, index is 2 and
                // the next item fills groups[2].
                switch(state) {
                    case 5:
                        state = 4;
                        ++index;
                        break;

                    case 7:
                        state = 6;
                        ++index;
                        break;

                    case 9:
                        state = 8;
                        ++index;
                        break;

                    case 11:
                        state = 10;
                        ++index;
                        break;
                }
            } break;
            }
        }

        @Override
        public void onData(byte[] data, int offset, int length) {
            // Only block contents are kept; data arriving in any other state is ignored. Each call
            // copies the old buffer into one grown by length and appends, so pieces concatenate in
            // order: 3 bytes then 5 bytes give an 8-byte buffer.
            if(2 == state || 3 == state) {
                int bufferLength = null == buffer ? 0 : buffer.length;

                byte[] appendedBuffer = new byte[bufferLength + length];

                // copy data from old buffer to new one
                if(bufferLength != 0) {
                    System.arraycopy(buffer, 0, appendedBuffer, 0, bufferLength);
                }

                // append data
                System.arraycopy(data, offset, appendedBuffer, bufferLength, length);

                // replace buffer
                buffer = appendedBuffer;
            }
        }

        @Override
        public void onValue(int tagCode, byte[] data, int offset, int length) {
            // Root properties are accepted only at depth 1 with state 1, meaning direct children
            // of the root; the same codes at other depths are ignored.
            if(1 == depth && 1 == state) {
                switch(tagCode) {
                // read dictionary title
                case 0x01:
                    // DebugLog flags a repeated title tag, but the assignment still overwrites the
                    // earlier value.
                    DebugLog.check(null == title);
                    try {
                        // UTF-8 and ASCII are charsets every Java platform must support, so the
                        // IllegalArgumentException branches here and below are not expected to
                        // run.
                        title = new String(data, offset, length, "utf-8");
                    } catch(UnsupportedEncodingException e) {
                        throw new IllegalArgumentException(e.toString());
                    }
                break;

                // read single-byte type values
                case 0x04:
                    // One byte is expected; a longer value would keep only its first byte.
                    DebugLog.check(1 == length);
                    typeA = data[offset];
                    break;

                case 0x05:
                    DebugLog.check(1 == length);
                    typeB = data[offset];
                    break;

                case 0x06:
                    DebugLog.check(1 == length);
                    typeC = data[offset];
                    break;

                // read word count
                case 0x0d:
                    wordCount = readUnsigned(data, offset, length);
                break;

                // get page size information
                case 0x0e:
                    pageSize = readUnsigned(data, offset, length);
                break;

                // get dictionary identifier
                case 0x0f:
                    DebugLog.check(null == dictId);
                    try {
                        dictId = new String(data, offset, length, "ASCII");
                    } catch(UnsupportedEncodingException e) {
                        throw new IllegalArgumentException(e.toString());
                    }
                break;

                // read start of range
                case 0x10:
                    rangeStart = readUnsigned(data, offset, length);
                break;

                // read end of range
                case 0x11:
                    rangeEnd = readUnsigned(data, offset, length);
                break;

                // get version
                case 0x12:
                    DebugLog.check(null == version);
                    try {
                        version = new String(data, offset, length, "ASCII");
                    } catch(UnsupportedEncodingException e) {
                        throw new IllegalArgumentException(e.toString());
                    }
                break;

                // get dictionary language
                case 0x13:
                    DebugLog.check(null == language);
                    try {
                        language = new String(data, offset, length, "ASCII");
                    } catch(UnsupportedEncodingException e) {
                        throw new IllegalArgumentException(e.toString());
                    }
                break;

                // read enabled flag
                case 0x14:
                    // Any nonzero value sets the flag: 0x01 or 0x0100 both give true.
                    enabled = 0 != readUnsigned(data, offset, length);
                break;

                // read max value
                case 0x17:
                    maxValue = readUnsigned(data, offset, length);
                break;

                // read packed position (split into value / 100 and value % 100)
                case 0x18:
                    // For example, bytes 0x04 0xD2 store 1234, which readPosition reports as 12
                    // and 34.
                    packedPosition = readUnsigned(data, offset, length);
                break;

                case 0x19:
                    DebugLog.check(1 == length);
                    markerA = data[offset];
                break;

                case 0x1a:
                    DebugLog.check(1 == length);
                    markerB = data[offset];
                break;

                // read start of bit range
                case 0x1c:
                    bitStart = readUnsigned(data, offset, length);
                break;

                // read end of bit range
                case 0x1d:
                    bitEnd = readUnsigned(data, offset, length);
                break;

                // get binary large object
                case 0x1e:
                    DebugLog.check(null == blob);
                    // Copied into a new array so the blob does not depend on the callback's data
                    // array.
                    blob = new byte[length];
                    System.arraycopy(data, offset, blob, 0, length);
                break;
                }
            } else if(2 == depth && 4 == state) {
                // read group count
                if(8 == tagCode) {
                    DebugLog.check(null == groups);
                    // A count of 3 creates three empty Sections in slots 0..2; this loop fills
                    // from the end but gives the same result as the forward loops below.
                    int count = readUnsigned(data, offset, length);
                    groups = new Section[count];
                    for(int i = count; 0 != i;) {
                        groups[--i] = new Section();
                    }
                }
            } else if(2 == depth && 6 == state) {
                // read chunk count
                if(8 == tagCode) {
                    DebugLog.check(null == chunks);
                    int count = readUnsigned(data, offset, length);
                    chunks = new Section[count];
                    for(int i = 0; i < chunks.length; ++i) {
                        chunks[i] = new Section();
                    }
                }
            } else if(2 == depth && 10 == state) {
                // read entry count
                if(8 == tagCode) {
                    DebugLog.check(null == entries);
                    int count = readUnsigned(data, offset, length);
                    entries = new Section[count];
                    for(int i = 0; i < entries.length; ++i) {
                        entries[i] = new Section();
                    }
                }
            } else if(2 == depth && 8 == state) {
                // read index count
                if(8 == tagCode) {
                    DebugLog.check(null == indexes);
                    int count = readUnsigned(data, offset, length);
                    indexes = new Section[count];
                    for(int i = 0; i < indexes.length; ++i) {
                        indexes[i] = new Section();
                    }
                }
            } else if(3 == depth && 5 == state) {
                // onStart already required groups to exist and index to be within its length
                // before entering state 5, so these indexed writes stay in bounds; the same holds
                // for the chunk, entry and index branches below.
                switch(tagCode) {
                // read section offset and size
                case 0x0a: {
                        int offsetValue = readUnsigned(data, offset, length);
                        groups[index].offset = offsetValue;
                    } break;

                case 0x0b: {
                        int sizeValue = readUnsigned(data, offset, length);
                        groups[index].size = sizeValue;
                    } break;

                // read section payload
                case 0x0c:
                    // A repeated payload tag is flagged here only for groups; the other lists
                    // overwrite silently.
                    DebugLog.check(null == groups[index].payload);
                    groups[index].payload = new byte[length];
                    System.arraycopy(data, offset, groups[index].payload, 0, length);
                break;
                }
            } else if(3 == depth && 7 == state) {
                switch(tagCode) {
                // read section offset and size
                case 0x0a: {
                        int offsetValue = readUnsigned(data, offset, length);
                        chunks[index].offset = offsetValue;
                    } break;

                case 0x0b: {
                        int sizeValue = readUnsigned(data, offset, length);
                        chunks[index].size = sizeValue;
                    } break;

                // read section payload
                case 0x0c:
                    chunks[index].payload = new byte[length];
                    System.arraycopy(data, offset, chunks[index].payload, 0, length);
                    break;
                }
            } else if(3 == depth && 11 == state) {
                switch(tagCode) {
                // read section offset and size
                case 0x0a: {
                        int offsetValue = readUnsigned(data, offset, length);
                        entries[index].offset = offsetValue;
                    } break;

                case 0x0b: {
                        int sizeValue = readUnsigned(data, offset, length);
                        entries[index].size = sizeValue;
                    } break;

                // read section payload
                case 0x0c:
                    entries[index].payload = new byte[length];
                    System.arraycopy(data, offset, entries[index].payload, 0, length);
                    break;
                }
            } else if(3 == depth && 9 == state) {
                switch(tagCode) {
                case 0x0a:
                    indexes[index].offset = readUnsigned(data, offset, length);
                    break;

                case 0x0b:
                    indexes[index].size = readUnsigned(data, offset, length);
                    break;

                case 0x0c:
                    indexes[index].payload = new byte[length];
                    System.arraycopy(data, offset, indexes[index].payload, 0, length);
                    break;
                }
            }
        }

        @Override
        public void onStart(int tagCode) {
            // Depth is raised first so the switch sees the level of the container being opened;
            // levels beyond 3 match no case and only affect depth.
            switch(++depth) {
            // we need only a limited number of tags and depth<=3
            case 1: {
                // The root must be 0x00. Any other top-level container aborts, and parse turns
                // that into a DictionaryException.
                if (0x00 == tagCode) {
                    state = 1;
                } else {
                    throw new WrappedException(new DictionaryException());
                }
            } break;

            case 2: {
                // Other child container codes leave state at 1, so their nested values match no
                // onValue branch.
                switch(tagCode) {
                case 0x02:
                    state = 2;
                    break;

                case 0x03:
                    state = 3;
                    break;

                case 0x07:
                    state = 4;
                    index = 0;
                    break;

                case 0x15:
                    state = 6;
                    index = 0;
                    break;

                case 0x16:
                    state = 8;
                    index = 0;
                    break;

                case 0x1b:
                    state = 10;
                    index = 0;
                    break;
                }
            } break;

            case 3: {
                // Only tag 0x09 opens an item; it moves each list state to its item state, such as
                // 4 to 5 for groups.
                if(0x09 == tagCode) {
                    switch(state) {
                    case 4:
                        state = 5;
                        break;

                    case 6:
                        state = 7;
                        break;

                    case 8:
                        state = 9;
                        break;

                    case 10:
                        state = 11;
                        break;

                    default:
                        DebugLog.check(false);
                    }
                    // An item needs the list's count (tag 0x08) first and a slot left in it.
                    Section[] items = state == 5 ? groups : state == 7 ? chunks : state == 9 ? indexes : entries;
                    // The state >= 5 test skips this check when no list was open. For example,
                    // with a count of 2, a third item finds index 2 and aborts parsing.
                    if(state >= 5 && (items == null || index >= items.length)) {
                        throw new WrappedException(new DictionaryException());
                    }
                } else if(2 == tagCode || 3 == tagCode) {
                    // The block tags 0x02 and 0x03 are rejected when they appear at item level.
                    throw new WrappedException(new DictionaryException());
                }
            } break;
            }
        }
    }
}
