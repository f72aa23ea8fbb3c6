/*
 * Base for a sorted index of count word entries, giving a binary search over raw entry bytes that
 * subclasses read.
 */
package dict.api;

import com.fenlerel.msdict.cache.Collation;
import dict.engine.SearchResult;

import java.io.IOException;

public abstract class WordIndex {

    protected long count = 0;

    public long getCount() { return count; }
    public boolean isEmpty() { return count == 0; }

    public abstract void readEntries(long start, int count, WordEntry[] entries) throws IOException;
    protected abstract byte[] readEntry(long entry) throws IOException;

    /**
     * Compares the word's default-charset bytes with entry m: a hit gives (m, m), a miss gives -1
     * with the last probed index, and a read error or empty index gives (-1, -1). With five
     * entries and a word between entries 3 and 4, the probes go 2, 3, 4 and the result is (-1, 4).
     */
    public SearchResult findWord(String word, Collation collation) {
        int result;
        long m = -1;

        System.out.println("findWord: " + word);
        try {
            for (long l = 0, u = count - 1; l <= u;) {
                m = (l + u) / 2;
                result = collation.compareWords(word.getBytes(), readEntry(m), false, false);
                if (result < 0) {
                    u = m - 1;
                } else if (result > 0) {
                    l = m + 1;
                } else {
                    return new SearchResult(m, m);
                }
            }
        } catch (IOException e) {
            return new SearchResult(-1, -1);
        }
        return new SearchResult(-1, m);
    }
}
