/*
 * Robolectric tests of AboutDictionaryFragment shown as a dialog over the sample dictionary.
 * open() clears the LookupManager singleton by reflection, writes both sample record caches into
 * the new manager's cache path, shows the fragment in a fresh activity and idles the main looper
 * before returning it. The tests then read the dialog's views and the fragment's infoNode. One
 * drives the key dialog against RefusingLicenceServer and polls for the answer. Another also
 * clears the RegistrationManager singleton and defers writing the dictionary to a fragment
 * lifecycle callback.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.testing.RefusingLicenceServer;
import com.fenlerel.msdict.testing.SampleDictionary;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The About screen as a dialog on the sample dictionary: its about text, the version and the
 * licence status, which stays the free one; a key entered there goes to the licence server.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clearing the singleton first makes the following getInstance build a new manager, and the
     * caches are written into that manager's path before the fragment is shown.
     */
    AboutDictionaryFragment open(boolean registrationPrompt) throws Exception {
        Field instance = LookupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SampleDictionary.write(LookupManager.getInstance(app).getCachePath());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AboutDictionaryFragment.newInstance("sample", registrationPrompt)
                .show(activity.getSupportFragmentManager(), "AboutDictionaryFragment");
        // Idling runs the pending show transaction and whatever it queues on the main looper, so
        // the dialog and its lookup exist before the fragment is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // a dialog opened before its dictionary is shown again once it is open (without its tag)
        return (AboutDictionaryFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void aboutDialogShowsTheDictionaryWithTheFreeStatus() throws Exception {
        AboutDictionaryFragment about = open(false);

        assertEquals("sample", LookupManager.getInstance(app).getCurrentLookup());
        // "24 words" comes from the about text that SampleDictionary.records builds from the
        // length of WORDS, which has 24 entries.
        assertTrue(about.infoNode.getBody().toString().contains("24 words"));
        TextView version = about.getDialog().findViewById(R.id.y4);
        assertTrue(version.getText().toString().startsWith(app.getString(R.string.H0)));
        assertEquals(app.getString(R.string.B0, 2), new String(about.infoNode.getText()));
    }

    @Test
    public void keyEnteredOnTheAboutScreenIsRefusedByTheLicenceServer() throws Exception {
        // The server binds a fixed loopback port, so the finally block must stop it or a later
        // start in the same run could not bind.
        HttpServer server = RefusingLicenceServer.start();
        try {
            AboutDictionaryFragment about = open(true);
            // The status is captured before the key is entered so the last assertion can show the
            // refusal leaves it unchanged.
            String status = new String(about.infoNode.getText());
            ((AlertDialog) about.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AlertDialog keyDialog = about.registrationDialog;
            ((EditText) keyDialog.findViewById(R.id.l4)).setText("1234567890123");
            keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // the licence server's answer comes on a worker thread, after a progress dialog
            AlertDialog refusal = null;
            // Polls at most 200 times at 50 ms each, about 10 seconds. Each pass idles the main
            // looper so posted results appear, and takes the newest dialog that is neither the key
            // dialog nor a ProgressDialog. If none turns up, refusal stays null and the check
            // below fails.
            for (int i = 0; i < 200 && refusal == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                if (latest != keyDialog && !(latest instanceof ProgressDialog)) {
                    refusal = latest;
                }
            }
            assertEquals(app.getString(R.string.J1), shadowOf(refusal).getMessage().toString());
            refusal.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            // A refused key must leave the registration off.
            assertFalse(RegistrationManager.getInstance().isRegistered());
            assertEquals(status, new String(about.infoNode.getText()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void registerOnTheFirstAboutDialogOfAFreshStartOpensTheKeyDialog() throws Exception {
        // Both singletons are cleared so registration state and the lookup manager start fresh, as
        // on a first start.
        Field registration = RegistrationManager.class.getDeclaredField("instance");
        registration.setAccessible(true);
        registration.set(null, null);
        Field instance = LookupManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LookupManager lookupMan = LookupManager.getInstance(app);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // the first start puts the dictionary in place and opens it just after the dialog is created
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
                        try {
                            SampleDictionary.write(lookupMan.getCachePath());
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        lookupMan.lookupAt(0);
                    }
                }, false);
        AboutDictionaryFragment about = AboutDictionaryFragment.newInstance("sample", true);
        about.show(activity.getSupportFragmentManager(), "AboutDictionaryFragment");
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) about.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button must open the key dialog even though the dictionary arrived after
        // the dialog was made.
        assertTrue(about.registrationDialog.isShowing());
    }
}
