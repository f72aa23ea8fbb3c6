/*
 * Static helpers that send a plain-text share through the system chooser. The subject is "Download
 * <name>", with " FREE " added for the free build, and the body is that subject followed directly
 * by the user key.
 */
package com.fenlerel.msdict.viewer.dialog;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.config.SettingsFacade;

import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

public class ShareDialog extends DialogFragment {

    public ShareDialog() {
    }

    public static void share(Activity activity) {
        // if we don't have an app that can handle sending text,
        // show an error message
        if (!AppUtils.canSendText(activity)) {
            Toast.makeText(activity, R.string.C, Toast.LENGTH_LONG).show();
            return;
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, buildSubject(activity));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(activity));

        // createChooser makes the user pick an app each time, under the title R.string.S1.
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.S1)));
    }

    private static String buildShareText(Activity activity) {
        // No separator is added between subject and key; the subject already ends in a space.
        return buildSubject(activity) + SettingsFacade.getUserKey(activity);
    }

    private static String buildSubject(Activity activity) {
        LookupManager lookupManager = LookupManager.getInstance(activity);
        lookupManager.isOfflineMode();

        String free = " FREE ";
        if (MSDictApp.isPaidVersion(activity)) {
            free = " ";
        }

        // get the base name
        String baseName = "";
        // Paid builds take the name from R.string.e and free ones use the lookup title; if that
        // throws, the name stays empty, giving "Download  FREE ".
        try {
            if (MSDictApp.isPaidVersion(activity)) {
                baseName = activity.getString(R.string.e);
            } else {
                baseName = lookupManager.getTitle();
            }
        } catch (Exception e) {
            if (MSDictApp.debugMode) {
                e.printStackTrace();
            }
        }
        return "Download " + baseName + free;
    }
}
