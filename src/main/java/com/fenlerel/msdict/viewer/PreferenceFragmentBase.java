/*
 * Shows a framework PreferenceScreen inside a support-library Fragment by building a
 * PreferenceManager through its hidden constructor and calling its non-public methods by
 * reflection. onCreate creates the manager, and addPreferencesFromResource or setPreferenceScreen
 * installs a screen. That screen is bound to the ListView from onCreateView, either directly in
 * onActivityCreated or through a posted handler message if the screen arrives later; screenReady
 * and activityCreated decide which path is taken. Activity result, stop and destroy are forwarded
 * to the manager, and the screen's hierarchy state is saved and restored under
 * "android:preferences". Every reflective call swallows its exceptions, so a failure has no
 * visible effect.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragmentBase extends Fragment  {

    private PreferenceManager preferenceManager;
    private ListView listView;
    private boolean screenReady;
    private boolean activityCreated;

    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * fragment. Bind and focus work therefore runs after the current message finishes.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_BIND_PREFERENCES:
                    bindPreferenceScreen();
                    break;
                case MSG_REQUEST_FOCUS:
                    listView.focusableViewAvailable(listView);
                    break;
            }
        }
    };

    private static final int MSG_BIND_PREFERENCES = 1;
    private static final int MSG_REQUEST_FOCUS = 2;

    /**
     * Finds the ListView from the fragment's root view the first time it is needed and caches it.
     * Throws if the view does not exist yet or if the list id is missing or belongs to another
     * view type. The focus request is posted again each time the list is looked up anew.
     */
    private void ensureList() {
        if (listView != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        View rawListView = root.findViewById(android.R.id.list);
        if (rawListView == null) throw new RuntimeException(
                "Your content must have a ListView whose id attribute is " +
                        "'android.R.id.list'");
        if (!(rawListView instanceof ListView)) {
            throw new RuntimeException(
                    "Content has view with id attribute 'android.R.id.list' "
                            + "that is not a ListView class");
        }
        listView = (ListView) rawListView;
        handler.sendEmptyMessage(MSG_REQUEST_FOCUS);
    }

    /**
     * Does nothing while no screen has been installed.
     */
    private void bindPreferenceScreen() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.bind(getListView());
        }
    }

    private void postBindScreen() {
        // Skips posting if a bind is already queued, so repeated screen changes before the message
        // runs lead to one bind.
        if (!handler.hasMessages(MSG_BIND_PREFERENCES)) {
            handler.sendEmptyMessage(MSG_BIND_PREFERENCES);
        }
    }

    private  void checkPreferenceManager() {
        // The manager is null before onCreate, and it stays null if reflective construction failed
        // there.
        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
    }

    /**
     * Returns the {@link ListView} used to display the preferences.
     * @return The associated {@link ListView}.
     */
    public ListView getListView() {
        ensureList();
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers a screen that was installed before the activity existed; screens installed later
        // are bound through postBindScreen.
        if (screenReady) {
            bindPreferenceScreen();
        }
        activityCreated = true;
        if (savedInstanceState != null) {
            // Restoring happens after binding and reads the key written in onSaveInstanceState.
            Bundle container = savedInstanceState.getBundle("android:preferences");
            if (container != null) {
                PreferenceScreen ps = getPreferenceScreen();
                if (ps != null) {
                    ps.restoreHierarchyState(container);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(
                    "dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class});
            method.setAccessible(true);
            method.invoke(preferenceManager, requestCode, resultCode, intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(
                    new Class<?>[]{
                            Activity.class, int.class});
            constructor.setAccessible(true);
            // Needs getActivity to be non-null. If construction fails, preferenceManager stays
            // null, and later calls to addPreferencesFromResource will throw.
            preferenceManager = constructor.newInstance(getActivity(), 100);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView lv = new ListView(getActivity());
        lv.setVerticalScrollBarEnabled(false);
        lv.setId(android.R.id.list);
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 pixels. Giving the list the
        // id android.R.id.list is what lets ensureList find it.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        lv.setPadding(padding, 0, padding, 0);
        return lv;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            method.setAccessible(true);
            method.invoke(preferenceManager);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the cached list forces ensureList to look it up again in the next view.
        // Removing the queued messages stops a pending bind or focus request from reaching the
        // destroyed list.
        listView = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            Bundle container = new Bundle();
            preferenceScreen.saveHierarchyState(container);
            outState.putBundle("android:preferences", container);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            method.setAccessible(true);
            method.invoke(preferenceManager);
        } catch (Exception e) {
        }
    }

    /**
     * Inflates the given XML resource and adds the preference hierarchy to the current
     * preference hierarchy.
     *
     * @param preferencesResId The XML resource ID to inflate.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // Throws if onCreate has not created the manager. The current screen is passed as the root
        // for inflation, and if inflation fails the screen is left as it was.
        checkPreferenceManager();
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("inflateFromResource", new Class<?>[]{Context.class,
                    int.class, PreferenceScreen.class});
            method.setAccessible(true);
            setPreferenceScreen((PreferenceScreen) method.invoke(preferenceManager,
                    getActivity(), preferencesResId, getPreferenceScreen()));
        } catch (Exception e) {
        }
    }

    /**
     * Finds a {@link Preference} based on its key.
     *
     * @param key The key of the preference to retrieve.
     * @return The {@link Preference} with the key, or null.
     */
    public Preference findPreference(CharSequence key) {
        // Returns null before onCreate, or if the manager could not be created.
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    /**
     * Gets the root of the preference hierarchy that this fragment is showing.
     *
     * @return The {@link PreferenceScreen} that is the root of the preference hierarchy.
     */
    public PreferenceScreen getPreferenceScreen() {
        // Returns null when the manager is null, because invoking an instance method on a null
        // target throws and the exception is caught.
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            method.setAccessible(true);
            return (PreferenceScreen) method.invoke(preferenceManager);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sets the root of the preference hierarchy that this fragment is showing.
     *
     * @param preferenceScreen The root {@link PreferenceScreen} of the preference hierarchy.
     */
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("setPreferences", new Class<?>[]{PreferenceScreen.class});
            method.setAccessible(true);
            // A bind is scheduled only when the call returns true and the screen is non-null. If
            // the activity does not exist yet, onActivityCreated binds it instead.
            boolean result = (Boolean) method.invoke(preferenceManager, preferenceScreen);
            if (result && preferenceScreen != null) {
                screenReady = true;
                if (activityCreated) {
                    postBindScreen();
                }
            }
        } catch (Exception e) {
        }
    }
}
