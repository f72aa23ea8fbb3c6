/*
 * Pairs a word-lookup table with an audio engine for one dictionary id. Loading opens both from an
 * adapter, findIndex queries the lookup, and speak asks the engine to load a word, passing storage
 * failures to the adapter. When there is no engine, speak and setWriter do nothing.
 */
package dict.api;

import com.fenlerel.msdict.viewer.catalog.MSDEngineBase;
import dict.engine.AudioEngine;
import dict.engine.WordLookup;

public class Dictionary {
    protected WordLookup lookup = new WordLookup();
    protected WordEngine engine;

    public int findIndex(String word) {
        if (lookup != null) {
            return lookup.indexOf(word);
        } else {
            return 1;
        }
    }

    public void load(MSDEngineBase adapter, String id) throws Exception {
        // Notes whether an engine was already open, so a repeat load also runs one lookup of a
        // fixed word, whose result is not kept.
        boolean reload = engine != null;
        engine = AudioEngine.open(adapter, id);
        lookup.load(adapter, id);

        if (reload) {
            findIndex("absurdalny");
        }
    }

    public void loadWithParams(MSDEngineBase adapter, String id, short entries, short audio,
            short writing, short exceptions, int profile, String sound_path) throws Exception {
        // Cleared first, so if openWithParams returns null or throws, the engine stays null and
        // later speak and setWriter calls do nothing.
        engine = null;
        AudioEngine e = AudioEngine.openWithParams(adapter, id, entries, audio, writing, exceptions, profile, sound_path);
        if (e != null) {
            engine = e;
        }
        lookup.loadWithParams(adapter, id, entries, audio, writing, exceptions, profile, sound_path);
    }

    public void speak(MSDEngineBase adapter, String id) {
        if (engine != null) {
            try {
                engine.load(adapter, id);
            } catch (StorageException e) {
                // The failure goes to the adapter's onComplete instead of being thrown.
                adapter.onComplete(e);
            }
        }
    }

    public void setWriter(AudioWriter writer) {
        // Only the engine loaded at this moment receives the writer.
        if (engine != null)
            engine.setWriter(writer);
    }
}
