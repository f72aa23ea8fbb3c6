/*
 * Mutable kind and word pair, filled in place by readEntries.
 */
package dict.api;

public class WordEntry {

    public int kind;
    public String word;
}
