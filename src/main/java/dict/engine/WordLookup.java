package dict.engine;

import com.fenlerel.msdict.cache.Collation;
import com.fenlerel.msdict.viewer.catalog.MSDEngineBase;

import dict.api.StorageException;
import dict.api.WordIndex;

import java.io.IOException;

/**
 * Finds words in the word index (AWL.dat) of a sound package in the adapter's sound store.
 */
public class WordLookup {
    protected WordIndex index;
    protected Collation collation = new Collation();

    /** The entry of the word, or -1 when it is missing or no index is loaded. */
    public int indexOf(String word) {
        if (index == null) {
            return -1;
        }
        return (int) index.findWord(word, collation).match;
    }

    public void load(MSDEngineBase adapter, String id) throws IOException, StorageException {
        index = adapter.createSoundStore().openIndex(id);
    }

    public void loadWithParams(MSDEngineBase adapter, String id, short entries, short audio,
            short writing, short exceptions, int profile, String soundPath)
            throws IOException, StorageException {
        load(adapter, id);
    }
}
