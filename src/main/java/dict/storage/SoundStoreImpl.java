/*
 * Maps dictionary ids to folders under the catalog's cache location and opens what is kept there:
 * the word index, a whole-file store, and a wav subfolder. getInstance keeps one shared store
 * built from the first catalog passed in, and reset drops it so the next call can use another
 * catalog.
 */
package dict.storage;

import com.fenlerel.msdict.cache.store.FileSystemCache;
import com.fenlerel.msdict.viewer.catalog.DictionaryCatalog;
import dict.api.SoundStore;
import dict.api.StorageException;
import dict.api.StorageFile;
import dict.api.WordIndex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SoundStoreImpl implements SoundStore {

    private DictionaryCatalog catalog;
    private static SoundStoreImpl instance;

    public SoundStoreImpl(DictionaryCatalog catalog) {
        this.catalog = catalog;
    }

    public static SoundStoreImpl getInstance(DictionaryCatalog catalog) {
        if (instance == null) {
            instance = new SoundStoreImpl(catalog);
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    private String getFullPath(String id) {
        String s = catalog.getCacheLocation() + FileSystemCache.directoryName(id);
        // Every ".." becomes "."; a..b becomes a.b, and ... becomes .. because replacement scans
        // left to right without overlap.
        return s.replace("..", ".");
    }

    @Override
    public String getPath(String id) {
        String s = getFullPath(id);
        s += "wav/";
        return s;
    }

    @Override
    public boolean exists(String id) {
        // Checks the argument as a literal path, without mapping it through the cache location as
        // the other methods do.
        return new File(id).exists();
    }

    @Override
    public StorageFile open(String id) throws IOException {
        String s = getFullPath(id);
        return new FileStorageFile(s);
    }

    @Override
    public WordIndex openIndex(String id) throws IOException, StorageException {
        String s = getFullPath(id);
        // Returns null when the folder has no index file.
        return WordIndexFile.openIfExists(s);
    }

    @Override
    public void delete(String id) throws IOException, StorageException {
        String s = getFullPath(id);
        // Writes an empty header with zero entries at the start of the index file, creating the
        // file if absent; bytes past the header stay because rw mode does not truncate.
        WordIndexFile.create(s);
    }

    @Override
    public WordIndex createIndex(String id, InputStream indexStream)
            throws IOException, StorageException {
        String s = getFullPath(id);
        return new WordIndexFile(s, indexStream);
    }

    @Override
    public void createDirectory(String id) throws IOException {

        String s = getFullPath(id);
        s += "wav/";
        new File(s).mkdirs();
    }
}
