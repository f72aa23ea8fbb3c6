package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void clickDrawer(int id) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == id) {
                activity.onItemClick(drawer, null, i, id);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + id);
    }

    @Test
    public void drawerEntriesOpenTheirPages() {
        assertTrue(page() instanceof HomeFragment);
        clickDrawer(101);
        assertTrue(page() instanceof SearchResultsFragment);
        clickDrawer(201);
        assertTrue(page() instanceof RecentFragment);
        clickDrawer(202);
        assertTrue(page() instanceof FavoritesFragment);
        clickDrawer(100);
        assertTrue(page() instanceof HomeFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void typingShowsTheSearchPageAndLeavingItPopsIt() {
        activity.getSearchView().setQuery("ch", false);
        assertTrue(page() instanceof SearchResultsFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.clearSearchFragment();
        assertTrue(page() instanceof HomeFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
