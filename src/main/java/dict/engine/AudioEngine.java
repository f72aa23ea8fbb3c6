/*
 * Plays words from a sound package. The constructor takes the adapter's SoundStore and loads a
 * WordLookup for the package id. load turns a word into an entry number, builds the file path from
 * it and hands the path to the AudioWriter set through setWriter. A missing word or file raises
 * StorageException with code NOT_FOUND. Otherwise the listener's onComplete(null) runs, whether or
 * not a writer is set.
 */
package dict.engine;

import com.fenlerel.msdict.viewer.catalog.MSDEngineBase;

import dict.api.AudioWriter;
import dict.api.SoundStore;
import dict.api.StorageException;
import dict.api.WordEngine;

import java.io.IOException;

/**
 * Speaks words of a sound package: the word's entry n in the package's word index names the file
 * n.wav in the package's wav/ folder, which the writer plays.
 */
public class AudioEngine implements WordEngine {
    public static final int NOT_FOUND = 4;

    protected final SoundStore store;
    protected final String id;
    protected final WordLookup lookup = new WordLookup();
    protected AudioWriter writer;

    protected AudioEngine(MSDEngineBase adapter, String id) throws IOException, StorageException {
        this.store = adapter.createSoundStore();
        this.id = id;
        lookup.load(adapter, id);
    }

    public static WordEngine open(MSDEngineBase adapter, String id) throws IOException, StorageException {
        return new AudioEngine(adapter, id);
    }

    public static AudioEngine openWithParams(MSDEngineBase adapter, String id, short entries,
            short audio, short writing, short exceptions, int profile, String soundPath)
            throws IOException, StorageException {
        return new AudioEngine(adapter, id);
    }

    @Override
    public void load(MSDEngineBase listener, String word) throws StorageException {
        int entry = lookup.indexOf(word);
        // Entry 12, for example, gives the store's path for this id followed by 12.wav.
        String path = store.getPath(id) + entry + ".wav";
        // For a negative entry the short-circuit skips the file check and throws at once.
        if (entry < 0 || !store.exists(path)) {
            throw new StorageException(NOT_FOUND, word);
        }
        if (writer != null) {
            writer.play(path);
        }
        // Completion is reported even when no writer is set; in that case nothing is played.
        listener.onComplete(null);
    }

    @Override
    public void setWriter(AudioWriter writer) {
        this.writer = writer;
    }
}
