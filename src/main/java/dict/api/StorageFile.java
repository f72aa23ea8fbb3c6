/*
 * Abstract single file handled whole: read all its bytes, replace its contents, or delete it.
 */
package dict.api;

import java.io.IOException;

public abstract class StorageFile {

    public abstract byte[] readAll() throws IOException;
    public abstract void write(byte[] contents) throws IOException;
    public abstract void delete() throws IOException;
}
