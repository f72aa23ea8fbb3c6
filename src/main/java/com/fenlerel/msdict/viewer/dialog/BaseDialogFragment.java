/*
 * Abstract dialog fragment whose subclasses supply the content layout, a phone size and gravity,
 * tablet size caps and the dialog theme. onCreateDialog builds a titleless full-screen Dialog, and
 * onCreateView inflates the subclass layout into it. While the fragment is started, each layout
 * change of that view calls updateLayout to resize the window. Static helpers look up fragments by
 * tag, show adds the fragment even after state is saved, and every dismissal is passed to the host
 * activity if it listens.
 */
package com.fenlerel.msdict.viewer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenlerel.msdict.viewer.R;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Created in onCreate, so it is null before then; onStart and onStop add and remove this same
     * instance on the root view.
     */
    private OnLayoutChangeListener layoutListener;

    protected abstract int getLayoutId();

    /**
     * Compared with the screen width in pixels and passed unchanged to setLayout, so it is a pixel
     * value; getMaxHeight works the same way for height.
     */
    protected abstract int getMaxWidth();

    protected abstract int getMaxHeight();

    /**
     * Used only on non-tablets, passed straight to setLayout together with getHeight.
     */
    protected abstract int getWidth();

    protected abstract int getHeight();

    protected abstract int getGravity();

    public BaseDialogFragment() {
    }

    /**
     * Retrieves an existing fragment with the given tag.
     *
     * @return The fragment if exists, null otherwise.
     * @see FragmentManager#findFragmentByTag(String)
     */
    @Nullable
    public static Fragment findFragment(AppCompatActivity activity, String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager != null) {
            return fragmentManager.findFragmentByTag(tag);
        }

        return null;
    }

    protected static boolean isFragmentShown(AppCompatActivity activity, String tag) {
        Fragment fragment = BaseDialogFragment.findFragment(activity, tag);

        // A tag can match a fragment that is not yet, or no longer, added; only an added one
        // counts as shown.
        return fragment != null && fragment.isAdded();
    }

    protected boolean isTablet() {
        return getResources().getBoolean(R.bool.c);
    }

    /**
     * Runs on every layout change of the root view: tablets get the capped size, other devices the
     * subclass size and gravity.
     */
    protected void updateLayout() {
        if (isTablet()) {
            applyScaledSize();
        } else {
            applyDefaultSize();
        }
    }

    public void applyDefaultSize() {
        try {
            // Before the dialog or its window exists, getDialog or getWindow returns null; the
            // catch below turns that into a silent no-op.
            getDialog().getWindow().setLayout(getWidth(), getHeight());
            getDialog().getWindow().setGravity(getGravity());
        } catch (NullPointerException e) {
        }
    }

    public void applyScaledSize() {
        try {
            Configuration config = getResources().getConfiguration();
            float factor = getResources().getDisplayMetrics().density;

            // -1 equals MATCH_PARENT, so a side stays full size unless the screen exceeds the cap.
            int w = -1;
            int h = -1;

            // Example: 800 dp at density 2.0 is 1600 px; with a cap of 1000 the width becomes
            // 1000, with a cap of 2000 it stays -1.
            if (config.screenWidthDp * factor > getMaxWidth()) {
                w = getMaxWidth();
            }

            if (config.screenHeightDp * factor > getMaxHeight()) {
                h = getMaxHeight();
            }

            getDialog().getWindow().setLayout(w, h);
        } catch (NullPointerException e) {
        }
    }


    protected boolean usesBackground() {
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutListener = new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateLayout();
            }
        };
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Placeholder content; DialogFragment puts the view returned by onCreateView into the
        // dialog.
        RelativeLayout view = new RelativeLayout(getActivity());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        if (dialog.getWindow() != null) {

            // Subclasses return false here to keep the theme's window background instead of a
            // transparent one.
            if (usesBackground()) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // Starts full screen; updateLayout resizes it once the content is laid out.
            dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Host activities that implement OnDismissListener get every dismissal, whatever closed
        // the dialog.
        if (activity instanceof OnDismissListener) {
            ((OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (getView() != null && layoutListener != null) {
            // Removed on stop so a stopped dialog does not resize itself; onStart adds it again.
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            // commitAllowingStateLoss lets the dialog be added after the activity saved its state,
            // where commit would throw; the add may be lost if that state is restored.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // An IllegalStateException that is still raised is only logged, and the dialog is not
            // shown.
            Log.e(getClass().getCanonicalName(), "Failed to show MSDialogFragment with tag:" + tag);
        }
    }

}
