/*
 * Base activity that prepares dictionary data and billing before subclasses run. On a fresh create
 * with an outdated cache version it copies each bundled dictionary's HEADER, REC_0 and REC_1 from
 * the assets when any dictionary lacks them, while onAction and onPurchaseReset copy the full
 * asset set. loadAndStart waits for the index when it is missing; then initBilling starts
 * registration, reports or queries purchases and fetches remote configuration unless the static
 * configLoaded flag says it is done. Storage permission is requested through a snackbar and
 * dialogs, and a grant runs onAction and billing again.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fenlerel.billing.BillingCheck;
import com.fenlerel.msdict.cache.RecordException;
import com.fenlerel.msdict.cache.store.FileSystemCache;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.catalog.CallbackEngineBase;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.taptotranslate.TttPrefs;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.registration.RegistrationManager;
import app.config.FetchCallback;
import app.config.SettingsFacade;
import app.prefs.BillingPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DictionaryBaseActivity extends BillingActivity implements MSDictApp.ClosableAction {

    /**
     * Static, so it is shared by every instance in the process; it is also saved and restored
     * through the instance state under configurationLoaded, and onResume starts the
     * word-of-the-day service only once it is true.
     */
    private static boolean configLoaded;
    private AlertDialog permissionDialog;
    private Snackbar snackbar;
    /**
     * Time in ms of the last storage permission request, 0 when none is recorded; a grant resets
     * it to 0.
     */
    private long lastPermissionRequestTime;
    /**
     * Set by isPermissionRequestRecent; once true, checkStoragePermission goes straight to the
     * settings dialog instead of asking again.
     */
    private boolean permissionAskedRecently;

    /**
     * One dictionary lacking any of its three files is enough to recopy those files for every
     * asset directory, overwriting copies already present.
     */
    private void copyAssetsIfMissing() {
        LookupManager manager = LookupManager.getInstance(this);
        boolean noMissing = true;
        for (Dictionary dict : manager.getDictionaries()) {
            if (!isDictionaryInstalled(dict.name)) {
                noMissing = false;
                break;
            }
        }
        if (!noMissing) {
            copyHeaderAndRecords();
        }
    }

    private void loadConfigurationIfNeeded() {
        // shouldClearData forces a reload even when the flag is already set.
        if (!configLoaded || MSDictApp.shouldClearData(this)) {
            loadConfiguration();
        }
    }

    /**
     * Queued on LookupManager when the index is missing; billing starts on completion unless
     * onError ran first.
     */
    private class ConfigLoadCallback extends CallbackEngineBase {
        private boolean finished = false;

        ConfigLoadCallback(String localName) {
            super(localName);
        }

        @Override
        protected Context getContext() {
            return DictionaryBaseActivity.this;
        }

        @Override
        public void onComplete() {
            if (!finished) {
                initBilling(true);
            }
        }

        @Override
        public void onError(Throwable exception) {
            super.onError(exception);
            boolean isRecordError = exception instanceof RecordException;
            // Marks the callback so a later onComplete skips initBilling.
            finished = true;
        }
    }

    private AlertDialog createSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.z1));
        builder.setPositiveButton(R.string.B, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Open the specific App Info page:
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                  Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setCancelable(true);
        return builder.create();
    }

    private void copyAllAssets() {
        // The resource string names the asset folder whose subfolders are dictionaries, each
        // mirrored into a same-named folder under the cache path.
        String path = getString(R.string.l);
        String[] dirs = null;
        try {
            dirs = getAssets().list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (dirs == null) {
            return;
        }
        String destBasePath = LookupManager.getInstance(this).getCachePath();
        for (String dir : dirs) {
            String destPath = destBasePath + "/" + dir + "/";
            File destPathDir = new File(destPath);
            if (!destPathDir.exists()) {
                destPathDir.mkdirs();
            }
            String assetPath = path + "/" + dir;
            String[] files = null;
            try {
                files = getAssets().list(assetPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String file : files) {
                copyAssetFile(assetPath, file, destPath);
            }
        }
        // Records the cache version after a full copy; copyHeaderAndRecords does not.
        LookupManager.saveDirtyCacheVersion(this);
    }

    private void copyHeaderAndRecords() {
        String path = getString(R.string.l);
        String[] dirs = null;
        try {
            dirs = getAssets().list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (dirs == null) {
            return;
        }
        String destBasePath = LookupManager.getInstance(this).getCachePath();
        for (String dir : dirs) {
            String destPath = destBasePath + "/" + dir + "/";
            File destPathDir = new File(destPath);
            if (!destPathDir.exists()) {
                destPathDir.mkdirs();
            }
            String assetPath = path + "/" + dir;
            String[] files = null;
            try {
                files = getAssets().list(assetPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String file : files) {
                // Only these three files are copied, the same set isDictionaryInstalled requires.
                if ("HEADER".equals(file) || "REC_0".equals(file) || "REC_1".equals(file)) {
                    copyAssetFile(assetPath, file, destPath);
                }
            }
        }
    }

    /**
     * Overwrites destPath/name with the asset's bytes. destPath works with or without a trailing
     * slash. An IOException is printed and the copy is abandoned; a partly written file is
     * deleted, so the installed check does not count it.
     */
    private void copyAssetFile(String assetPath, String name, String destPath) {
        try (InputStream inputStream = getAssets().open(assetPath + "/" + name)) {
            if (!destPath.endsWith("/")) {
                destPath += "/";
            }
            try (OutputStream outputStream = new FileOutputStream(destPath + name)) {
                // Copies in 65535-byte chunks until read reports the end of the stream.
                byte[] buffer = new byte[0xffff];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                new File(destPath + name).delete();
                throw e;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    private void loadConfiguration() {
        // Success and failure are handled alike: both mark the configuration as loaded and run
        // onAction, so loadConfigurationIfNeeded fetches again only when shouldClearData asks for
        // it.
        final FetchCallback callback = new FetchCallback() {
            @Override
            public void onSuccess() {
                configLoaded = true;
                onAction();
            }

            @Override
            public void onFailure() {
                configLoaded = true;
                onAction();
            }
        };
        SettingsFacade.registerListener(callback);
    }

    private boolean isDictionaryInstalled(String name) {
        boolean found;
        LookupManager manager = LookupManager.getInstance(this);
        File localFile = new File(manager.getCachePath() + FileSystemCache.directoryName(name));
        found = localFile.exists();
        if (found) {
            File header = new File(localFile, "HEADER");
            boolean hasHeader = header.exists();
            File rec0 = new File(localFile, "REC_0");
            boolean hasRec0 = rec0.exists();
            File rec1 = new File(localFile, "REC_1");
            boolean hasRec1 = rec1.exists();
            // A directory with only some of the files counts as not installed, e.g. HEADER and
            // REC_0 without REC_1.
            found = hasHeader && hasRec0 && hasRec1;
        }
        return found;
    }

    private boolean isPermissionRequestRecent() {
        permissionAskedRecently = false;
        long now = System.currentTimeMillis();
        // For example, a request at 1000 and a result at 1400 differ by 400, which is under 600
        // and so recent.
        if (lastPermissionRequestTime != 0 && (now - lastPermissionRequestTime) < 600) {
            // A result arriving within 600 ms of the request counts as recent
            permissionAskedRecently = true;
        }
        return permissionAskedRecently;
    }

    private void requestStoragePermission() {
        showPermissionSnackbar();
        // Request code 1 is what onRequestPermissionsResult checks; the snackbar shown first is
        // dismissed when the result arrives.
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        // requestPermissions returns before the user answers, so the time is recorded here and
        // compared when the result comes back.
        lastPermissionRequestTime = System.currentTimeMillis();
    }

    private void showPermissionDialog() {
        // The settings dialog is built once and reused, and show is skipped while it is visible,
        // so repeated denials do not stack dialogs.
        if (permissionDialog == null) {
            permissionDialog = createSettingsDialog();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    private void showPermissionRationale() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.y1));
        dialog.setPositiveButton(R.string.w, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestStoragePermission();
            }
        });
        // Not cancelable, so the dialog closes only through the button that asks again.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showPermissionSnackbar() {
        View root = findViewById(R.id.S0);
        snackbar = Snackbar.make(root, getString(R.string.y1),
          Snackbar.LENGTH_INDEFINITE);
        // Tapping the snackbar dismisses it and, if permission is still missing, shows the same
        // rationale dialog as showPermissionRationale.
        snackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
                if (!AppUtils.hasStoragePermission(DictionaryBaseActivity.this)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(DictionaryBaseActivity.this);
                    dialog.setMessage(getString(R.string.y1));
                    dialog.setPositiveButton(R.string.w, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestStoragePermission();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        });
        snackbar.show();
    }

    @Override
    protected void onPurchaseReset() {
        // Clears cached files and cache state, then, if the cache version is outdated, restores
        // the bundled dictionaries: first the three core files of each, then every asset file, the
        // second pass also recording the version.
        LookupManager.getInstance(this).deleteCachedFiles();
        LookupManager.clearCache(DictionaryBaseActivity.this);
        if (!LookupManager.isCacheVersionCurrent(DictionaryBaseActivity.this)) {
            copyHeaderAndRecords();
            copyAllAssets();
        }
    }

    @Override
    protected boolean shouldQueryPurchases() {
        // Purchases are queried only for users recorded as subscribed.
        return BillingPrefs.isSubscribed(this);
    }

    // Loads the index first if it is missing, otherwise initialises billing directly
    protected void loadAndStart() {
        LookupManager manager = LookupManager.getInstance(this);
        if (!manager.hasIndex()) {
            ConfigLoadCallback callback = new ConfigLoadCallback(MSDictApp.getLastOpenDictName(this));
            manager.enqueue(callback);
        } else {
            initBilling(true);
        }
    }

    protected void initBilling(boolean loadConfig) {
        RegistrationManager.start(this);
        if (MSDictApp.isPaidVersion(this)) {
            // Paid versions skip the store query and report a fixed product id, the promo one
            // while isMonthPromo is true.
            String product = BillingCheck.isMonthPromo() ? "INAPP_ID_MONTH_PROMO" : "INAPP_ID_NORMAL";
            super.onInAppStateChanged(product);
        } else {
            super.queryPurchases();
        }
        // The permission-grant path passes false, since it has just run onAction itself.
        if (loadConfig) {
            loadConfigurationIfNeeded();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assets are checked only on a fresh start, not on recreation from saved state.
        if (null == savedInstanceState) {
            if (!LookupManager.isCacheVersionCurrent(this)) {
                copyAssetsIfMissing();
            }
        }
    }

    @Override
    public void onPause() {
        // Pairs with hideTtt in onResume: tap to translate is started when allowed as the activity
        // pauses and hidden when it returns.
        MSDictApp.startTttIfAllowed(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            dismissSnackbar();
            // A grant clears the request time so a later denial is judged afresh, reruns onAction
            // and restarts billing without reloading configuration.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lastPermissionRequestTime = 0;
                onAction();
                initBilling(false);
            } else {
                // A quick denial leads to the dialog that opens the app's settings page; a slower
                // one shows the rationale, whose button requests again.
                if (isPermissionRequestRecent()) {
                    showPermissionDialog();
                } else {
                    showPermissionRationale();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("configurationLoaded")) {
            configLoaded = savedInstanceState.getBoolean("configurationLoaded");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MSDictApp.hideTtt(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (TttPrefs.isEnablePending(this) && Settings.canDrawOverlays(this)) {
                // Finish enabling tap to translate once the overlay permission is granted
                TttPrefs.setEnablePending(this, false);
                TTTSettingsFragment.setTttEnabled(this, true);
            }
        }
        // The word-of-the-day service starts here only after configuration has been fetched;
        // onAction also starts it.
        if (configLoaded) {
            FeaturedWordsWidget.startWotdService(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("configurationLoaded", configLoaded);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void checkStoragePermission() {
        if (!AppUtils.hasStoragePermission(this)) {
            if (permissionAskedRecently) {
                showPermissionDialog();
            } else {
                requestStoragePermission();
            }
        }
    }

    @Override
    public void onAction() {
        LookupManager lm = LookupManager.getInstance(this);
        // Full assets are copied only when a dictionary is present, the index exists, the cache is
        // not fully populated and the cache version is outdated.
        if (!MainActivity.isDictionaryMissing(this)
          && lm.hasIndex()
          && !lm.isFullyCached()) {
            if (!LookupManager.isCacheVersionCurrent(this)) {
                copyAllAssets();
            }
        }
        // Notifications and the word-of-the-day service are scheduled on every call, whether or
        // not files were copied.
        Notificator.scheduleNotifications(this);
        FeaturedWordsWidget.startWotdService(this);
    }
}
