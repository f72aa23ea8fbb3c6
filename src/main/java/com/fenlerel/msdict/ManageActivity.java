/*
 * Reports how much storage the app uses and lets the user wipe either the offline database or
 * almost all app data, each behind a confirmation dialog. onCreate measures the top-level files in
 * the LookupManager cache path and the whole data root, which is the parent of getCacheDir, and
 * shows both in megabytes. A button tap reaches onClick, which opens a dialog whose OK button runs
 * resetOfflineDatabase or deleteAllData. Both of those finish the activity and then call
 * System.exit. The full wipe prunes shared_prefs and files with name filters and deletes every
 * other root entry except lib.
 */
package com.fenlerel.msdict;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.io.File;

public class ManageActivity extends AppCompatActivity implements View.OnClickListener {
    private Button offlineButton;
    private Button deleteAllButton;
    private TextView offlineSizeText;
    private TextView totalSizeText;

    /**
     * The order matters. Database files go first because the cache path may lie outside the data
     * root. Then shared_prefs and files are pruned by their filters. Only then does
     * deleteUnprotectedData clear the remaining root entries, skipping those two folders and lib.
     * System.exit right after finish ends the process, so no in-memory state outlives the deleted
     * files.
     */
    private void deleteAllData() {
        deleteDatabaseFiles(this);
        deletePrefsFolder();
        deleteFilesFolder();
        deleteUnprotectedData();
        finish();
        System.exit(0);
    }

    /**
     * Removes only the top-level database files, the same set getOfflineDatabaseSize measured for
     * the dialog, then exits the process like deleteAllData.
     */
    private void resetOfflineDatabase() {
        deleteDatabaseFiles(this);
        finish();
        System.exit(0);
    }

    /**
     * Deletes each plain file directly inside the cache path. Subdirectories are skipped, so
     * anything nested survives. A missing or unlistable path gives a null listing and nothing is
     * deleted.
     */
    public static void deleteDatabaseFiles(Context context) {
        final String localName = LookupManager.getInstance(context).getCachePath();
        File path = new File(localName);
        String[] files = path.list();
        if (files != null) {
            for (final String file : files) {
                final File dbFile = new File(localName + "/" + file);
                if (!dbFile.isDirectory()) {
                    deleteRecursively(dbFile);
                }
            }
        }
    }

    /**
     * Finds the entry named exactly files by scanning the data root listing, then hands it to
     * deleteTree. A missing cache dir, a null parent or an unlistable root makes the call do
     * nothing.
     */
    private void deleteFilesFolder() {
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            if (cacheDir.getParent() != null) {
                File rootDir = new File(cacheDir.getParent());
                if (rootDir.exists()) {
                    String[] rootDirFiles = rootDir.list();
                    if (rootDirFiles != null) {
                        for (String fileName : rootDirFiles) {
                            if (fileName.equals("files")) {
                                File file = new File(rootDir, fileName);
                                deleteTree(file);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same root scan as deleteFilesFolder, but for shared_prefs, which goes to
     * deleteExceptKeptPrefs so the kept preference files stay.
     */
    private void deletePrefsFolder() {
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            if (cacheDir.getParent() != null) {
                File rootDir = new File(cacheDir.getParent());
                if (rootDir.exists()) {
                    String[] rootDirFiles = rootDir.list();
                    if (rootDirFiles != null) {
                        for (String fileName : rootDirFiles) {
                            if (fileName.equals("shared_prefs")) {
                                File file = new File(rootDir, fileName);
                                deleteExceptKeptPrefs(file);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works depth-first: children are deleted before their directory, because File.delete fails on
     * a non-empty directory. The first failing child stops the walk and returns false, leaving its
     * later siblings and the parent in place. Otherwise the result is that of deleting path
     * itself, which is the only step for a plain file.
     */
    public static boolean deleteRecursively(File path) {
        if (path != null && path.isDirectory()) {
            String[] files = path.list();
            if (files != null) {
                for (String file : files) {
                    if (!deleteRecursively(new File(path, file))) {
                        return false;
                    }
                }
            }
        }
        return path.delete();
    }

    /**
     * Sums the lengths of the plain files directly in the cache path, matching exactly the files
     * deleteDatabaseFiles removes. A missing path gives 0.
     */
    private long getOfflineDatabaseSize() {
        long databaseSize = 0;
        final String localName = LookupManager.getInstance(this).getCachePath();
        File path = new File(localName);
        String[] files = path.list();
        if (files != null) {
            for (final String file : files) {
                final File dbFile = new File(localName + "/" + file);
                if (!dbFile.isDirectory()) {
                    databaseSize += dbFile.length();
                }
            }
        }
        return databaseSize;
    }

    /**
     * Counts bytes recursively: directories add their contents, files add their length, and a null
     * path or unlistable directory adds 0.
     */
    private long computeSize(File path) {
        long rootSize = 0;
        if (path != null) {
            String[] files = path.list();
            if (files != null) {
                for (String file : files) {
                    File subPath = new File(path, file);
                    if (subPath.isDirectory()) {
                        rootSize += computeSize(subPath);
                    } else {
                        rootSize += subPath.length();
                    }
                }
            }
        }
        return rootSize;
    }

    // Preference files that survive a full data reset.
    private boolean isKeptPrefsFile(String fileName) {
        // Matches the bare file name exactly and case-sensitively. Because deleteExceptKeptPrefs
        // tests every level, a kept name is spared wherever it sits in the tree.
        switch (fileName) {
            case "TRIAL_PREFS.xml":
            case "BILLING_PREFS_FILE.xml":
            case "WORD_COUNTER_PREFS.xml":
                return true;
            default:
                return false;
        }
    }

    /**
     * OK runs deleteAllData. The Cancel listener is empty, so the dialog just closes and nothing
     * is deleted.
     */
    private void showDeleteAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete app data?");
        builder.setMessage("All this app's data will be deleted permanently. This includes all favourites, recents, settings, offline database, etc.");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAllData();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showDeleteOfflineDialog() {
        // Converts bytes to megabytes by dividing by 1,048,576; for example, 3,145,728 bytes shows
        // as 3.00 MB. The size is read when the dialog opens.
        float offlineSize = (float)getOfflineDatabaseSize() / (1024 * 1024);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete offline database?");
        builder.setMessage(String.format("%.2f", offlineSize) + " MB will be deleted.");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetOfflineDatabase();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes every data root entry except lib, shared_prefs and files, including the cache
     * directory. deleteAllData calls it last, after those two folders have been pruned by their
     * own filters.
     */
    public void deleteUnprotectedData() {
        File cacheDir = getCacheDir();
        File rootDir = new File(cacheDir.getParent());
        if (rootDir.exists()) {
            String[] rootDirFiles = rootDir.list();
            for (String fileName : rootDirFiles) {
                if (!fileName.equals("lib") && !fileName.equals("shared_prefs") && !fileName.equals("files")) {
                    File file = new File(rootDir, fileName);
                    deleteRecursively(file);
                }
            }
        }
    }

    // Deletes the tree but keeps anything whose name contains "firebase".
    public void deleteTree(File path) {
        // Children are handled first, so a directory is empty when its own delete runs. A
        // directory named with firebase is kept, but its children are still deleted unless their
        // names contain firebase too. Failed deletes are ignored.
        if (path != null && path.isDirectory()) {
            String[] files = path.list();
            if (files != null) {
                for (String file : files) {
                    deleteTree(new File(path, file));
                }
            }
        }
        if (path != null && !path.getName().contains("firebase")) {
            path.delete();
        }
    }

    /**
     * Same bottom-up walk as deleteTree, using the name test from isKeptPrefsFile. The
     * shared_prefs directory itself stays while a kept file remains in it, since delete fails on a
     * non-empty directory.
     */
    public void deleteExceptKeptPrefs(File path) {
        if (path != null && path.isDirectory()) {
            String[] files = path.list();
            if (files != null) {
                for (String file : files) {
                    deleteExceptKeptPrefs(new File(path, file));
                }
            }
        }
        if (path != null && !isKeptPrefsFile(path.getName())) {
            path.delete();
        }
    }

    /**
     * Returns the whole data root size from computeSize, or 0 when the cache dir or its parent is
     * missing.
     */
    public long getTotalDataSize() {
        long totalSize = 0;
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            if (cacheDir.getParent() != null) {
                File rootDir = new File(cacheDir.getParent());
                if (rootDir.exists()) {
                    totalSize = computeSize(rootDir);
                }
            }
        }
        return totalSize;
    }

    @Override
    public void onClick(View v) {
        // Tells the buttons apart by reference, so the fields set in onCreate must already hold
        // them.
        if (v == offlineButton) {
            showDeleteOfflineDialog();
        } else if (v == deleteAllButton) {
            showDeleteAllDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the view layout resource to use.
        setContentView(R.layout.activity_manage);

        offlineButton = (Button)findViewById(R.id.delete_offline_button);
        deleteAllButton = (Button)findViewById(R.id.delete_all_button);
        offlineSizeText = (TextView)findViewById(R.id.offline_size_text);
        totalSizeText = (TextView)findViewById(R.id.total_size_text);

        float offlineDatabaseSize = (float)getOfflineDatabaseSize();
        float totalSize = getTotalDataSize();
        // The offline folder is added only when it lies outside the data root, which is already
        // counted whole.
        if (!new File(LookupManager.getInstance(this).getCachePath()).getAbsolutePath().startsWith(getCacheDir().getParent())) {
            totalSize += offlineDatabaseSize;
        }
        // Shows megabytes with two decimals; for example, 1,572,864 bytes gives 1.50 MB.
        offlineSizeText.setText(String.format("%.2f", offlineDatabaseSize / (1024 * 1024)) + " MB");
        totalSizeText.setText(String.format("%.2f", totalSize / (1024 * 1024)) + " MB");

        offlineButton.setOnClickListener(this);
        deleteAllButton.setOnClickListener(this);
    }
}
