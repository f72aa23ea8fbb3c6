/*
 * Exercises the recent-words list, a static singleton that reload drops so the next getInstance
 * reads back what save stored. The tests cover persistence with newest entries first, moving a
 * re-added word to the front, a cap of 50 entries, and clearing. They also check how
 * RecentFragment turns a "position" argument into a call on its host.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecentWordsTest {

    /**
     * Bare activity implementing the fragment's listener, so the test can read the key list and
     * index passed when an entry is opened; selected starts at -1 so an uncalled listener is
     * detectable.
     */
    public static class Host extends FragmentActivity implements RecentFragment.ItemListener {
        ArrayList<String> keys;
        int selected = -1;

        @Override
        public void onItemSelected(ArrayList<String> keys, int selectedIndex) {
            this.keys = keys;
            this.selected = selectedIndex;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each test starts without the in-memory list that an earlier test left in the singleton.
     */
    @Before
    public void restart() throws Exception {
        reload();
    }

    /** Drops the loaded list, as a new process would. */
    private static void reload() throws Exception {
        Field instance = RecentWords.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void openedWordsSurviveARestartNewestFirstAndClearEmptiesThem() throws Exception {
        RecentWords recent = RecentWords.getInstance(context);
        recent.addWord("en?article&open&idx=1", "cat");
        recent.addWord("en?article&open&idx=2", "dog");
        recent.save(context);
        reload();

        recent = RecentWords.getInstance(context);
        // Read back from storage after the reload: dog was added last so it is entry 0, and cat's
        // url sits at entry 1.
        assertEquals(2, recent.getCount());
        assertEquals("dog", recent.getEntry(0).getTitle());
        assertEquals("en?article&open&idx=1", recent.getEntry(1).getUrl());

        recent.clear();
        recent.save(context);
        reload();
        assertEquals(0, RecentWords.getInstance(context).getCount());
    }

    @Test
    public void reopeningAWordMovesItFirstWithoutADuplicate() {
        RecentWords recent = RecentWords.getInstance(context);
        recent.addWord("a", "A");
        recent.addWord("b", "B");
        // Re-adding "a" moves it to the front instead of appending a copy, so the count stays 2.
        recent.addWord("a", "A");
        assertEquals(2, recent.getCount());
        assertEquals("a", recent.getEntry(0).getUrl());
        // Sixty more words on top of the two give 62 adds, yet only 50 remain, with the newest,
        // w59, first.
        for (int i = 0; i < 60; i++) {
            recent.addWord("w" + i, "W" + i);
        }
        assertEquals(50, recent.getCount());
        assertEquals("w59", recent.getEntry(0).getUrl());
    }

    @Test
    public void positionArgumentOpensThatEntryWithTheWholeList() {
        RecentWords recent = RecentWords.getInstance(context);
        recent.addWord("a", "A");
        recent.addWord("b", "B");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        RecentFragment fragment = new RecentFragment();
        Bundle args = new Bundle();
        args.putInt("position", 1);
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, and idling the looper lets it act on its
        // arguments before the assertions run.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Position 1 is "a" because "b" was added later, and the host receives the whole key list,
        // not just the chosen key.
        assertEquals(1, host.selected);
        assertEquals("a", host.keys.get(1));
        // The stored position reads -1 once it has been used.
        assertEquals(-1, fragment.getArguments().getInt("position"));
    }
}
