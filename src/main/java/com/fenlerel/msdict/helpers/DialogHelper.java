/*
 * Builds and immediately shows AlertDialogs for several situations. The download-paused prompt
 * resumes or stops DownloadService through action intents. The database-update prompt deletes the
 * local database files and starts a fresh lookup. The remaining two are plain error and
 * no-connection notices. Each method returns nothing, and any outcome happens only inside the
 * button listeners. The given Context must be able to host a dialog window, such as an Activity.
 */
package com.fenlerel.msdict.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.ManageActivity;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SettingsFragment;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

public class DialogHelper {

    /**
     * Asks whether to resume a paused download. extraSpaceNeeded is the size still to download, in
     * bytes, and the message shows it in megabytes.
     */
    public static void showDownloadPausedDialog(final Context context,
                                                final Fragment fragment,
                                                final long extraSpaceNeeded) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.download_paused_title);
        // Dividing by the double 1024 * 1024. keeps the fraction: 1572864 bytes becomes 1.5 rather
        // than 1, and the format string resource decides how that number is printed.
        builder.setMessage(String.format(context.getString(R.string.download_paused_message), extraSpaceNeeded / (1024 * 1024.)));
        builder.setPositiveButton(android.R.string.ok,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(final DialogInterface dialog, final int id) {
                                          // The action string tells DownloadService to resume;
                                          // startService delivers the intent even when the service
                                          // is already running.
                                          final Intent intent = new Intent("com.fenlerel.msdict.RESUME", null, context, DownloadService.class);
                                          context.startService(intent);

                                          // Only a SettingsFragment has a download preference to
                                          // disable; for any other fragment, or null, instanceof
                                          // is false and nothing more happens.
                                          if (fragment instanceof SettingsFragment) {
                                              ((SettingsFragment) fragment).disableDownloadPref();
                                          }
                                      }
                                  });
        builder.setNegativeButton(android.R.string.cancel,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(final DialogInterface dialog, final int id) {
                                          // Cancel sends the STOP action to the same service, so
                                          // declining to resume is also handled by
                                          // DownloadService.
                                          final Intent intent = new Intent("com.fenlerel.msdict.STOP", null, context, DownloadService.class);
                                          context.startService(intent);
                                      }
                                  });
        // With cancelling disabled, back presses and outside taps do not close the dialog, so the
        // user has to pick OK or Cancel and one of the two intents is sent.
        builder.setCancelable(false);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showDatabaseUpdateDialog(final Context context, final Runnable callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Database Update");
        builder.setMessage("New dictionary database is available. Would you like to update your offline copy now?")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User chose to update the database now.
                        ManageActivity.deleteDatabaseFiles(context);
                        // After the files are deleted, the LookupManager service is reset and
                        // lookupFirstWithCallback receives callback; this method never runs
                        // callback itself.
                        LookupManager.getInstance(context).resetService();
                        LookupManager.getInstance(context).lookupFirstWithCallback(callback);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    // Later changes nothing. The dialog keeps the default cancelable setting, so
                    // dismissing it with back also skips the update and the callback.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User chose to postpone the update.
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showErrorDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.error_title));
        builder.setMessage(context.getString(R.string.error_message));
        // The only button is Cancel with a null listener, which just closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Tells that the action needs an internet connection.
     */
    public static void showNoConnectionDialog(final Context context) {
        // No title is set, and OK has a null listener that only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.e_no_connection))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
