/*
 * Tests the trial period and key handling of RegistrationManager, a singleton whose static
 * instance the tests clear by reflection before calling init again, as a fresh app start would.
 * restart stores a chosen first trial day and re-creates the manager, so the days remaining are
 * computed from that day. The refused-key test runs RegistrationController against a local licence
 * server. A small Host activity records what the controller reports.
 */
package com.fenlerel.msdict.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.fenlerel.msdict.testing.RefusingLicenceServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    public static class Host extends Activity implements RegistrationController.RegistrationHost {
        /**
         * Stays null until setRegistered is called, which tells the test whether the controller
         * has reported anything at all.
         */
        Boolean registered;

        @Override
        public void setRegistered(boolean isRegistered) {
            registered = isRegistered;
        }

        @Override
        public Activity getActivity() {
            return this;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newInstall() throws Exception {
        Field instance = RegistrationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes each test start as a new install.
        instance.set(null, null);
        RegistrationManager.init(context, 3, (short) 0, (short) 0, (short) 7);
    }

    /** The app started again on a later day: the trial began on firstDay. */
    private RegistrationManager restart(int firstDay) throws Exception {
        Field instance = RegistrationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The first day is stored before init, so the new manager computes the remaining days from
        // it.
        TrialPrefs.setFirstDay(context, firstDay);
        RegistrationManager.init(context, 3, (short) 0, (short) 0, (short) 7);
        return RegistrationManager.getInstance();
    }

    /** A phone held upright is in portrait; turned on its side it is in landscape. */
    @Test
    public void screenOrientationFollowsTheDisplay() {
        assertFalse(AppUtils.isLandscape(context));
        // The "land" qualifier switches the Robolectric configuration to landscape.
        RuntimeEnvironment.setQualifiers("land");
        assertTrue(AppUtils.isLandscape(context));
    }

    @Test
    public void trialCountsDownToExhausted() throws Exception {
        int today = RegistrationManager.today();
        assertEquals(3, RegistrationManager.getInstance().remainingDays());
        // A new install starts with 3 days, so with the trial begun 2 days ago, 3 - 2 = 1 day
        // remains.
        assertEquals(1, restart(today - 2).remainingDays());
        assertFalse(RegistrationManager.getInstance().isTrialExhausted());
        // Three days in, 0 days remain and the trial counts as exhausted.
        assertEquals(0, restart(today - 3).remainingDays());
        assertTrue(RegistrationManager.getInstance().isTrialExhausted());
    }

    /** Turning the clock back takes a day off; a count below zero is exhausted too. */
    @Test
    public void clockTurnedBackCannotRevive() throws Exception {
        int today = RegistrationManager.today();
        // A previous active day of tomorrow, as if the clock had been turned back, combined with 0
        // days left, pushes the count below zero.
        TrialPrefs.setPreviousActiveDay(context, today + 1);
        TrialPrefs.setTrialDaysLeft(context, 0);
        RegistrationManager rm = restart(today - 1);
        assertTrue(rm.remainingDays() < 0);
        assertTrue(rm.isTrialExhausted());
    }

    @Test
    public void keyOfWrongFormatDoesNotRegister() {
        RegistrationManager rm = RegistrationManager.getInstance();
        // A five-digit key fails the format check, and setKey does not register it.
        assertFalse(RegistrationManager.isValidKey("12345"));
        rm.setKey("12345");
        assertFalse(rm.isRegistered());
    }

    /** The licence server (here one that refuses like the stand-in does) decides; the app stays unregistered. */
    @Test
    public void keyRefusedByLicenceServerLeavesAppUnregistered() throws Exception {
        HttpServer server = RefusingLicenceServer.start();
        try {
            RegistrationManager rm = RegistrationManager.getInstance();
            Host host = Robolectric.buildActivity(Host.class).setup().get();
            RegistrationController controller = new RegistrationController(host);
            // The registration of the 13-digit key runs on the controller's worker thread, which
            // talks to the licence server.
            controller.startRegistration("1234567890123");
            // Joining the worker for up to 10 seconds and then idling the looper delivers any
            // result the worker posted to the main thread.
            controller.worker.join(10000);
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
            // While the refusal dialog is showing, nothing has been reported to the host yet.
            assertNull(host.registered);
            refusal.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            // Only once the dialog is dismissed is false reported to the host.
            assertFalse(host.registered);
            assertFalse(rm.isRegistered());
        } finally {
            server.stop(0);
        }
    }
}
