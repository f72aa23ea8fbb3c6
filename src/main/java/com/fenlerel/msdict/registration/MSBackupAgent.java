package com.fenlerel.msdict.registration;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Backs up the trial and word-counter preferences, so a reinstall does not restart the trial or
 * the daily word count.
 */
public class MSBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        addHelper("prefs", new SharedPreferencesBackupHelper(this, "TRIAL_PREFS", "WORD_COUNTER_PREFS"));
    }

    /** Tells the backup service that the backed-up data changed. */
    public static void requestBackup(Context context) {
        new BackupManager(context).dataChanged();
    }
}
