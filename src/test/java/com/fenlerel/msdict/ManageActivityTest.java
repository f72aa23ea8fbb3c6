/*
 * Checks that the manifest names ManageActivity as the manage-space activity, and that its delete
 * button removes offline.db from the lookup cache folder. The test writes a 3 MB file, opens the
 * activity and checks the size it shows. It then clicks delete and confirms in the dialog.
 * Confirming exits the process, so a SecurityManager that refuses exits turns the exit into an
 * exception that the test catches.
 */
package com.fenlerel.msdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {

    @Test
    public void freeingStorageDeletesTheOfflineDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        // The system opens this activity when the user chooses to manage the app's storage.
        assertEquals(ManageActivity.class.getName(), info.manageSpaceActivityName);

        File dir = new File(LookupManager.getInstance(app).getCachePath());
        dir.mkdirs();
        File db = new File(dir, "offline.db");
        try (FileOutputStream out = new FileOutputStream(db)) {
            // 3 × 1024 × 1024 bytes, so the size text should start with 3.
            out.write(new byte[3 * 1024 * 1024]);
        }

        ManageActivity a = Robolectric.buildActivity(ManageActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.offline_size_text)).getText().toString().startsWith("3"));
        a.findViewById(R.id.delete_offline_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The click only shows a confirmation dialog; the file is deleted from the dialog's
        // positive button.
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();

        // The deletion ends the process; the exit is stopped here so the test can look at the result.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Reached only if no exit happened, which fails the test.
            fail("the process should end");
        } catch (SecurityException expected) {
        } finally {
            // The previous manager is restored whether or not the exit was caught.
            System.setSecurityManager(previous);
        }
        assertFalse(db.exists());
    }
}
