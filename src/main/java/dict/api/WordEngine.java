/*
 * Loads a word for a listener and takes the AudioWriter to output through.
 */
package dict.api;

import com.fenlerel.msdict.viewer.catalog.MSDEngineBase;

public interface WordEngine {

    public void load(MSDEngineBase listener, String word) throws StorageException;

    public void setWriter(AudioWriter writer);
}
