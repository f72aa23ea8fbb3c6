package dict.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * SoundStoreImpl resolves ids under the catalog cache; exists takes a plain path.
 */
public interface SoundStore {

    void delete(String id) throws IOException, StorageException;
    void createDirectory(String id) throws IOException;
    WordIndex createIndex(String id, InputStream stream) throws IOException, StorageException;
    WordIndex openIndex(String name) throws IOException, StorageException;
    StorageFile open(String name) throws IOException;
    String getPath(String id);
    boolean exists(String name);
}
