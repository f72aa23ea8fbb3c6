/*
 * Tests WotdStore against the values FirebaseRemoteConfig keeps in its private defaults map, which
 * the tests fill directly through reflection. Before and after each test the map is emptied and
 * WotdStore's static instance is set to null, so getInstance builds a new store and no test sees
 * another's flag.
 */
package com.fenlerel.msdict.viewer.dailyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WotdStoreTest {

    /** Sets a value as the remote config would deliver it (the stand-in has no server). */
    @SuppressWarnings("unchecked")
    private static Map<String, String> remote() throws Exception {
        // Field.get returns the reference held by the shared FirebaseRemoteConfig instance, so
        // puts into the returned map change that instance's own map.
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        return (Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance());
    }

    @Before
    @After
    public void reset() throws Exception {
        remote().clear();
        // Nulling the static field through reflection drops the store built by an earlier test,
        // since WotdStore offers no reset of its own here.
        Field instance = WotdStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theFixedWordListComesFromWotdTxt() throws Exception {
        remote().put("fixed_wotd_enabled", "true");
        WotdStore store = WotdStore.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(store.isEnabled());
        assertEquals(20089, store.getDayOffset());
        assertEquals(10, store.getEntries().size());
        assertEquals("serendipity", store.getEntries().get(0).term);
        assertEquals("lasting for a very short time", store.getEntries().get(1).definition);
    }

    @Test
    public void withoutTheFlagTheDictionaryPicksTheWord() {
        WotdStore store = WotdStore.getInstance(RuntimeEnvironment.getApplication());
        // With the map cleared the flag is absent, and the store reports disabled with a null
        // entries list rather than an empty one.
        assertFalse(store.isEnabled());
        assertNull(store.getEntries());
    }
}
