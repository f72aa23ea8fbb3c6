package dict.engine;

/**
 * The result of WordIndex.findWord: the matching entry (-1 on a miss) and the last entry probed.
 */
public class SearchResult {
    public final long match;
    public final long last;

    public SearchResult(long match, long last) {
        this.match = match;
        this.last = last;
    }
}
