/*
 * Abstract dialog fragment that shows a subclass layout in a titleless, transparent window and
 * resizes that window whenever its content is laid out. onCreate creates the layout listener, and
 * onStart and onStop attach and detach it on the root view. Each layout change calls updateLayout,
 * which caps the size on tablets and fills the screen from the bottom on phones. Dismissal is
 * passed to a listener set with setDismissListener.
 */
package com.fenlerel.msdict.viewer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.viewer.R;

public abstract class SizedDialogFragment extends DialogFragment {

    /**
     * Optional; while it is null, dismissals are not passed on.
     */
    private OnDismissListener dismissListener;
    private OnLayoutChangeListener layoutListener;

    public SizedDialogFragment() {
    }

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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout view = new RelativeLayout(getActivity());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Uses the default dialog theme; the background is always made transparent, so the layout
        // draws its own.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);


        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(getLayoutId(), container, false);
    }

    protected abstract int getLayoutId();

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Caps are in dp: setTabletSize compares them with screenWidthDp and screenHeightDp and
     * multiplies by density to get pixels; subclasses may override them.
     */
    protected int maxWidth() {
        return 400;
    }

    protected int maxHeight() {
        return 650;
    }

    protected boolean isTablet() {
        // Read each time updateLayout runs, to choose between the two sizing methods.
        return getResources().getBoolean(R.bool.c);
    }

    public void onStart() {
        super.onStart();
        // Added on every start, as onStop removes it.
        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    public void onStop() {
        super.onStop();
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    protected void updateLayout() {
        if (isTablet()) {
            setTabletSize();
        } else {
            setPhoneSize();
        }
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setTabletSize() {
        try {
            Configuration config = getResources().getConfiguration();
            float factor = getResources().getDisplayMetrics().density;

            // -1 is MATCH_PARENT: a side fills the screen unless the screen is larger than the
            // cap.
            int w = -1;
            int h = -1;
            // Example: 800 dp wide at density 2.0 exceeds 400, so w = 800 px; 600 dp high stays
            // under 650, so h remains -1.
            if (config.screenWidthDp > maxWidth()) {
                w = Math.round(maxWidth() * factor);
            }

            if (config.screenHeightDp > maxHeight()) {
                h = Math.round(maxHeight() * factor);
            }
            // getDialog or getWindow can return null before the dialog is shown or after it is
            // gone; the catch makes that a no-op.
            getDialog().getWindow().setLayout(w, h);

        } catch (NullPointerException e) {
        }
    }

    public void setPhoneSize() {
        try {

            // When AppUtils.isGalaxyS8() is true the window uses MATCH_PARENT, otherwise an
            // explicit pixel size; both branches anchor it at the bottom.
            if (AppUtils.isGalaxyS8()) {
                getDialog().getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration config = getResources().getConfiguration();
                float factor = getResources().getDisplayMetrics().density;
                // calculate actual dimensions.
                int width = Math.round(config.screenWidthDp * factor);
                // For example, 360 x 640 dp at density 3.0 gives 1080 x 1920 px.
                int height = Math.round(config.screenHeightDp * factor);
                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }

        } catch (NullPointerException e) {
        }
    }


}
