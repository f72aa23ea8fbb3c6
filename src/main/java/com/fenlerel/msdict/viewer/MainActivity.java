/*
 * Hosts the dictionary viewer's main screen: it owns the toolbar, search view, navigation drawer
 * and the main_container area, and puts pages into that area through replaceWithTag, mostly via
 * replaceMainFragment with a back stack entry. Incoming intents, drawer taps, typed queries and
 * clicked links each end in one of those page swaps or in a lookup dialog, with onNewIntent
 * routing intents and showFragment routing links. Intents that arrive while the activity is not
 * resumed are kept with intentPending and replayed from onResume or onAction through
 * handleIntentOnResume. Download and database broadcasts are received only between onResume and
 * onPause, and every prompt PopupManager picks goes through handlePromoAction. Fields such as
 * searchFragment, searchLanguage, pendingQuery and lastQuery are shared between the search view
 * listeners and the lifecycle methods.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.popup.PopupManager;
import app.config.SettingsFacade;
import app.config.SettingsReader;
import app.prefs.PromoPrefs;
import app.core.tasks.background.BackgroundTask;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.billing.BillingCheck;
import com.fenlerel.msdict.core.cache.query.QueryInfo;
import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.core.cache.query.ParsedQuery;
import com.fenlerel.msdict.helpers.DialogHelper;
import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.helpers.NetworkUtils;
import com.fenlerel.msdict.helpers.UrlBuilder;
import com.fenlerel.msdict.helpers.WordCounter;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.registration.RegistrationController;
import com.fenlerel.msdict.registration.RegistrationEvents;
import com.fenlerel.msdict.registration.RegistrationGate;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryInfo;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.dialog.CacheProgressDialog;
import com.fenlerel.msdict.viewer.dialog.PaymentMethodFragment;
import com.fenlerel.msdict.viewer.dialog.PromoDialogFragment;
import com.fenlerel.msdict.viewer.dialog.RemapProgressDialog;
import com.fenlerel.msdict.viewer.dialog.RemoveAdsDialogFragment;
import com.fenlerel.msdict.viewer.dialog.ShareDialog;
import com.fenlerel.msdict.viewer.taptotranslate.TttLauncher;
import com.fenlerel.msdict.viewer.taptotranslate.TttPrefs;
import com.fenlerel.msdict.viewer.text.TextNormalizer;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements many callback interfaces so fragments, dialogs, the drawer list and the registration
 * flow can all call back into this one activity; several of those callbacks end in
 * replaceMainFragment, which swaps the page in the main container.
 */
public class MainActivity extends DictionaryBaseActivity
    implements MSDictApp.FragmentShower, ArticleFragment.LookupHandler, BaseFragment.Callback,
        AboutDictionaryFragment.HostActivityCallback,
        RegistrationController.RegistrationHost,
        AdapterView.OnItemClickListener,
        RecentFragment.ItemListener,
        CompoundButton.OnCheckedChangeListener,
        HomeFragment.OnHomeActionListener,
        FavoritesFragment.Listener,
        ArticleViewerFragment.PageUrlListener,
        DateArticleFragment.DateListener,
        RegistrationEvents.Callbacks {

    // Posted once when the activity is stopped
    public static Runnable stopTask;

    // DrawerLayout
    protected DrawerLayout drawerLayout;
    /**
     * Created in initViews; onPostCreate, onConfigurationChanged, onOptionsItemSelected and
     * setDrawerIndicator all forward to it, so they need initViews to have run first.
     */
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Guards startUpdateIfNeeded so the update service is started at most once per activity
     * instance; it is reset to false only on a fresh onCreate without saved state.
     */
    private boolean updateStarted;
    /**
     * Set by onDataReady and cleared by onResultAvailable; shouldUseDefaultBack reads it to decide
     * back handling for the article viewer.
     */
    private boolean pendingRefresh;
    // Toolbar
    private Toolbar toolbar;
    // SearchView
    protected SearchView searchView;
    // Share Dialog
    private ShareDialog shareDialog;
    /**
     * Each show method removes a dialog still added under the same class-name tag before adding a
     * new instance, so at most one of each kind is added by these methods.
     */
    private CacheProgressDialog cacheIndexDialog;
    private RemapProgressDialog offlineDialog;
    // FloatingActionButton
    protected FloatingActionButton fab;

    // Search fragments
    private SearchResultsFragment searchFragment;
    /**
     * Created on the first registerDbReceiver call and reused afterwards; registered in onResume
     * for three actions and unregistered in onPause.
     */
    private BroadcastReceiver dbReceiver;
    /**
     * Its onComplete is called near the end of every onAction while it is set.
     */
    private LookupManager.Callback updateListener;

    /**
     * Language handed to the search view; filled from the first dictionary when still null, saved
     * and restored with instance state, and changed by the language swap button.
     */
    protected String searchLanguage;

    /**
     * While this is null, locate intents are stored for later, typed keys are not routed into
     * search and onSearchRequested does nothing; onDestroy sets it back to null.
     */
    protected MenuItem searchMenuItem = null;
    protected ListView drawerList = null;

    /**
     * The action mode recorded by onActionModeStarted; replaceMainFragment finishes it before
     * swapping pages so it does not stay over the new content.
     */
    ActionMode actionMode;
    /**
     * Registration key held while storage permission is requested; onRequestPermissionsResult
     * registers it once the permission is present and the key is valid.
     */
    private String pendingKey;

    /**
     * Added in onCreate and removed in onDestroy; every back stack change refreshes the drawer
     * selection and the pagination state of the results list.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            refreshBackStack();
            updateSearchState();
            // An empty back stack means the user is back on the root page, so the search box loses
            // focus and its text is cleared.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                SearchView sv = getSearchView();
                if (sv != null) {
                    sv.clearFocus();
                    sv.clearText();
                    // Hiding is posted so it runs after the focus change and the back stack update
                    // finish in this pass of the message loop.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard();
                        }
                    });
                }
            }
        }
    };

    /**
     * Removed from the search view's message queue in onStop, so a search queued through the view
     * does not run after the activity stops.
     */
    private Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {
            searchCurrentQuery();
        }
    };

    /**
     * True while the current intent still has to be handled; handleIntentOnResume replays it
     * through onNewIntent. A new activity starts with true, and onCreate sets it to false when
     * state is restored.
     */
    boolean intentPending = true;
    /**
     * Set to true in onResume and back to false in onPause.
     */
    boolean resumed = false;
    /**
     * Last text seen by onQueryTextChange outside the offline branch; a search runs only when the
     * new text differs from this value.
     */
    private String lastQuery = null;
    /**
     * Non-null only while the download prompt exists; its dismiss listener reads the checkbox and
     * then sets this back to null.
     */
    private AlertDialog downloadDialog = null;
    /**
     * Set by the clipboard action in onNewIntent and consumed, once, in onWindowFocusChanged.
     */
    private boolean clipboardLookup = false;
    /**
     * Text that setQueryRunnable will put into the search view; onTextSelected stores normalized
     * selected text here and onQueryTextChange stores each searched text.
     */
    String pendingQuery = null;

    /**
     * Posted on the root layout by onTextSelected; the query is set with submit false, so only the
     * text changes and the query listener decides whether a search runs.
     */
    Runnable setQueryRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchView != null) {
                searchView.setQuery(pendingQuery, false);
            }
        }
    };

    /**
     * Reads the integer after the first "idx=" up to the end of the string: for "dictA?idx=42" it
     * returns 42. Null input, a string without the marker, or a remainder that is not a plain
     * integer (for example "idx=42&x=1") all give -1.
     */
    private int parseIndexParam(String idString) {
        int idx = -1;

        if (idString != null) {
            int found = idString.indexOf("idx=");
            if (found != -1) {
                // Skips the four characters of the "idx=" marker.
                int start = found + 4;
                String idxString = idString.substring(start);
                try {
                    idx = Integer.parseInt(idxString);
                } catch (NumberFormatException e) {
                    // eat it
                }
            }
        }

        return idx;
    }

    /**
     * Turns the data URI of a view or dictionary intent into a lookup: closes every dialog
     * fragment, rewrites the short msdict:? form into a key-prefixed link, resets the live search
     * filter, then opens either the help-first lookup dialog or the entry through showFragment.
     */
    private void handleDataIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // dismiss any open dialog fragment
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment)
                    dismissDialog((DialogFragment) f);
            }

            String url = uri.toString();
            if (url != null) {
                String prefix = "msdict:?"; //$NON-NLS-1$
                if (url.startsWith(prefix)) {
                    // Cuts one character less than the prefix so the "?" stays: "msdict:?idx=5"
                    // becomes "?idx=5", and with a current dictionary key of "dictA" it becomes
                    // "dictA?idx=5". Without a current key the bare query part is used.
                    url = url.substring(prefix.length() - 1);
                    String initKey = MSDictApp.getCurrentDictionaryKey(this);
                    if (initKey != null) {
                        url = initKey + url;
                    }
                }
            }

            // Clears any filter left on the live results list so the opened entry is located
            // against the full, unfiltered list.
            if (searchFragment != null) {
                SearchResultsAdapter adapter = (SearchResultsAdapter) searchFragment.getAdapter();
                if (adapter != null) {
                    adapter.clearFilter();
                    // Reset filter mode
                    adapter.setFilterMode(-1);
                    adapter.applyFilter(""); //$NON-NLS-1$
                }
            }

            boolean lookupHelp = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN",
                    false);

            // The help-first lookup dialog is used only when the intent asks for it and
            // LookupDialogFragment reports that help has not been shown yet.
            if (LookupDialogFragment.shouldShowHelp(this) && lookupHelp) {
                showDictionaryDialog(url, "define");
            } else {
                showFragment(null, url);
            }
        }
    }

    /**
     * Without the search menu item the intent is stored and marked pending for a later pass; with
     * it, the intent's action becomes VIEW before it is stored and the search item is expanded.
     */
    private void handleLocateIntent(Intent intent) {
        if (searchMenuItem == null) {
            intentPending = true;
            setIntent(intent);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);

            searchMenuItem.expandActionView();
        }
    }

    /**
     * Changes only the bottom margin of the button's existing FrameLayout params and keeps the
     * other three; nothing happens when fab is null.
     */
    private void setButtonBottomMargin(int margin) {
        if (fab != null) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) fab.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin,
                    params.rightMargin, margin);
        }
    }

    /**
     * A query equal to the clipboard action string is replaced by the current clipboard text. The
     * LOOKUP_SEARCH extra becomes applyQuery's shouldShowKeyboard flag, which empties the back
     * stack and sets up the search view before the text is set.
     */
    private void handleSearchIntent(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        if ("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(query)) {
            query = AppUtils.getClipboardText(this);
        }

        boolean lookupHelp = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN",
                false);
        boolean shouldLookupHelp = LookupDialogFragment.shouldShowHelp(this) && lookupHelp;
        boolean lookupSearch = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);
        if (shouldLookupHelp) {
            showDictionaryDialog(query, "search");
        } else {
            applyQuery(query, lookupSearch);
        }
    }

    /**
     * Builds a fresh intent carrying only the action and the bulk notification target screen
     * copied from the current intent, so the other extras of the old intent no longer reach later
     * handling.
     */
    private void resetIntentWithAction(String action) {
        Intent newIntent = new Intent();
        newIntent.setAction(action);
        newIntent.putExtra("bulk_notification_target_screen", getIntent().getStringExtra("bulk_notification_target_screen"));
        setIntent(newIntent);
    }

    /**
     * Any showing share dialog is closed first; the page shown is the word of the day for the
     * current time, and the intent is then reset so a later replay does not open it again.
     */
    private void handleWordOfDayIntent(String action) {
        if (shareDialog != null && shareDialog.isAdded()) {
            shareDialog.dismissAllowingStateLoss();
        }

        showWordOfDay(Calendar.getInstance().getTimeInMillis());
        clearIntent();
    }

    /**
     * Replaces the current intent with one whose no-op action matches none of the specific
     * branches in onNewIntent when the intent is replayed.
     */
    private void clearIntent() {
        Intent resetIntent = new Intent();
        resetIntent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        setIntent(resetIntent);
    }

    /**
     * Removes every fragment except the last one in the manager's list, each in its own
     * transaction. commit only schedules the removal, so the list size read on each pass stays the
     * same during the loop.
     */
    private void removeExtraFragments() {
        for (int i = 0; i < getSupportFragmentManager().getFragments().size()-1; i++) {
            Fragment fragment = getSupportFragmentManager().getFragments().get(i);
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Null or not-added fragments are skipped; dismissal allows state loss, and an
     * IllegalStateException is logged instead of being thrown.
     */
    private void dismissDialog(DialogFragment dialogFragment) {
        if (dialogFragment != null && dialogFragment.isAdded()) {
            try {
                dialogFragment.dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.e("MSDict", "Unable to hide dialogFragment " +
                        dialogFragment.toString() + " Error message: " + e.getMessage());
            }
        }
    }

    /**
     * The main dialog is the PaymentMethodFragment returned by getCurrentDialog.
     */
    private void dismissMainDialog() {
        dismissDialog(getCurrentDialog());
    }

    /**
     * Sets the offline switch from download and pro state: while a download runs, for a non-pro
     * user, or for a pro user when isDictionaryMissing is false, it is unchecked; only a pro user
     * for whom isDictionaryMissing is true sees the stored offline_switch value.
     */
    private void updateOfflineSwitch() {
        RelativeLayout bar = findViewById(R.id.edit_container).findViewById(R.id.offline_bar);
        Switch switchButton = bar.findViewById(R.id.offline_switch);
        // The listener is attached before the setChecked calls below, so any state change they
        // cause also runs onCheckedChanged, which writes the state back to the offline_switch
        // preference.
        switchButton.setOnCheckedChangeListener(this);
        LookupManager lman = LookupManager.getInstance(this);
        if (DownloadService.isDownloading()) {
            switchButton.setChecked(false);
        } else if (lman.isProUser(this) && !isDictionaryMissing((this))) {
            switchButton.setChecked(false);
        } else if (!lman.isProUser(this)) {
            switchButton.setChecked(false);
        } else {
            boolean offlineSwitchOn = PreferenceManager
                    .getDefaultSharedPreferences(this).getBoolean("offline_switch", false);
            switchButton.setChecked(offlineSwitchOn);
        }
    }

    private void dismissDictDialog() {
        dismissDialog(getDictFragment());
    }

    private void dismissOfferDialog() {
        dismissDialog(getOfferFragment());
    }

    private void dismissCacheDialog() {
        dismissDialog(getPromoFragment());
    }

    /**
     * Settings pages never use the default back handling; the about page uses it only on tablet
     * layout; the article viewer uses it only while pendingRefresh is set; every other fragment
     * uses it.
     */
    private boolean shouldUseDefaultBack(Fragment f) {
        if (f instanceof SettingsFragment || f instanceof TTTSettingsFragment) return false;
        if (f instanceof AboutDictionaryFragment) return isTabletLayout();
        if (f instanceof ArticleViewerFragment) {
            return pendingRefresh;
        }
        return true;
    }

    /**
     * Uses the focused view's window token, so nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hide soft keyboard if a view has focus
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * True for the word-of-the-day page and the article viewer; onResume passes this to
     * WordCounter.resetIfNewCounterDay.
     */
    private boolean isOnSearchScreen() {
        boolean isWordOfDay = getMainFragment() instanceof DateArticleFragment;
        boolean isViewer = getMainFragment() instanceof ArticleViewerFragment;
        return isWordOfDay || isViewer;
    }

    /**
     * Must run before anything reads the view fields; onCreate calls it right after the
     * superclass. The toggle's overrides hide the keyboard whenever the drawer moves and refresh
     * the checked menu row when it opens.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        searchView = findViewById(R.id.search_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        fab = findViewById(R.id.G0);

        drawerList.setOnItemClickListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
                updateDrawerSelection();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }
        };

        // Needs the offline bar that setContentView above has inflated.
        updateOfflineSwitch();

        setSupportActionBar(toolbar);

        // The toolbar's own text view shows the title (see setTitle), so the action bar's title is
        // turned off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackgroundColor(ThemeHelper.getStatusBarColor(this));
    }

    private float titleStartX;
    private float subtitleStartX;

    /**
     * Slides the two language labels to each other's on-screen x over 500 ms, then snaps them back
     * to their stored positions and, if resumed, rewrites their text with updateLanguageSwitch so
     * the swap looks permanent.
     */
    private void animateLanguageSwap() {
        final LinearLayout languageSwitchContainer = findViewById(R.id.language_switch_container);
        languageSwitchContainer.setVisibility(View.VISIBLE);
        final TextView title = languageSwitchContainer.findViewById(R.id.language_first);
        final TextView subtitle = languageSwitchContainer.findViewById(R.id.language_second);
        // Store the original positions of the language strings once
        if (subtitleStartX == 0) {
            // A stored subtitle x of 0 serves as the not-yet-stored marker.
            titleStartX = title.getX();
            float titleStartY = title.getY();
            subtitleStartX = subtitle.getX();
            float subtitleStartY = subtitle.getY();
        }

        int[] titlePos = new int[] {0, 0};
        int[] subtitlePos = new int[] {0, 0};

        title.getLocationOnScreen(titlePos);
        subtitle.getLocationOnScreen(subtitlePos);

        int xTitle = titlePos[0];

        ObjectAnimator animTitle = ObjectAnimator.ofFloat(title, "x", subtitlePos[0]);
        ObjectAnimator animSubtitle = ObjectAnimator.ofFloat(subtitle, "x", xTitle);

        final AnimatorSet animations = new AnimatorSet();
        animations.play(animTitle).with(animSubtitle);

        animations.setDuration(500);
        animations.setInterpolator(new AccelerateDecelerateInterpolator());
        animations.start();

        // Adding the listener after start still catches the end, because the animation advances on
        // later frames of this same thread.
        animations.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                title.setX(titleStartX);
                subtitle.setX(subtitleStartX);
                if (isResumed()) {
                    updateLanguageSwitch();
                }
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationStart(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * From the article viewer Home is put into the container first; the whole back stack is then
     * popped either way.
     */
    private void onHomeSelected() {
        if (getMainFragment() instanceof ArticleViewerFragment) {
            showHomeFragment();
        }
        clearBackStack();
    }

    /**
     * Accept stores show_license_agreement as false and may start predefined-key registration;
     * decline or cancel end the process with System.exit(0), so the app cannot be used without
     * accepting.
     */
    private void showLicenseAgreement() {
        PopupManager.commercialShown = true;
        AlertDialog.Builder licenseDialogBuilder = new AlertDialog.Builder(this);
        licenseDialogBuilder.setTitle(R.string.license_agreement);
        licenseDialogBuilder.setMessage(PopupManager.licenseText);
        licenseDialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LookupManager lm = LookupManager.getInstance(MainActivity.this);
                // When no registration starts, the search state is refreshed here; when it does
                // start, setRegistered refreshes it once registration completes.
                if (!maybeRegisterPredefinedKey(lm)) {
                    updateSearchState();
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("show_license_agreement", false);
                // commit writes synchronously, so the flag is stored before the dialog closes.
                editor.commit();

                dialog.dismiss();
            }
        });
        licenseDialogBuilder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        licenseDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                System.exit(0);
            }
        });
        licenseDialogBuilder.show();
    }

    /**
     * Matches five fixed source names and returns false for any other value; a null type would
     * throw, as a switch on a String does.
     */
    private boolean isNotificationType(String type) {
        boolean result = false;
        switch (type) {
            case "Notification_Bulk":
            case "On_Startup":
            case "Notification_Personal":
            case "Notification_Trial":
            case "Article_Popup":
                result = true;
                break;
            default:
                break;
        }

        return result;

    }

    /**
     * Starts DownloadService with the UPDATE action only on Wi-Fi, only when isDictionaryMissing
     * is true, and at most once per activity instance through updateStarted. Called at the end of
     * onAction.
     */
    private void startUpdateIfNeeded() {
        if (!updateStarted &&
                NetworkUtils.isWifiConnected(this) &&
                isDictionaryMissing(this)) {
            startService(new Intent("com.fenlerel.msdict.UPDATE", null, this, DownloadService.class));
            updateStarted = true;
        }
    }

    /**
     * True when there is no dictionary list, the list is empty, or every dictionary is downloaded
     * (isDictionaryDownloaded); false while one still needs the network, as the callers read it.
     */
    public static boolean isDictionaryMissing(Context context) {
        LookupManager lm = LookupManager.getInstance(context);

        Dictionary[] dicts = lm.getDictionaries();
        boolean foundNotDownloaded = false;
        // A null list skips the loop, and the method then returns true.
        for (int i = 0; dicts != null && i < dicts.length; ++i) {
            if (!lm.isDictionaryDownloaded(dicts[i].getKey())) {
                foundNotDownloaded = true;
                break;
            }
        }

        return !foundNotDownloaded;
    }

    /**
     * Returns exactly what isDictionaryMissing returns for the same context.
     */
    public static boolean hasDownloadedDictionary(Context context) {
        return isDictionaryMissing(context);
    }

    /**
     * Opens the message in an ArticleViewerFragment together with up to 35 neighbouring entries on
     * each side, so the user can swipe between them. The live search adapter is used when a
     * results page exists; otherwise a new adapter is built for the current dictionary key. Always
     * returns true.
     */
    private boolean pushLookupResult(Fragment sourceFragment, String key) {
        if (searchFragment == null) {
            // searchFragment is cleared in onPause while a results page can still be in the
            // container, so it is picked up again from there.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
            if (currentFragment instanceof SearchResultsFragment) {
                searchFragment = (SearchResultsFragment) currentFragment;
            }
        }

        SearchResultsAdapter adapter;
        if (searchFragment != null) {
            adapter = (SearchResultsAdapter) searchFragment.getAdapter();
        } else {
            adapter = new SearchResultsAdapter();
            adapter.setHostActivity(this);
            adapter.setQuery(MSDictApp.getCurrentDictionaryKey(this));
        }
        ArrayList<String> keys = new ArrayList<>();
        int selectedIndex = collectNearbyEntries(adapter, key, keys);
        // When the key is not among the collected entries the viewer gets just that one key,
        // selected at index 0.
        if (selectedIndex == -1) {
            keys.clear();
            keys.add(key);
            selectedIndex = 0;
        }

        replaceMainFragment(ArticleViewerFragment.newInstanceForUrls(sourceFragment, keys, selectedIndex));

        return true;
    }

    private boolean isTabletLayout() {
        return getResources().getBoolean(R.bool.c);
    }

    /**
     * Tests the message against each dictionary key as a prefix; for each matching dictionary the
     * user cannot use, the premium prompt is shown and the result becomes true, which stops
     * showFragment's chain. Expects a non-null dictionary list.
     */
    private boolean handlePremiumDict(String message, String source) {
        boolean result = false;

        LookupManager lm = LookupManager.getInstance(this);

        Dictionary[] dicts = lm.getDictionaries();
        for (Dictionary d : dicts) {
            // Prefix test: the message "dictA?idx=3" matches the key "dictA".
            if (message.startsWith(d.getKey())) {
                if (!lm.isAvailableFor(this, d)) {
                    showPremiumPrompt(source);
                    result = true;
                }
            }
        }

        return result;
    }

    private boolean isFragmentAdded(String fragmentTag) {
        Fragment fragment = findFragmentByTagName(fragmentTag);

        return fragment != null && fragment.isAdded();
    }

    /**
     * Does nothing without a serial from RegistrationGate; otherwise shows the offer dialog and
     * starts registration with that serial.
     */
    private void showOfferApp() {
        final String serial = RegistrationGate.getSerial(this);
        if (serial != null) {
            showRegistrationOffer(serial);
            new RegistrationController(this).startRegistration(serial);
        }
    }

    /**
     * Messages starting with //bookmarks/ open FavoritesFragment at the bookmark id parsed from
     * the message; anything else, including null, returns false.
     */
    private boolean handleBookmarkLink(String message) {
        boolean result = false;
        if (message != null && message.startsWith("//bookmarks/")) {
            showLookupFragment(FavoritesFragment.newInstance(FavoritesFragment.parseBookmarkId(message)));
            result = true;
        }
        return result;
    }

    private boolean isOfferFragmentShown() {
        return isFragmentAdded(PromoDialogFragment.TAG);
    }

    /**
     * Only a contents link (op 1, kind 1, as the contents document writes them) opens in
     * SwipeCapableFragment. Any other query or parse failure falls through to the next handler.
     */
    private boolean handleDictLink(String message, ParsedQuery url) {
        boolean ret = false;
        String path = url.getQuery();
        if (path != null) {
            QueryInfo cacheEntry = QueryInfo.of(url.getQuery());
            if (cacheEntry != null) {
                if (cacheEntry.getKind() == 1
                        && cacheEntry.getOp() == 1) {
                    Fragment fragment = SwipeCapableFragment.newInstance(message);
                    showLookupFragment(fragment);

                    ret = true;
                }
            }
        }
        return ret;
    }

    private boolean isPromoBlocked() {
        return false;
    }

    private boolean isPaywallShown() {
        return isFragmentAdded(RemoveAdsDialogFragment.TAG);
    }

    /**
     * Pops entries one at a time with immediate execution until the stack is empty; an
     * IllegalStateException, as thrown once state is saved, stops the loop and is ignored.
     */
    private void clearBackStack() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        } catch (IllegalStateException exception) {
        }
    }

    /**
     * Returns true only when the rate dialog is enabled and has been shown.
     */
    private boolean showRateDialog() {
        boolean result = false;
        if (SettingsFacade.isRateDialogEnabled()) {
            FragmentManager fm = getSupportFragmentManager();
            new RateDialogFragment().show(fm, "Rate Dialog Fragment");
            result = true;
        }

        return result;
    }

    /**
     * Opens this package's store page through a market URI; any exception or error while starting
     * the activity gives false instead of propagating.
     */
    private boolean openMarketPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * A real id checks and highlights the first row whose ListEntry id matches; -1 unchecks
     * whatever row is checked. An id not present in the list changes nothing.
     */
    private void setDrawerSelection(int listItemId) {
        if (drawerList == null) return;
        if (listItemId != -1) {
            for (int i =0; i < drawerList.getCount(); i++) {
                ListEntry entry = (ListEntry) drawerList.getItemAtPosition(i);
                if (entry.getId() == listItemId) {
                    drawerList.setItemChecked(i, true);
                    ((MenuListAdapter) drawerList.getAdapter()).setSelectedPosition(i);
                    break;
                }
            }
        } else {
            final int checkedPosition = drawerList.getCheckedItemPosition();
            drawerList.setItemChecked(checkedPosition, false);
        }
    }

    /**
     * Used when a binary-search midpoint has no word: steps outward one slot at a time, trying
     * index+k while below last before index-k while above first, and returns the first word found
     * or null. For index 5 in 0..9 it tries 6, 4, 7, 3, 8, 2, then 1; the end slots 9 and 0 are
     * not tried.
     */
    private String findNearestEntry(SearchResultsAdapter.WordSource ws,
                                    int first,
                                    int last,
                                    int index)
    {
        String newWord = ws.getWord(index);
        int firstIndex = index;
        int lastIndex = index;

        // Look for an entry around the halfway point, stepping outwards
        while (newWord == null
                && ((lastIndex < last) || (firstIndex > first))) {
            lastIndex++;
            firstIndex--;
            if ((lastIndex < last) && (null != (newWord = ws.getWord(lastIndex)))) {
                break;
            }
            if (firstIndex <= first) {
                continue;
            }
            if (null != (newWord = ws.getWord(firstIndex))) {
                break;
            }
        }

        return newWord;
    }

    /**
     * Puts an empty results page in the container and records it on the back stack under the
     * search fragment's class name, the name clearSearchFragment pops back to.
     */
    private void showHomeSearch() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final String TAG = SearchResultsFragment.class.getCanonicalName();
        searchFragment = SearchResultsFragment.newInstance("", 0);
        replaceFragment(ft, R.id.main_container, searchFragment);
        ft.addToBackStack(TAG);
        ft.commitAllowingStateLoss();
    }

    private Fragment getMainFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * A new FavoritesFragment replaces the container content and is recorded on the back stack
     * under the name Favorites.
     */
    private void showFavorites(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        FavoritesFragment favoritesFragment = new FavoritesFragment();

        replaceFragment(ft, R.id.main_container, favoritesFragment);
        ft.addToBackStack("Favorites");
        ft.commit();
    }

    /**
     * Toggles rather than shows, so if the keyboard is already up this call can hide it.
     */
    private void toggleKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private Fragment findFragmentByTagName(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            return fm.findFragmentByTag(tag);
        } else {
            return null;
        }
    }

    /**
     * Adds the fragment without a container view, as dialog fragments are added, under the given
     * tag; the origin goes in the comes-from argument, and setArguments replaces any arguments the
     * fragment already had.
     */
    private void addFragmentWithArgs(Fragment fragment, String tag, String from) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Bundle args = new Bundle();
        args.putString("comes-from", from);
        fragment.setArguments(args);

        ft.add(fragment, tag);

        ft.commitAllowingStateLoss();
    }

    private LookupDialogFragment getDictFragment() {
        return (LookupDialogFragment) findFragmentByTagName(LookupDialogFragment.TAG);
    }

    private PromoDialogFragment getOfferFragment() {
        return (PromoDialogFragment) findFragmentByTagName(PromoDialogFragment.TAG);
    }

    /**
     * Returns the PaymentMethodFragment; getCurrentDialog and dismissCacheDialog both go through
     * this lookup.
     */
    private PaymentMethodFragment getPromoFragment() {
        return (PaymentMethodFragment) findFragmentByTagName(PaymentMethodFragment.TAG);
    }

    /**
     * Replaces the container with a new HomeFragment without a back stack entry, so back does not
     * return to the page it replaced.
     */
    private void showHomeFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        replaceFragment(ft, R.id.main_container, new HomeFragment());

        ft.commit();
    }

    private RemoveAdsDialogFragment getPaywallFragment() {
        return (RemoveAdsDialogFragment) findFragmentByTagName(RemoveAdsDialogFragment.TAG);
    }

    /**
     * Walks the view tree depth-first, detaching background drawable callbacks and clearing
     * ImageView bitmaps, then empties every ViewGroup except AdapterViews, which throw on
     * removeAllViews. Called from onDestroy on the root layout.
     */
    private void recycleView(final View view)
    {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);

        if (view instanceof ImageView) {
            ((ImageView)view).setImageBitmap(null);
        }

        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
                recycleView(group.getChildAt(i));

            if ( !(view instanceof AdapterView) )
                group.removeAllViews();
        }
    }

    /**
     * Recursive binary search by word over slots first..last, comparing the key case-insensitively
     * to each word after Uri.encode, so the key must be in that encoded form and the words sorted
     * in that order. Returns the slot of an exact match, or -1.
     */
    private int binarySearchEntry(String key,
                              SearchResultsAdapter.WordSource ws,
                              int first,
                              int last)
    {
        if (key == null || ws == null) return -1;

        if (first <= last) {
            // Midpoint of the range: for 0..9 it is slot 4.
            int index = (first + last) / 2;
            String newWord = ws.getWord(index);
            if (newWord == null) {
                // An empty midpoint slot borrows the nearest word found around it; if none is
                // found the search ends with -1.
                newWord = findNearestEntry(ws, first, last, index);
            }

            if (newWord != null) {
                int c = key.compareToIgnoreCase(Uri.encode(newWord));
                if (c < 0) {
                    // move on to left half of list
                    return binarySearchEntry(key, ws, first, index - 1);
                } else if (c > 0) {
                    // move on to right half of list
                    return binarySearchEntry(key, ws, index + 1, last);
                } else {
                    return index;
                }
            }
        }

        return -1;
    }

    /**
     * Unregisters only when a receiver was ever created; the object is kept for reuse by the next
     * registerDbReceiver.
     */
    private void unregisterDbReceiver() {
        if (dbReceiver != null ) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dbReceiver);
        }
    }

    /**
     * Binary search over adapter rows first..last for the row whose idx= value equals docid,
     * assuming rows are sorted by that value. A row without idx parses to -1 and compares lower
     * than any real id. For docid 40 in rows 0..9, a midpoint 4 holding idx=25 moves the search to
     * 5..9.
     */
    private int binarySearchPosition(int docid,
                                     SearchResultsAdapter adapter,
                                     int first,
                                     int last) {
        if (first > last) {
            return -1;
        }
        int index = (first + last) / 2;
        String idString = (String) adapter.getItem(index);
        int idx = parseIndexParam(idString);
        if (docid < idx) {
            // move on to left half of list
            return binarySearchPosition(docid, adapter, first, index - 1);
        } else if (docid > idx) {
            // move on to right half of list
            return binarySearchPosition(docid, adapter, index + 1, last);
        } else {
            return index;
        }
    }

    /**
     * Turns pagination of the results list off when LookupManager has no ad unit list, and
     * otherwise leaves it on and refreshes a results page in the container. paginated is static,
     * so it applies to every SearchResultsAdapter.
     */
    private void updateSearchState() {
        Fragment fragment = getMainFragment();

        SearchResultsAdapter.paginated = true;
        if (LookupManager.getInstance(this).getAdUnitIdList() == null) {
            SearchResultsAdapter.paginated = false;
        } else {
            if (fragment instanceof SearchResultsFragment) {
                ((SearchResultsFragment) fragment).refreshAdapter();
            }
        }
    }

    private DialogFragment getCurrentDialog() {
        return getPromoFragment();
    }

    /**
     * ensureReady runs every time; the stored intent is replayed through onNewIntent only while
     * intentPending is set.
     */
    private void handleIntentOnResume() {
        ensureReady();
        if (intentPending)
            onNewIntent(getIntent());
    }

    /**
     * Maps what is on screen to a drawer row id: a showing share dialog wins, then the container's
     * fragment by type, and -1 clears the selection. The ids are ones onItemClick handles; the
     * results list and both article pages count as the dictionary row.
     */
    private void updateDrawerSelection() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        int selectedId;
        if (shareDialog != null && shareDialog.getDialog() != null &&
                shareDialog.getDialog().isShowing()) {
            selectedId = 402;
        } else if (fragment instanceof HomeFragment) {
            selectedId = 100;
        } else if (fragment instanceof DateArticleFragment) {
            selectedId = 301;
        } else if (fragment instanceof  SwipeCapableFragment) {
            selectedId = 102;
        } else if (fragment instanceof SearchResultsFragment ||
                fragment instanceof ArticleFragment ||
                fragment instanceof ArticleViewerFragment) {
            selectedId = 101;
        } else if (fragment instanceof RecentFragment) {
            selectedId = 201;
        } else if (fragment instanceof FavoritesFragment) {
            selectedId = 202;
        } else if (fragment instanceof SettingsFragment) {
            selectedId = 501;
        } else if (fragment instanceof AboutDictionaryFragment) {
            selectedId = 503;
        } else {
            selectedId = -1;
        }
        setDrawerSelection(selectedId);
    }

    /**
     * Acts only without an index and with a SEARCH intent: the intent's query is put into the
     * search view and submitted, and when offline while isDictionaryMissing is false the store is
     * opened.
     */
    private void handleSearchAction() {
        LookupManager lman = LookupManager.getInstance(this);
        boolean hasIndex = lman.hasIndex();
        if (!hasIndex) {
            final Intent intent = getIntent();
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                SearchView sv = getSearchView();
                if (sv != null) {
                    sv.setQuery(intent.getStringExtra(SearchManager.QUERY), true);
                    boolean networkError = !AppUtils.isNetworkConnected(this);
                    if (networkError && !isDictionaryMissing(this)) {
                        StoreLauncher.open(this, null);
                    }
                }
            }
        }
    }

    /**
     * Registers one receiver for three actions and dispatches by action in onReceive. Paired with
     * unregisterDbReceiver in onPause, so these broadcasts reach this activity only while it is
     * resumed.
     */
    private void registerDbReceiver() {
        if (dbReceiver == null) {
            dbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.fenlerel.msdict.intent.action.DB_SIZE":
                            // A missing size extra reads as 0.
                            long size = intent.getLongExtra("extra-db-size", 0L);
                            Fragment fragment = getMainFragment();
                            DialogHelper.showDownloadPausedDialog(MainActivity.this, fragment,
                                    size);
                            break;
                        case "com.fenlerel.msdict.intent.action.ACTION_UPDATE_DATABASE":
                            // Accepting the update prompt goes through handleDatabaseUpdate, which
                            // checks storage location, index, pro state and network before any
                            // download starts.
                            DialogHelper.showDatabaseUpdateDialog(MainActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    handleDatabaseUpdate();
                                }
                            });
                            break;
                        case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":
                            // The service closed the dictionary to move the file in; reopen it.
                            LookupManager.getInstance(MainActivity.this).lookupFirst();
                            // Let the user know that the database is ready
                            showDownloadComplete();
                            // Turn on offline mode
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                    .putBoolean("offline_switch", true)
                                    .commit();
                            // Refreshed after the preference is committed so the switch reads the
                            // new true value.
                            updateOfflineSwitch();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        IntentFilter completeFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        IntentFilter sizeFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
        IntentFilter updateFilter = new IntentFilter("com.fenlerel.msdict.intent.action.ACTION_UPDATE_DATABASE");

        // One receiver under three filters; a single unregisterReceiver call removes all three
        // registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(dbReceiver, completeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dbReceiver, sizeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dbReceiver, updateFilter);
    }

    private void showLookupFragment(Fragment fragment) {
        replaceMainFragment(fragment);
    }

    /**
     * The main path for putting a page into the container with a back stack entry: finishes an
     * open action mode, trims a long back stack, replaces the page, commits allowing state loss,
     * and posts executePendingTransactions so the change is applied soon after.
     */
    private void replaceMainFragment(Fragment fragment) {
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;

        final FragmentManager fragmentManager = getSupportFragmentManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above, once 15 entries are stacked all but the bottom two are popped,
            // so right after this call the stack holds three entries.
            if (fragmentManager.getBackStackEntryCount() >= 15) {
                while (fragmentManager.getBackStackEntryCount() > 2) {
                    fragmentManager.popBackStackImmediate();
                }
            }
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();

        replaceWithTag(ft, R.id.main_container, fragment, null);

        ft.addToBackStack(null);

        ft.commitAllowingStateLoss();

        // Posted rather than run inline; an IllegalStateException from executing transactions at
        // that moment is ignored.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    fragmentManager.executePendingTransactions();
                } catch (IllegalStateException ise) { }
            }
        });
    }

    public void clearSearchQuery() {
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    /**
     * Starts the one-time purchase only when no offer dialog is added, closing the payment method
     * dialog first.
     */
    public void showPremiumPrompt(String analyticsMessage) {
        if (!isOfferFragmentShown() && !isPromoBlocked()) {
            dismissMainDialog();
            startOneTimePurchase();
        }
    }

    public void setUpdateListener(LookupManager.Callback listener) {
        this.updateListener = listener;
    }

    public void setDrawerIndicator(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }


    /**
     * Changes only the right margin of the toolbar buttons' existing params.
     */
    public void setToolbarRightMargin(int margin) {
        final LinearLayout toolbarButtons = findViewById(R.id.toolbar_buttons);
        Toolbar.LayoutParams paramsButtons = (Toolbar.LayoutParams) toolbarButtons.getLayoutParams();
        paramsButtons.setMargins(paramsButtons.leftMargin, paramsButtons.topMargin,
                margin, paramsButtons.bottomMargin);
    }

    /**
     * With two or more dictionaries, the first two fill the labels with the current one first, and
     * the swap button switches to the other of those two; with one dictionary the switch is
     * hidden.
     */
    public void updateLanguageSwitch() {
        final LinearLayout languageSwitchContainer = findViewById(R.id.language_switch_container);
        Dictionary[] dicts = LookupManager.getInstance(this).getDictionaries();
        if (dicts.length <= 1) {
            languageSwitchContainer.setVisibility(View.GONE);
        } else {
            languageSwitchContainer.setVisibility(View.VISIBLE);
            TextView language1 = languageSwitchContainer.findViewById(R.id.language_first);
            TextView language2 = languageSwitchContainer.findViewById(R.id.language_second);

            int languageIndex = getLanguageIndex();

            // Show the current language first
            if (languageIndex == 0) {
                language1.setText(dicts[0].title);
                language2.setText(dicts[1].title);
            } else {
                language1.setText(dicts[1].title);
                language2.setText(dicts[0].title);
            }
            ImageButton btnSwitchLangs = languageSwitchContainer.findViewById(R.id.swap_languages);
            btnSwitchLangs.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Picks the other of the first two dictionaries: a current index of 1 gives 0,
                    // and 0 gives 1.
                    int index = getLanguageIndex() == 1 ? 0 : 1;
                    Dictionary[] dicts = LookupManager.getInstance(MainActivity.this).
                            getDictionaries();
                    Dictionary d = dicts[index];
                    String key = d.getKey();
                    // A locked premium dictionary stops the switch here; handlePremiumDict has
                    // already shown the prompt.
                    if (!handlePremiumDict(key, "Lang_Switch")) {

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("LastOpenDict", d.getName());
                        // apply writes the preference in the background without blocking the
                        // click.
                        editor.apply();

                        searchLanguage = d.getLanguage();
                        setSearchLanguage(searchLanguage);
                        // The animation starts before the content reloads; its end handler
                        // rewrites the label text from the new current dictionary.
                        animateLanguageSwap();
                        Fragment fragment = getSupportFragmentManager().
                                findFragmentById(R.id.main_container);
                        // What reloads depends on the page: the results page re-queries with the
                        // new key, Home reloads its card through a callback, and any other page
                        // only switches the current lookup.
                        if (fragment instanceof SearchResultsFragment) {
                            SearchResultsFragment searchFragment = (SearchResultsFragment) fragment;
                            searchFragment.applyQuery(d.getKey());
                        } else if (fragment instanceof HomeFragment) {
                            // Home's word-of-the-day card loads again from the dictionary opened.
                            final HomeFragment home = (HomeFragment) fragment;
                            LookupManager.getInstance(MainActivity.this).lookupAtWithCallback(index, new Runnable() {
                                @Override
                                public void run() {
                                    home.onComplete();
                                }
                            });
                        } else {
                            LookupManager.getInstance(MainActivity.this).lookupAt(index);
                        }
                    }
                }
            });
        }
    }

    protected void setupSearchView() {
        configureSearchView(searchView);
    }

    /**
     * Runs on every onStart because onStop removes the query listener; attaching it again here
     * restores search-as-you-type.
     */
    protected void configureSearchView(SearchView sv) {
        if (sv != null) {
            sv.setVisibility(View.VISIBLE);
            sv.setSearchActivity(this);
            sv.setImeOptions(EditorInfo.IME_ACTION_NONE);
            sv.setQueryHint(getString(R.string.search_hint));

            // Falls back to the first dictionary's language when none has been set yet.
            if (searchLanguage == null) {
                Dictionary[] dicts = LookupManager.getInstance(this).getDictionaries();
                if (dicts != null && dicts.length > 0) {
                    Dictionary d = dicts[0];
                    searchLanguage = d.getLanguage();
                }
            }

            sv.setLanguage(searchLanguage);

            sv.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false lets the view run its own close handling.
                    return false;
                }
            });

            sv.setOnQueryTextListener(new SearchView.QueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    boolean result = false;

                    // Offline while isDictionaryMissing is false, typing is not searched and
                    // lastQuery is left unchanged; non-empty text shows the connectivity popup
                    // PopupManager picks instead.
                    final boolean networkError = !NetworkUtils.isOnline(MainActivity.this);
                    if (networkError && !isDictionaryMissing(MainActivity.this)) {
                        if (!TextUtils.isEmpty(newText) && !isDictionaryMissing(MainActivity.this)) {

                            PopupManager.PopupType action =
                                    PopupManager.getConnectivityAction(MainActivity.this, true);
                            handlePromoAction(action, null);
                        }
                    }
                    else {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
                        boolean isSearchFragment = fragment instanceof SearchResultsFragment;
                        // On Home only non-empty text starts a search; on the results page any
                        // change does, clearing included.
                        boolean editing = newText.length() > 0 && fragment instanceof HomeFragment;

                        // TextUtils.equals treats two nulls as equal and null against text as
                        // different, so the first text typed after start counts as a change.
                        boolean changed = !TextUtils.equals(lastQuery, newText);

                        // Updated even when no search runs, so coming back to the same text later
                        // does not trigger one.
                        lastQuery = newText;

                        if ((isSearchFragment || editing) && changed) {
                            searchWithQuery(newText);
                            pendingQuery = newText;
                            result = true;
                        }
                    }

                    return result;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Offline while isDictionaryMissing is false, submit shows the no-connection
                    // dialog and reports the submit as not handled.
                    boolean networkError = !NetworkUtils.isOnline(MainActivity.this);
                    if (networkError && !isDictionaryMissing(MainActivity.this)) {
                        PopupManager.PopupType action = PopupManager.PopupType.NoInternetConnection;
                        handlePromoAction(action, null);
                        return false;
                    }
                    searchWithQuery(query);
                    // searchWithQuery sets searchFragment through showSearchFragment, so this
                    // field is normally set when it is reached.
                    if (searchFragment == null) return false;
                    
                    // The adapter is read only once the results view exists; otherwise submit
                    // returns false and only the results page is shown.
                    SearchResultsAdapter adapter = (SearchResultsAdapter) searchFragment.getAdapterIfViewCreated();
                    if (adapter != null) {
                        String currentWord = adapter.getCurrentWord();
                        if (currentWord != null) {
                            LookupParams params = new LookupParams();
                            // Mode 2 and the typed text are appended after a "?" to the current
                            // word's link, so the article opens with the search term attached.
                            params.setMode((byte) 2);
                            params.setQuery(query);

                            currentWord += "?" + params.toString();
                            showFragment(null, currentWord);

                            return true;
                        }
                    }
                    return false;
                }
            });

            sv.setOnCameraClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The OCR screen receives the screen width in pixels as its width extra.
                    Point size = DisplayUtils.getScreenSize(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                    intent.putExtra("width", size.x);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Hides the offline bar inside the edit container; showSearchBar makes the same bar visible
     * again.
     */
    public void hideOfferBar() {
        RelativeLayout bar = findViewById(R.id.edit_container).findViewById(R.id.offline_bar);
        bar.setVisibility(View.GONE);
    }


    /**
     * Replaces any earlier CacheProgressDialog under its class-name tag in the same transaction.
     * The optional listener runs when the dialog is dismissed; onNewIntent uses it to chain
     * showCacheDialog. Nothing is added once finishing, and a commit failure is ignored.
     */
    public void showCacheIndexDialog(DialogInterface.OnDismissListener listener) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removes old dialog
        Fragment state = fm.findFragmentByTag(CacheProgressDialog.class.getCanonicalName());
        if (state != null) {
            ft.remove(state);
        }
        cacheIndexDialog = new CacheProgressDialog();
        if (listener != null) {
            cacheIndexDialog.setDismissListener(listener);
        }
        if (!isFinishing()) {
            try {
                ft.add(cacheIndexDialog, CacheProgressDialog.class.getCanonicalName());
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    protected void refreshPurchaseState() {
        // After a purchase state refresh the payment method dialog is closed.
        dismissMainDialog();
    }

    /**
     * Drops the reference and hides the scope bar. With an empty back stack only the drawer state
     * is refreshed. Otherwise the back stack is popped inclusively by the name the search page
     * was added under.
     */
    void clearSearchFragment() {
        if (searchFragment == null) return;
        // Called from onPause, so the search page is popped each time the activity pauses.
        searchFragment.setScopeBarVisible(false);
        searchFragment = null;
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() == 0) {
            refreshBackStack();
        } else {
            fm.popBackStackImmediate(SearchResultsFragment.class.getCanonicalName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Closes any offer dialog now and adds a new one on the next loop pass, after that dismissal
     * has been processed.
     */
    public void showRegistrationOffer(final String serial) {
        if (!isPromoBlocked()) {
            dismissOfferDialog();

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isPromoBlocked()) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.add(PromoDialogFragment.create(SettingsFacade.getOfferApps()), PromoDialogFragment.TAG);
                        ft.commitAllowingStateLoss();
                    }
                }
            });

            String action = "Offer_App_" + serial;
        }
    }

    @Override
    protected void refreshUi() {
        // Closes the remove-ads dialog if it is added.
        dismissDialog(getPaywallFragment());
    }

    /**
     * Builds the download prompt; both buttons share one listener that acts only on the positive
     * button. Always returns true.
     */
    public boolean showDownloadDialog() {
        if (getMainFragment() instanceof ArticleViewerFragment) {
            // PopupManager records that the download prompt was given only when it is opened over
            // the article viewer.
            PopupManager.downloadPrompted = true;
        }
        DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    handleDatabaseUpdate();

                    Fragment fragment = getMainFragment();
                    // Opened from settings, the download preference is disabled after the download
                    // is accepted.
                    if (fragment instanceof SettingsFragment) {
                        ((SettingsFragment) fragment).disableDownloadPref();
                    }
                }
            }
        };

        MSDictApp.setDialogTheme(this);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.download_database);

        View layout = View.inflate(this, R.layout.dialog_download, null);
        dialog.setView(layout);

        dialog.setNegativeButton(R.string.later, downloadListener);
        dialog.setPositiveButton(R.string.download, downloadListener);
        downloadDialog = dialog.create();
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Null means the dismissal was already handled; otherwise the checkbox in the
                // inflated dialog_download layout is read.
                if (downloadDialog == null) {
                    return;
                }
                CheckBox dontAskAgain = downloadDialog.findViewById(R.id.dont_ask_again);
                // Read on dismiss, so the don't-ask-again choice counts for either button and for
                // a cancel.
                if (dontAskAgain.isChecked()) {
                    PopupManager.setDownloadPromptSuppressed(MainActivity.this, true);
                }
                downloadDialog = null;
            }
        });
        downloadDialog.show();

        return true;
    }



    /**
     * Acts only when DictionaryTreeUtil reports downloads, then uses the same replace-by-tag steps
     * as showCacheIndexDialog for a RemapProgressDialog.
     */
    public void showCacheDialog() {
        boolean hasDownloads = DictionaryTreeUtil.hasDownloads(this);
        if (hasDownloads) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Removes old dialog
            Fragment state = fm.findFragmentByTag(RemapProgressDialog.class.getCanonicalName());
            if (state != null) {
                ft.remove(state);
            }
            offlineDialog = new RemapProgressDialog();
            if (!isFinishing()) {
                try {
                    ft.add(offlineDialog, RemapProgressDialog.class.getCanonicalName());
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    /**
     * Runs only while resumed: rebuilds the drawer menu, refreshes search state and the current
     * page, and may offer the download prompt. Reached from onLicenseVerified, setRegistered and
     * the task started in onCreate.
     */
    @Override
    protected void onPremiumChanged() {
        if (isResumed()) {
            drawerList.setAdapter(new MenuListAdapter(this));
            updateSearchState();

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
            if (fragment instanceof DictionaryInfo.Refreshable) {
                ((DictionaryInfo.Refreshable) fragment).refresh();
            }
            if (fragment instanceof BaseViewerFragment) {
                ((BaseViewerFragment) fragment).onPremiumChanged();
                ((BaseViewerFragment) fragment).onCardsChanged();
            }

            // Exhausted means started but no longer active: a user whose trial ended gets no
            // download prompt, while a free user or one in an active trial gets it if PopupManager
            // allows.
            boolean trialExhausted = MSDictApp.isTrialStarted(this) && !MSDictApp.isTrialActive(this);
            boolean trialOrFreeUser = MSDictApp.isTrialUser(this) || MSDictApp.isFreeUser(this);
            if (trialOrFreeUser && !trialExhausted && PopupManager.shouldShowDownloadPrompt(this)) {
                PopupManager.PopupType action = PopupManager.PopupType.Download;
                handlePromoAction(action, null);
                PopupManager.downloadPrompted = true;
                dismissMainDialog();
            }
        }
    }

    /**
     * Opens the word of the day of the picked date.
     */
    public void showDatePicker(long millis) {
        // Starts the picker at the given time's day; month is zero-based in both Calendar and
        // DatePicker, so it passes through unchanged.
        final Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // set(year, month, day) keeps the hour and minutes of the original time.
                date.set(year, month, day);
                showWordOfDay(date.getTimeInMillis());
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onLicenseVerified() {
        onPremiumChanged();
    }

    /**
     * Shown when the download-completed broadcast arrives.
     */
    public void showDownloadComplete() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.download_completed_title);
        dialog.setMessage(R.string.download_completed_message);
        dialog.setNeutralButton(android.R.string.ok, null);
        dialog.create().show();
    }

    /**
     * Expects the drawer adapter to be the MenuListAdapter set in onResume and onPremiumChanged.
     */
    @Override
    protected void reloadMenu() {
        ((MenuListAdapter) drawerList.getAdapter()).reload();
    }

    /**
     * Collects the entries around the one referenced by the given key.
     *
     * @param adapter adapter holding the entries
     * @param selectedKey key of the selected entry
     * @param keys the list that will be updated with the keys of all the entries found
     * @return index of the selected entry in the list, or -1 if it was not found
     */
    public int collectNearbyEntries(SearchResultsAdapter adapter, String selectedKey, ArrayList<String> keys) {
        int contentIndex = -1;
        if (adapter != null && selectedKey != null) {
            // The selected entry's row comes from a binary search on its idx value over all rows.
            int entryIndex = parseIndexParam(selectedKey);
            int totalCount = adapter.computeTotalCount();
            int entryPos = binarySearchPosition(entryIndex, adapter, 0, totalCount - 1);
            // Takes up to 35 rows each side, clamped to the list: position 10 in 200 rows gives
            // rows 0..45. A failed search leaves position -1, giving rows 0..34.
            int min = 35;
            int max = 35;
            int fromIndex = Math.max(0, entryPos - min);

            int toIndex = Math.min(adapter.getCount() - 1, entryPos + max);
            for (int index = fromIndex; index <= toIndex; index++) {
                // Only view type 0 rows hold entries; other rows are skipped, so the key list can
                // be shorter than the window.
                if (adapter.getItemViewType(index) == 0) {
                    String key = (String) adapter.getItem(index);
                    keys.add(key);
                    // Matched by exact string, so a selected key in another form is not found and
                    // the result stays -1.
                    if (key.equals(selectedKey)) {
                        contentIndex = keys.size() - 1;
                    }
                }
            }
        }

        return contentIndex;
    }

    public boolean maybeShowInterstitial(Context context) {
        if (!SettingsFacade.isAdsEnabled() && false) {
            TttLauncher.launch(this);
        }
        return false;
    }

    /**
     * The result comes back in onActivityResult under request code 4101 and goes to
     * handlePurchaseResult.
     */
    @Override
    public void startCardPayment() {
        Intent webStartIntent = new Intent(MainActivity.this, PayWithCardWebActivity.class);
        webStartIntent.putExtra("show_progress_bar", true);
        webStartIntent.putExtra("show_error_on_warning", false);
        startActivityForResult(webStartIntent, 4101);
    }

    /**
     * cancel also dismisses, which runs the dismiss listener and stores the don't-ask-again
     * choice. Called from onPause.
     */
    public void cancelDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.cancel();
        }
    }

    /**
     * Opens the lookup dialog as a search without a query.
     */
    public void showLookup() {
        showSearch(null);
    }

    public void showSearch(final String query) {
        showDictionaryDialog(query, "search");
    }

    /**
     * Any lookup dialog is closed now and the new one is added on the next loop pass; the help
     * flag is read at that point.
     */
    public void showDictionaryDialog(final String query, final String source) {
        dismissDictDialog();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                boolean shouldShowHelp = LookupDialogFragment.shouldShowHelp(MainActivity.this);
                ft.add(LookupDialogFragment.newInstance(query, source, shouldShowHelp), LookupDialogFragment.TAG);

                ft.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Shows the offline bar that hideOfferBar hides.
     */
    public void showSearchBar() {
        RelativeLayout bar = findViewById(R.id.edit_container).findViewById(R.id.offline_bar);
        bar.setVisibility(View.VISIBLE);
    }

    /**
     * Central dispatcher for the popup kinds PopupManager picks; the source string reaches only
     * the premium prompt, and unlisted kinds do nothing. action must not be null, as a switch on
     * an enum throws on null.
     */
    public void handlePromoAction(PopupManager.PopupType action, String source) {
        switch (action) {
            case GoPremium:
                showPremiumPrompt(source);
                break;
            case RemoveAds:
                showRemoveAds();
                break;
            case OfferApp:
                showOfferApp();
                break;
            case LicenseAgreement:
                showLicenseAgreement();
                break;
            case Interstitial:
                maybeShowInterstitial(this);
                break;
            case Rate:
                // Show "Rate us" dialog
                showRateDialog();
                // RatePreferences restarts its launch-date count after this case whether or not
                // the rate dialog was enabled.
                RatePreferences.resetFirstLaunchDate();
                break;
            case Download:
                showDownloadDialog();
                break;
            case NoInternetConnection:
                DialogHelper.showNoConnectionDialog(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void showChooserDialog(ArrayList<String> keys) {
        // The payment method dialog is closed before the superclass shows the chooser.
        dismissCacheDialog();
        super.showChooserDialog(keys);
    }

    /**
     * Returns true only when registration with a key from the key file was started. A missing file
     * is recorded in predefined-key-checked so it is not read again; with a key but no network
     * nothing is stored, so the check repeats next time.
     */
    boolean maybeRegisterPredefinedKey(LookupManager lm) {
        boolean result = false;

        if (lm != null && lm.hasIndex()) {
            ensureReady();

            RegistrationManager rm = RegistrationManager.getInstance();
            if (!rm.isRegistered()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                final String PREDEFINED_KEY_CHECKED = "predefined-key-checked";

                boolean checked = prefs.getBoolean(PREDEFINED_KEY_CHECKED, false);
                // check for predefined registration key if not already checked
                if (!checked) {
                    String key = rm.readKeyFile();
                    if (key == null) {
                        // no key file found - don't check again
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PREDEFINED_KEY_CHECKED, true);
                        editor.commit();
                    } else {
                        boolean canRegister = AppUtils.isNetworkConnected(this);
                        if (canRegister) {
                            // register now
                            RegistrationController registrar = new RegistrationController(this);
                            registrar.startRegistration(key);

                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Online: the rate dialog when enabled, else the store page. Offline: the connectivity popup,
     * with false returned. Any exception is printed and gives false.
     */
    public boolean handleRateAction() {
        boolean result = false;
        try {
            if(NetworkUtils.isOnline(this)) {
                if (SettingsFacade.isRateDialogEnabled()) {
                    result = showRateDialog();
                } else {
                    result = openMarketPage();
                }
            } else {
                PopupManager.PopupType connectionAction =
                        PopupManager.getConnectivityAction(this, false);
                handlePromoAction(connectionAction, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }

        return result;
    }

    /**
     * Routes a clicked link: non-msdict schemes open externally; msdict links lose the scheme and
     * are tried as a locked premium dictionary, a contents link, a bookmark link, and finally an
     * article lookup, stopping at the first that returns true.
     */
    @Override
    public void showFragment(Fragment sourceFragment, String message) {
        ParsedQuery url = ParsedQuery.parse(message);

        if (url.getScheme() != null) {
            if (!url.getScheme().equalsIgnoreCase("msdict")) {
                // not a local link, open it in a web browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                startActivity(intent);
                return;
            }

            // strip the "msdict:" scheme
            message = message.substring(7);
            url = ParsedQuery.parse(message);
        }

        if (!handlePremiumDict(message, "Article_Popup")
                && !handleDictLink(message, url)
                && !handleBookmarkLink(message)) {
            pushLookupResult(sourceFragment, message);
        }
    }

    /**
     * Keeps the field and the view in step; the field is used again when the view is configured on
     * the next start.
     */
    public void setSearchLanguage(String language) {
        searchLanguage = language;
        if (searchView != null) {
            searchView.setLanguage(searchLanguage);
        }
    }

    public void showAdPremium() {
        showPremiumPrompt("Ad_Banner_Premium");
    }

    public void clearToolbarMenu() {
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }
    }

    /**
     * Uses the current lookup key, falling back to the first dictionary's. Tablets show it as a
     * floating dialog; phones embed it in the container under back stack name About, and
     * refreshBackStack turns an embedded one into a dialog once the layout is tablet.
     */
    public void showAboutDialog() {
        FragmentManager fm = getSupportFragmentManager();
        String lookupKey = LookupManager.getInstance(this).getCurrentLookup();
        String key = (lookupKey == null ?
                LookupManager.getInstance(this).getDictionaries()[0].getKey() : lookupKey);
        DialogFragment fragment = AboutDictionaryFragment.newInstance(key, false);

        if (DisplayUtils.isTabletLayout(this)) {
            fragment.show(fm, "AboutDictionaryFragment");
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment.setShowsDialog(false);
            replaceFragment(ft, R.id.main_container, fragment);
            ft.addToBackStack("About");
            ft.commit();
        }
    }

    /**
     * Builds a fresh unfiltered adapter for the key and takes up to 35 rows each side of the given
     * index as viewer pages; the page whose idx equals that index is selected, or page 0 when none
     * does. Index 3 gives rows 0..38.
     */
    public void showEntryAt(int unfilteredIndex, String key) {
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setHostActivity(this);
        adapter.setQuery(key);
        adapter.applyFilter("");

        ArrayList<String> keys = new ArrayList<>();
        int min = 35;
        int max = 35;
        int index = 0;
        int fromIndex = Math.max(0, unfilteredIndex - min);
        int toIndex = Math.min(adapter.getCount() - 1, unfilteredIndex + max);
        for (int ix = fromIndex; ix <= toIndex; ix++) {
            if (adapter.getItemViewType(ix) == 0) {
                keys.add((String) adapter.getItem(ix));
                if (parseIndexParam(keys.get(keys.size() - 1)) == unfilteredIndex) {
                    index = keys.size() - 1;
                }
            }
        }

        replaceMainFragment(ArticleViewerFragment.newInstanceForUrls(keys, index));
    }

    /**
     * Checked now and again on the next loop pass, so a remove-ads dialog added in between is not
     * added a second time.
     */
    public void showRemoveAds() {
        if (!isPromoBlocked() && !isPaywallShown()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isPromoBlocked() && !isPaywallShown()) {
                        try {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(new RemoveAdsDialogFragment(), RemoveAdsDialogFragment.TAG);
                            ft.commitAllowingStateLoss();
                        } catch (IllegalStateException exception) {
                        }
                    }
                }
            });
        }
    }

    public void adjustBottomMargin() {
        // 80 dp converted to pixels; onResultAvailable sets a different margin from fab_margin.
        int dp = (int) DisplayUtils.dpToPx(80.0F);
        setButtonBottomMargin(dp);
    }

    /**
     * A viewer with one page and no neighbours to swipe to.
     */
    public void showSingleWord(String word) {
        ArrayList<String> list = new ArrayList<>();
        list.add(word);
        replaceMainFragment(ArticleViewerFragment.newInstanceForUrls(list, 0));
    }

    /**
     * On a touch-down outside the focused EditText's visible rectangle, focus is cleared and the
     * keyboard hidden; the event still goes on to super, so the touch reaches its target as well.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();

            if (view instanceof EditText) {
                Rect r = new Rect();
                view.getGlobalVisibleRect(r);
                int rawX = (int) ev.getRawX();
                int rawY = (int) ev.getRawY();

                if (!r.contains(rawX, rawY)) {
                    // user touched outside the focused EditText. hide the soft
                    // keyboard
                    view.clearFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Decides what accepting a download does: cache location type 1 shows an unavailable notice;
     * with an index, free users get the current popup, pro users offline get the connectivity
     * popup, and pro users online start DownloadService with START. Otherwise nothing happens.
     */
    void handleDatabaseUpdate() {
        LookupManager lm = LookupManager.getInstance(this);
        if (lm.getCacheLocationType(this) == 1) {
            MSDictApp.setDialogTheme(this);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.download_unavailable_title);
            dialog.setMessage(R.string.download_unavailable_message);
            dialog.setNeutralButton(android.R.string.ok, null);
            dialog.show();
        } else if (lm.hasIndex()) {
            boolean free = (!lm.isProUser(this));
            if (free) {
                handlePromoAction(PopupManager.getCurrentAction(this), "Settings_Download");
            } else {
                boolean networkError = (!NetworkUtils.isOnline(this));
                if (networkError) {
                    PopupManager.PopupType connectionAction =
                            PopupManager.getConnectivityAction(this, false);
                    handlePromoAction(connectionAction, "Settings_Download");

                } else {
                    startService(new Intent("com.fenlerel.msdict.START", null, this, DownloadService.class));
                }
            }
        }
    }

    /**
     * Like showEntryAt, but the centre row is found by binary search on the key over the word
     * source; when the key is not found the viewer gets only encodedPath as its single page.
     */
    public void showAutocomplete(String key, String filename, String encodedPath,
                                 ProgressListener listener) {
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setHostActivity(this);
        adapter.setQuery(filename);
        adapter.applyFilter("");

        ArrayList<String> keys = new ArrayList<>();
        int min = 35;
        int max = 35;
        int index = 0;
        // Searches the whole word source, slots 0 to count-1.
        int unfilteredIndex = binarySearchEntry(key, adapter.getWordSource(), 0, adapter.getWordSource().getWordCount() - 1);
        if (unfilteredIndex != -1) {
            int fromIndex = Math.max(0, unfilteredIndex - min);
            int toIndex = Math.min(adapter.getCount() - 1, unfilteredIndex + max);
            for (int ix = fromIndex; ix <= toIndex; ix++) {
                if (adapter.getItemViewType(ix) == 0) {
                    keys.add((String) adapter.getItem(ix));
                    if (parseIndexParam(keys.get(keys.size() - 1)) == unfilteredIndex) {
                        index = keys.size() - 1;
                    }
                }
            }
        } else {
            keys.add(encodedPath);
        }

        replaceMainFragment(ArticleViewerFragment.newInstanceForUrls(keys, index));
    }

    /**
     * Searches with the current search view text; searchView must already be set.
     */
    public void searchCurrentQuery() {
        searchWithQuery(searchView.getQuery().toString());
    }

    @Override
    public void onNothing() {
    }

    /**
     * When the dictionary differs from the current lookup it is loaded asynchronously and the
     * entry is shown from the callback; otherwise it is shown at once.
     */
    public void openEntryOfDict(final int unfilteredIndex, final String dictionary) {
        LookupManager lm = LookupManager.getInstance(this);
        if (lm.isNewQuery(dictionary)) {
            lm.lookupAsync(this, dictionary, new Runnable() {
                @Override
                public void run() {
                    showEntryAt(unfilteredIndex, dictionary);
                }
            });
        } else {
            showEntryAt(unfilteredIndex, dictionary);
        }
    }

    public void searchWithQuery(String query) {
        showSearchFragment(query, false);
    }


    /**
     * After the base handling, offline data spanning several dictionaries is cleared, which also
     * recreates the activity; an open article is told it was unloaded.
     */
    @Override
    public void onPurchaseReceived(String uuid, String sku) {
        super.onPurchaseReceived(uuid, sku);

        LookupManager lm = LookupManager.getInstance(this);
        if (lm.isOfflineMode() && lm.hasMultipleDicts()) {
            resetAppData();
        }

        Fragment mainFragment = getMainFragment();
        if (mainFragment instanceof ArticleViewerFragment) {
            ((ArticleViewerFragment)mainFragment).onArticleUnloaded();
        }
    }

    public void showTttSettings() {
        replaceMainFragment(TTTSettingsFragment.newInstance());
    }

    /**
     * Reuses a results page already in the container, else creates one at the search view's left
     * edge and pushes it under the class-name back stack entry. It is then shown, its scope bar
     * turned on and its text set; focus asks for keyboard focus on the next loop pass.
     */
    public void showSearchFragment(String query, boolean focus) {
        FragmentManager fm = getSupportFragmentManager();
        int searchViewCurrentLeft = searchView.getLeft();
        int resourceId = R.id.main_container;
        final Fragment currentMain = fm.findFragmentById(resourceId);

        if (currentMain instanceof SearchResultsFragment) {
            searchFragment = (SearchResultsFragment) currentMain;
        } else {
            searchFragment = SearchResultsFragment.newInstance(query, searchViewCurrentLeft);
            FragmentTransaction ft = fm.beginTransaction();
            // The tag identifies the fragment; the back stack name below is the class name that
            // clearSearchFragment pops by.
            replaceWithTag(ft, resourceId, searchFragment, "msdict_search_fragment");
            String TAG = SearchResultsFragment.class.getCanonicalName();
            ft.addToBackStack(TAG);
            ft.commitAllowingStateLoss();
        }

        // Show the fragment before anything else
        fm.beginTransaction().show(searchFragment).commitAllowingStateLoss();

        searchFragment.setScopeBarVisible(true);

        searchFragment.setSearchText(query);

        if (focus) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getSearchView().requestFocus();
                    // Toggled, so an already visible keyboard would be hidden instead.
                    toggleKeyboard();
                }
            });
        }
    }

    public void onDataReady() {
        // Marks new data so the article viewer uses default back handling until onResultAvailable
        // clears the flag.
        pendingRefresh = true;
        updateSearchState();
    }

    /**
     * 0 when there is at most one dictionary or the current key is the first dictionary's; any
     * other current key gives 1. With two or more dictionaries the current key must not be null.
     */
    public int getLanguageIndex() {
        Dictionary[] dicts = LookupManager.getInstance(this).getDictionaries();
        if (dicts.length <= 1 || MSDictApp.getCurrentDictionaryKey(this).equals(dicts[0].getKey())) {
            return 0;
        } else {
            return 1;
        }
    }

    public void showEmptySearch(boolean hasFocus) {
        showSearchFragment("", hasFocus);
    }

    @Override
    public void onInAppStateChanged(String message) {
        // After the billing state changes, the startup popup for the current intent action is
        // shown unless finishing.
        super.onInAppStateChanged(message);
        if (!isFinishing()) {
            handlePromoAction(PopupManager.getStartupIntentAction(this, getIntent().getAction()), "On_Startup");
        }
    }

    @Override
    protected void initBilling(boolean withInitCheck) {
        if (!isFinishing()) {
            // The startup popup is chosen before the superclass sets up billing.
            handlePromoAction(PopupManager.getIntentAction(this, getIntent().getAction()), "On_Startup");
        }

        super.initBilling(withInitCheck);
    }

    /**
     * Counts every opened page. Over the word limit the back stack is cleared; offline while
     * isDictionaryMissing is false, the index is prepared and then the connectivity popup shown;
     * otherwise the article popup is shown unless settings hide it.
     */
    @Override
    public void recordPage(String message, long duration) {
        boolean limited = WordCounter.shouldLimitWord(this, message);
        WordCounter.countWordOpen(this, message);
        if (limited) {
            // Posted to the main looper so the back stack work runs on the UI thread whichever
            // thread calls this.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    clearBackStack();
                }
            });
        } else if (!NetworkUtils.isOnline(this) && !isDictionaryMissing(this)) {
            LookupManager.prepareIndex(this, message, new Runnable() {
                @Override
                public void run() {
                    PopupManager popup = null;
                    // getConnectivityAction is static, so calling it through the null variable
                    // does not dereference it.
                    PopupManager.PopupType connectionAction = popup.getConnectivityAction(MainActivity.this, true);
                    handlePromoAction(connectionAction, "Article_Popup");
                }
            });
        } else {
            SettingsReader reader = null;
            if (!reader.isHideArticlePopups(MainActivity.this)) {
                PopupManager popup = null;
                PopupManager.PopupType action = popup.getArticleAction(MainActivity.this);
                handlePromoAction(action, "Article_Popup");
            }
        }
    }

    public void setTitleVisible(boolean visible) {
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) {
            if (visible) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Online: opens the help URL from UrlBuilder, with a toast when no browser can handle it.
     * Offline: the connectivity popup.
     */
    public void openHelp() {
        if(NetworkUtils.isOnline(this)) {
            try {
                String url = UrlBuilder.buildUrl(this);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No application can handle this request."
                        + " Please install a webbrowser",  Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            PopupManager.PopupType connectionAction =
                    PopupManager.getConnectivityAction(this, false);
            handlePromoAction(connectionAction, null);
        }
    }

    /**
     * Called when registration finishes. The predefined key is marked checked either way. Success
     * resets multi-dictionary data and recreates the activity; failure with no dictionaries
     * finishes it. onPremiumChanged runs last in both cases but acts only while resumed.
     */
    @Override
    public void setRegistered(boolean registered) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String PREDEFINED_KEY_CHECKED = "predefined-key-checked";

        // mark as checked
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREDEFINED_KEY_CHECKED, true);
        editor.commit();

        updateSearchState();

        if (registered) {
            if (LookupManager.getInstance(this).hasMultipleDicts()) {
                resetAppData();
            }

            restartActivity();

            dismissMainDialog();
        } else {
            int count = DictionaryInfo.getInstance(this).getCount();
            if (count <= 0) {
                finish();
            }
        }

        // recreate menu depending on registration state
        onPremiumChanged();
    }

    /**
     * Like openHelp but with the testing URL, and offline it returns right after the connectivity
     * popup.
     */
    public void openFeedback() {
        if(!NetworkUtils.isOnline(this)) {
            PopupManager.PopupType connectionAction = PopupManager.getConnectivityAction(this, false);
            handlePromoAction(connectionAction, null);
            return;
        }

        try {
            String url = UrlBuilder.getTestingUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No application can handle this request."
                    + " Please install a webbrowser",  Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    public void onSearchEmpty(String query) {
    }

    @Override
    public boolean onNotificationHandled(BaseFragment fragment) {
        return false;
    }

    @Override
    public void onDialogDismissed() {
        // Pagination and the offline switch are refreshed whenever a dialog reports it closed.
        updateSearchState();
        updateOfflineSwitch();
    }

    /**
     * Tries each base URL in order and stops at the first that an activity accepts; failures are
     * printed and the next URL is tried. A null list does nothing.
     */
    void openFirstUrl() {
        if (DictionaryUrls.baseUrls == null) {
            return;
        }

        // open the first URL that can be handled
        for (String url : DictionaryUrls.baseUrls) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOfferApp() {

        showOfferApp();
    }

    public void showRecent(Fragment fragment) {
        // RecentFragment receives position -1 in its arguments.
        showRecentAt(fragment, -1);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Kept so replaceMainFragment can finish it before changing pages.
        actionMode = mode;

        super.onActionModeStarted(mode);
    }

    /**
     * Request 4101 is the card payment from startCardPayment; 2084 rechecks overlay permission;
     * every other result closes the payment method dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4101) {
            handlePurchaseResult(resultCode, data);
        } else if (requestCode == 2084) {
            // Settings.canDrawOverlays requires API 23.
            if (Settings.canDrawOverlays(this)) {
                MSDictApp.onOverlayPermissionGranted(this);
            }
        } else {
            dismissMainDialog();
        }
    }

    /**
     * Connects the viewer's history and the word-of-the-day date listener to this activity as each
     * fragment is attached, including after recreation.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof ArticleViewerFragment) {
            ArticleViewerFragment avf = (ArticleViewerFragment) fragment;
            avf.setHistory(this);
        } else if (fragment instanceof DateArticleFragment) {
            ((DateArticleFragment) fragment).setDateListener(this);
        }
    }

    /**
     * Order matters: an open drawer closes first; otherwise an article with its own history goes
     * back inside itself; only then does normal back run. IllegalStateException, as after state is
     * saved, is printed and swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            } else {
                final Class<ArticleFragment> IMPL = ArticleFragment.class;
                FragmentManager fm = getSupportFragmentManager();
                Fragment currentMain = fm.findFragmentById(R.id.main_container);
                if (IMPL.isInstance(currentMain)) {
                    ArticleFragment af = (ArticleFragment) currentMain;

                    if (af.canGoBack()) {
                        af.goBack();
                        return;
                    }
                }

                // At one stack entry on phones the search text is cleared before that entry is
                // popped.
                if (fm.getBackStackEntryCount() == 1) {
                    boolean tabletLayout = DisplayUtils.isTabletLayout(this);
                    if (!tabletLayout) {
                        clearSearchQuery();
                    }
                }

                // Opened from another app to look up and return: with the stack and intent
                // cleared, the superclass back has nothing to pop and finishes the activity.
                if (getIntent().getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", false)) {
                    clearBackStack();
                    clearIntent();
                }

                super.onBackPressed();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    /**
     * Forces the switch off while a download runs, for a pro user when isDictionaryMissing is
     * false (offering the download), or for a non-pro user (premium prompt), then stores the final
     * state so the preference matches the switch.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LookupManager lman = LookupManager.getInstance(this);
        if (DownloadService.isDownloading()) {
            // Unchecking from inside the listener runs this method once more with the switch off;
            // that nested call stores false as well.
            buttonView.setChecked(false);
            Toast.makeText(this, "The database is currently downloading!", Toast.LENGTH_LONG).show();
        } else if (lman.isProUser(this) && !isDictionaryMissing((this))) {
            buttonView.setChecked(false);
            PopupManager.PopupType action = PopupManager.PopupType.Download;
            handlePromoAction(action, null);
        } else if (!lman.isProUser(this)) {
            buttonView.setChecked(false);
            showPremiumPrompt("Offline_Mode");
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("offline_switch", buttonView.isChecked())
                .commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The drawer toggle receives the change after the superclass handles it.
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the views, then adds the back stack listener. A fresh start shows Home, optionally
     * the search page on top, and runs those transactions before loadAndStart; a restored start
     * only marks the intent as already handled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MSDictApp.debugMode) {
            StrictMode.enableDefaults();
        }

        // Returning from a lookup started by another app: fragments other than the last are
        // removed before the views are built.
        if (getIntent().getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", false)) {
            removeExtraFragments();
        }

        initViews();

        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Turn on media stream when this app is in the foreground
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The runnable handed to BackgroundTask hops to the UI thread for onPremiumChanged, which
        // acts only while resumed.
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPremiumChanged();
                    }
                });
            }
        });

        if (savedInstanceState == null) {
            updateStarted = false;
            pendingRefresh = false;
            // Phones are held in portrait; tablets keep rotation.
            if (!DisplayUtils.isTabletLayout(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // starting_point true opens the search page above Home, so back returns to Home.
            boolean homePref = prefs.getBoolean("starting_point", false);

            showHomeFragment();

            if (homePref) {
                showHomeSearch();
            }

            // Runs both transactions now so the container holds its page before loadAndStart.
            getSupportFragmentManager().executePendingTransactions();

            loadAndStart();

            TttPrefs.initialize(this);
        } else {
            intentPending = false;
        }
    }


    @Override
    public void onDestroy() {
        // The view tree is recycled after the superclass call; System.gc only requests a
        // collection.
        super.onDestroy();

        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);

        searchMenuItem = null;
        searchFragment = null;

        recycleView(findViewById(R.id.root_layout));
        System.gc();
    }

    /**
     * Dispatches on the row id, not its position; the ids match those of updateDrawerSelection.
     * Most pages are pushed with a back stack name, while Home clears the stack and is added
     * without one. The drawer closes for any nonzero id.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentMainFragment = fm.findFragmentById(R.id.main_container);
        String analytics = "NONE";

        if (id == 503) {
            analytics = "ABOUT";
            showAboutDialog();
        } else if (id == 502) {
            analytics = "HELP";
            openHelp();
        } else if (id == 104) {
            analytics = "GO_PREMIUM";
            showPremiumPrompt("Drawer_Menu");
        } else if (id == 301) {
            analytics = "WORD_DAY";
            showWordOfDay(Calendar.getInstance().getTimeInMillis());
        } else if (id == 102) {
            analytics = "SPECIAL_TOPICS";

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            int layout = R.id.main_container;

            Fragment fragment = new SwipeCapableFragment();
            replaceFragment(ft, layout, fragment);

            String tag = SwipeCapableFragment.class.getCanonicalName();
            ft.addToBackStack(tag);

            ft.commit();
        } else if (id == 201) {
            analytics = "RECENT";
            showRecent(currentMainFragment);
        } else if (id == 202) {
            analytics = "FAVORITES";
            showFavorites(currentMainFragment);
        } else if (id == 100) {
            analytics = "HOME";
            // The stack is emptied before Home replaces the container, so Home becomes the root
            // page.
            clearBackStack();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            int layout = R.id.main_container;
            replaceFragment(ft, layout, new HomeFragment());
            ft.commit();
            // The search view is set up again and its text emptied.
            setupSearchView();
            clearSearchQuery();
        } else if (id == 101) {
            analytics = "DICTIONARY";
            showHomeSearch();
        } else if (id == 501) {
            analytics = "SETTINGS";

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            int layout = R.id.main_container;
            replaceFragment(ft, layout, new SettingsFragment());
            ft.addToBackStack("Settings");
            ft.commit();
        } else if (id == 401) {
            analytics = "RATE";
            handleRateAction();

        } else if (id == 402) {
            analytics = "SHARE";
            ShareDialog.share(this);
        } else if (id == 504) {
            analytics = "HELP_AND_FEEDBACK)";

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            int layout = R.id.main_container;
            replaceFragment(ft, layout, new FeedbackFragment());
            String tag = FeedbackFragment.class.getCanonicalName();
            ft.addToBackStack(tag);
            ft.commit();
        }

        String analyticsMessage = "Navigation_Drawer_" + analytics;
        if (id != 0) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Typing a printable key outside the search field expands the search item and starts the query
     * with that character; Tab is left to focus navigation, and nothing happens while
     * searchMenuItem is null.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (super.onKeyDown(keyCode, event)) {
            return true;
        }

        if (getCurrentFocus() != searchView &&
                event.getUnicodeChar() != 0) {
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                return false;
            }

            if (searchMenuItem != null) {
                searchMenuItem.expandActionView();

                // The key's character as a one-letter string, e.g. "a" for the A key without
                // shift.
                String code = (char) event.getUnicodeChar() + "";
                searchView.setQuery(code, false /* submit */);
                searchView.requestFocus();
                return true;
            }
        }

        return false;
    }

    /**
     * Routes every intent. Promo notifications and the word of the day are handled at once, TTT
     * actions open their pages, and other intents wait under intentPending while not resumed.
     * handleIntentOnResume also calls this with getIntent() to replay a waiting intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();

        if (drawerLayout != null) {
            // Gravity.LEFT here and Gravity.START in onBackPressed name the same drawer in
            // left-to-right layouts.
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

        boolean isNotification = "com.fenlerel.msdict.intent.action.BUY".equals(action) ||
                "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action) ||
                "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action);

        if (isNotification) {
            RegistrationManager.start(this);
            RegistrationManager rm = RegistrationManager.getInstance();
            if (rm != null && !rm.isTrialExhausted()) {
                dismissMainDialog();
            }
            // The stored intent is reduced to its action plus the target screen, so a later replay
            // does not carry the other extras.
            resetIntentWithAction(action);

            // While not resumed the prompt waits: intentPending makes the next replay run this
            // branch again.
            if (isResumed()) {
                if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
                    showPremiumPrompt("Notification_Bulk");
                    clearIntent();
                } else {
                    String key = null;
                    if ("com.fenlerel.msdict.intent.action.BUY".equals(action)) {
                        key = "Notification_Trial";
                    } else if ("com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
                        key = "Notification_Personal";
                    }
                    // key is null for any other action, but only BUY and PERSONAL_PROMO reach this
                    // branch.
                    showPremiumPrompt(key);
                    clearIntent();
                }
                intentPending = false;
            } else {
                intentPending = true;
            }
        } else if ("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
            RegistrationManager.start(this);
            RegistrationManager rm = RegistrationManager.getInstance();
            if (rm != null && !rm.isTrialExhausted()) {
                dismissMainDialog();
            }
            dismissOfferDialog();
            // Resets the daily word counter if a new day began, passing false as the
            // on-search-screen flag.
            WordCounter.resetIfNewCounterDay(this, false);
            handleWordOfDayIntent(action);
        } else if ("com.fenlerel.msdict.intent.action.TTT".equals(action)) {
           showTttSettings();
        } else if ("com.fenlerel.msdict.intent.action.TTT_TRANSLATE".equals(action)) {
            showHomeSearch();
        } else if (!isResumed()) {
           intentPending = true;
           setIntent(intent);
        } else {
            // getIntent() still returns the previous intent here; this branch does not store the
            // new one.
            if (!WordCounter.isLimitReached(this) && getIntent().getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_RETURN_TO_APP", false)) {
                removeExtraFragments();
            }
            intentPending = false;
            int flags = intent.getFlags();
            // CLEAR_TOP pops back through the first entry inclusively, which empties the stack.
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                FragmentManager fm = getSupportFragmentManager();
                try {
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (action != null) {
                if (action.equals(Intent.ACTION_SEARCH)) {
                    handleSearchIntent(intent);
                } else if (action.equals(Intent.ACTION_VIEW) || action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")
                        || action.equals("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY")) {
                    handleDataIntent(intent);
                } else if (action.equals("com.fenlerel.msdict.intent.action.LOCATE")) {
                    handleLocateIntent(intent);
                } else if (action.equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")) {
                    showTttSettings();
                } else if (action.equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG")) {
                    showCacheIndexDialog(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            showCacheDialog();
                        }
                    });
                } else if (action.equals("com.fenlerel.msdict.intent.action.SHOW_LOOKUP")) {
                    showLookup();
                } else if (action.equals("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD")) {
                    // The clipboard is read later, in onWindowFocusChanged.
                    clipboardLookup = true;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onHomeSelected();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On every pause an open download prompt is cancelled, the search page popped and the
     * broadcast receiver removed.
     */
    @Override
    public void onPause() {
        MSDictApp.onActivityPaused();

        resumed = false;

        cancelDownloadDialog();

        clearSearchFragment();

        unregisterDbReceiver();

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Request 1 triggers the startup popup. Afterwards a key saved by onKeyReceived is registered
     * when storage permission is present and the key is valid.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            handlePromoAction(PopupManager.getShowAction(this, getIntent().getAction()), "On_Startup");
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (AppUtils.hasStoragePermission(this)) {
            if (pendingKey != null && RegistrationManager.isValidKey(pendingKey)) {
                RegistrationController registrar = new RegistrationController(this);
                registrar.startRegistration(pendingKey);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the language that onSaveInstanceState stored under the same key.
        searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");

        if (savedInstanceState.containsKey("search-term")) {
            if (searchView != null) {
                // Submit is true, so the saved text also runs the search view's submit path.
                searchView.setQuery(savedInstanceState.getString("search-term"),
                        true);
            }
        }
    }

    /**
     * Rebuilds the drawer and runs pending registration popups, then replays a waiting intent only
     * when an index exists or the action is one of three that work without one; afterwards the
     * drawer selection, search action and broadcast receiver are set up.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        MSDictApp.onActivityResumed();

        if (drawerList != null) {
            drawerList.setAdapter(new MenuListAdapter(this));
        }

        int versionCode;
        // A version code of 0 or less skips the rate check.
        if ((versionCode = AppUtils.getVersionCodeQuietly(this)) > 0) {
            RatePreferences.shouldShowRate(PreferenceManager.getDefaultSharedPreferences(this), versionCode);
        }

        getIntent().getAction();
        LookupManager lman = LookupManager.getInstance(this);

        if (RegistrationGate.isPending(this)) {
            dismissOfferDialog();
            PopupManager.onStart(this);
        }

        updateSearchState();

        if (lman.hasIndex() ||
                "com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG".equals(getIntent().getAction()) ||
                "com.fenlerel.msdict.intent.action.SHOW_LOOKUP".equals(getIntent().getAction()) ||
                "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(getIntent().getAction())) {
            handleIntentOnResume();
        }

        // Highlight the selected item
        updateDrawerSelection();

        handleSearchAction();

        registerDbReceiver();

        WordCounter.resetIfNewCounterDay(this, isOnSearchScreen());

        PromoPrefs.checkAndUpdateShown(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Language and search text are saved before the superclass call.
        outState.putString("MainActivity.SearchLanguage", searchLanguage);

        if (searchView != null) {
            outState.putString("search-term", searchView.getQuery().toString());
        }

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns false so the system search UI is not started; the toolbar search item is expanded
     * instead when present.
     */
    @Override
    public boolean onSearchRequested() {
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
        }

        return false;
    }

    /**
     * Without an index the first dictionary is opened before the superclass start. The search view
     * is configured on each start because onStop removes its query listener.
     */
    @Override
    public void onStart() {
        if (!LookupManager.getInstance(this).hasIndex()) {
            LookupManager.getInstance(this).lookupFirst();
        }
        super.onStart();

        refreshBackStack();

        configureSearchView(getSearchView());
    }

    @Override
    public void onStop() {
        if (searchView != null) {
            searchView.removeCallbacks(queryRunnable);

            searchView.setOnQueryTextListener(null);
        }
        // The static stopTask runs once on the next loop pass and is cleared, so it does not run
        // again on a later stop.
        if (stopTask != null) {
            new Handler().post(stopTask);
            stopTask = null;
        }
        super.onStop();
    }

    /**
     * The clipboard lookup set by the clipboard action waits until the window has focus. Recent
     * Android versions only let the focused app read the clipboard, so the copied text is read
     * here and looked up.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (clipboardLookup) {
            // The back stack is emptied first; null clipboard text means no lookup runs.
            clearBackStack();
            clipboardLookup = false;
            String copied = AppUtils.getClipboardText(this);
            if (copied != null)
                LookupManager.getInstance(this).lookupWord(this, copied);
        }
    }

    /**
     * A new RecentFragment with index under position in its arguments replaces the container under
     * back stack name Recent.
     */
    public void showRecentAt(Fragment currentMainFragment, int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment recentFragment = new RecentFragment();

        Bundle args = new Bundle();
        args.putInt("position", index);
        recentFragment.setArguments(args);

        replaceFragment(ft, R.id.main_container, recentFragment);
        ft.addToBackStack("Recent");

        ft.commit();
    }

    @Override
    public void onItemSelected(ArrayList<String> keys, int selectedIndex) {
        // Opens the viewer at the chosen entry through replaceMainFragment, as onSearchItems does.
        replaceMainFragment(ArticleViewerFragment.newInstanceForUrls(keys, selectedIndex));
    }

    public View getSearchBar() {
        return findViewById(R.id.search_bar);
    }

    /**
     * Always updates the drawer selection; on tablets an embedded About page is popped and shown
     * again as a floating dialog.
     */
    void refreshBackStack() {
        updateDrawerSelection();

        if(!DisplayUtils.isTabletLayout(this)) return;

        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);

        if (mainFragment instanceof AboutDictionaryFragment) {
            // onBackPressed pops the embedded page, then showAboutDialog shows the dialog form
            // because the layout is tablet.
            onBackPressed();
            showAboutDialog();
        }
    }

    @Override
    public void onSearchItems(ArrayList<String> keys, int selectedIndex) {
        replaceMainFragment(ArticleViewerFragment.newInstanceForUrls(keys, selectedIndex));
    }

    /**
     * Looks the view up by id on each call, so it works before and after the field is set.
     */
    public SearchView getSearchView() {
        return findViewById(R.id.search_view);
    }

    /**
     * Offline while isDictionaryMissing is false shows the connectivity popup; otherwise the page
     * for that time is pushed under the class-name back stack entry.
     */
    public void showWordOfDay(long currentTime) {
        if (!NetworkUtils.isOnline(this) && !isDictionaryMissing(this)) {
            PopupManager.PopupType connectionAction =
                    PopupManager.getConnectivityAction(this, true);
            handlePromoAction(connectionAction, null);
        }
        else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            DateArticleFragment fragment = DateArticleFragment.newInstance(currentTime);
            int layout = R.id.main_container;
            replaceFragment(ft, layout, fragment);
            String tag = DateArticleFragment.class.getCanonicalName();
            ft.addToBackStack(tag);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The word-of-the-day page is named in the bar by its headword, as on the Home card.
     */
    @Override
    public void onDateArticleLoaded(String articleUrl, ArticleFragment articleFragment) {
        // The idx in the article URL selects the label; a URL without idx leaves the title
        // unchanged.
        int index = LookupManager.parseIndex(articleUrl);
        if (index != -1) {
            setTitle(LookupManager.getInstance(this).getSubLabel(index));
        }
    }

    @Override
    public void setTitle(int titleId) {
        // The toolbar text view carries the title, since initViews turns off the action bar's own
        // title.
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setText(titleId);
        }

        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle("__ Fix blank screen __");
        TextView textView = findViewById(R.id.toolbar_title);
        if (textView != null) {

            textView.setText(title);
        }
        // The activity title ends as the given title, matching the toolbar text view.
        super.setTitle(title);

    }

    /**
     * Null or empty text is ignored. The normalized text is always stored, and it is put into the
     * search view only when the selecting view has focus, posted to the root layout.
     */
    @Override
    public void onTextSelected(String text, String source, boolean hasFocus) {
        if (text != null && text.length() > 0) {
            pendingQuery = TextNormalizer.normalize(text);

            if (hasFocus) {
                final View containerView = findViewById(R.id.root_layout);
                if (containerView != null) {
                    containerView.post(setQueryRunnable);
                }
            }
        }
    }

    public View getContentView() {

        return findViewById(R.id.content_view);
    }

    public void restartActivity() {
        // recreate runs the full lifecycle again; resetAppData and setRegistered both end here.
        recreate();
    }

    /**
     * After the base action: refreshes the menu, passes the action to a closable page, replays a
     * waiting intent, shows the resume popup, notifies the update listener, refreshes search state
     * and finally may start the update download.
     */
    @Override
    public void onAction() {
        super.onAction();
        invalidateOptionsMenu();

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (currentFragment instanceof MSDictApp.ClosableAction) {
            ((MSDictApp.ClosableAction) currentFragment).onAction();
        }

        handleIntentOnResume();

        if (!isFinishing()) {
            PopupManager.PopupType action = PopupManager.getResumeAction(this, getIntent().getAction());
            handlePromoAction(action, "On_Startup");
        }

        if (updateListener != null) {
            updateListener.onComplete();
        }

        updateSearchState();

        startUpdateIfNeeded();
    }


    public View getSearchContainer() {
        return findViewById(R.id.edit_container);
    }

    /**
     * Raises the FloatingActionButton above the bottom margin once a result is shown.
     */
    public void onResultAvailable(Object fragment, String message) {
        pendingRefresh = false;

        updateSearchState();
        int oldMargin = (int) getResources().getDimension(R.dimen.fab_margin);

        // The new margin is fab_margin plus 8 dp in pixels: for example a 16 dp margin at density
        // 2 gives 32 + 16 = 48 px.
        int dp = (int) DisplayUtils.dpToPx(8.0F);
        setButtonBottomMargin(oldMargin + dp);
    }

    public TextView getTitleText() {
        return findViewById(R.id.title_text);
    }

    /**
     * With storage permission a valid key is registered at once; without it the key waits in
     * pendingKey while permission is requested.
     */
    @Override
    public void onKeyReceived(String key) {
        if (AppUtils.hasStoragePermission(this)) {
            if (RegistrationManager.isValidKey(key)) {
                RegistrationController registrar = new RegistrationController(this);
                registrar.startRegistration(key);
            }
        } else {
            pendingKey = key;
            checkStoragePermission();
        }
    }


    public ImageView getLogoImage() {
        return findViewById(R.id.logo_image);
    }

    public void replaceFragment(FragmentTransaction ft, int layout, Fragment fragment) {
        replaceWithTag(ft, layout, fragment, null);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public ProgressBar getProgressBar() {
        return findViewById(R.id.progress_bar);
    }

    /**
     * Removes what is in the container within this transaction before the replace, then refreshes
     * the drawer selection; the transaction is not committed yet, so the back stack listener
     * updates the selection again once an entry is recorded.
     */
    public void replaceWithTag(FragmentTransaction ft, int layout,
                               Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();

        Fragment f = fm.findFragmentById(layout);
        if (f != null) {
            ft.remove(f);
        }

        if (tag == null) {
            ft.replace(layout, fragment);
        } else {
            ft.replace(layout, fragment, tag);
        }

        updateDrawerSelection();
    }

    public ImageView getIconImage() {
        return findViewById(R.id.icon_image);
    }

    /**
     * Clears the lookup cache and recent words, saves both, refreshes and saves the dictionary
     * tree, then recreates the activity.
     */
    public void resetAppData() {
        LookupManager.clearCache(this);
        RecentWords recent = RecentWords.getInstance(this);
        recent.clear();
        recent.save(this);

        DictionaryTreeUtil.getRoot(this).refresh();
        DictionaryTreeUtil.saveRoot(this);
        restartActivity();
    }

    public ImageView getRefreshImage() {
        return findViewById(R.id.refresh_image);
    }

    /**
     * With shouldShowKeyboard the back stack is emptied and the search view set up first. The text
     * is set without submit; the query listener then decides whether a search runs.
     */
    public void applyQuery(String query, boolean shouldShowKeyboard) {
        if (shouldShowKeyboard) {
            clearBackStack();

            setupSearchView();
        }
        getSearchView().setQuery(query, false);
        getSearchView().requestFocus();
    }
}
