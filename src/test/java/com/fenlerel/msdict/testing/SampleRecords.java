/*
 * Builds a four-record, two-word dictionary from DictionaryWriter's framings. The header's single
 * ENTRIES item points at the key block in record 1, holding 2 keys, and names its last key
 * "banana". Record 2 is a codec-wrapped article with a link list, and record 3 a codec-wrapped
 * sound.
 */
package com.fenlerel.msdict.testing;

import static com.fenlerel.msdict.testing.DictionaryWriter.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A two-word dictionary: record 0 the header, 1 the key block, 2 an article with a link list,
 * 3 a sound (codec record 3 = Opus).
 */
public class SampleRecords {
    public static final byte[] SOUND = "OpusHead-sample-bytes".getBytes(StandardCharsets.US_ASCII);

    public static List<byte[]> records() {
        byte[] header = new Items().item(ROOT, new Items()
                .item(TITLE, "Sample \u00e9")
                .item(TYPE_A, new byte[] {7})
                .number(WORD_COUNT, 2)
                .item(DICT_ID, "SMP")
                .item(LANGUAGE, "en")
                .list(ENTRIES, new int[] {1}, new int[] {2}, new String[] {"banana"})).bytes();
        // Both keys point at record 2, with second values 0 and 1. Apple differs from its key
        // apple, so that entry takes the prefixed key-and-label form; banana is stored plainly.
        byte[] keys = block(new String[] {"apple", "banana"}, new String[] {"Apple", "banana"},
                new int[] {2, 2}, new int[] {0, 1});
        byte[] article = new Items().item(E_LIST, new Items().item(E_ROOT, new Items()
                .item(E_ITEM, new Items().item(E_LINK, new Items()
                        .item(A_URL, "rec://1/5")
                        .item(TEXT, "pear")))
                .item(E_ITEM, new Items().item(TEXT, "plum")))).bytes();
        return Arrays.asList(header, keys, encode(0, article), encode(3, SOUND));
    }
}
