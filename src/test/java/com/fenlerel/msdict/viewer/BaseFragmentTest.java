/*
 * Checks that BaseFragment.setActive calls registerObserver only when the page becomes active: no
 * call for false and exactly one for true.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    @Test
    public void onlyAnActivePageWatchesItsList() {
        // An array lets the anonymous subclass count calls to a local that stays effectively
        // final.
        final int[] registered = {0};
        BaseFragment page = new BaseFragment() {
            @Override
            protected void registerObserver() {
                registered[0]++;
            }
        };
        page.setActive(false);
        assertEquals(0, registered[0]);
        page.setActive(true);
        assertEquals(1, registered[0]);
    }
}
