/*
 * Base for bottom-sheet dialogs whose subclass supplies only a layout resource. onCreateView
 * inflates it and registers the fragment as that view's layout listener, so every layout pass
 * resizes the dialog window: tablet size when the boolean resource isTabletLayout reads is true,
 * otherwise full width in landscape or the portrait size, always pinned to the bottom. Sizes come
 * from overridable hooks, and dismissal is forwarded to the host activity when it listens for it.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.viewer.R;

/**
 * An abstract BottomSheet implementation which has common logic for
 * presenting screen in sheet.
 *
 */
public abstract class BottomSheetBase extends BottomSheetDialogFragment
        implements View.OnLayoutChangeListener
{
     @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // Inflating with a null parent ignores the container, so the root view's XML layout_
        // attributes are dropped; the window size set later governs.
        final View view = View.inflate(getContext(), getLayoutResId(), null);
        view.addOnLayoutChangeListener(this);
        return view;
    }
    
    @LayoutRes
    protected abstract int getLayoutResId();
    
    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        // Base dismissal runs first; the activity is told only if it implements
        // DialogInterface.OnDismissListener.
        super.onDismiss(dialog);
        
        final FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            final DialogInterface.OnDismissListener onDismissListener =
                    (DialogInterface.OnDismissListener) activity;
            onDismissListener.onDismiss(dialog);
        }
    }
    
    @Override
    public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Layout passes can happen before the dialog has a window or after the fragment detaches;
        // both cases skip resizing.
        if (getActivity() == null || getDialog() == null ||
                getDialog().getWindow() == null) {
            return;
        }
        
        if (isTabletLayout()) {
            getDialog().getWindow().setLayout(getTabletWidth(),
                    getTabletHeight());
        }
        else {
            if (AppUtils.isLandscape(getActivity())) {
                getDialog().getWindow().setLayout(getMatchWidth(),
                        getLandscapeHeight());
            }
            else {
                getDialog().getWindow().setLayout(getPortraitWidth(),
                        getPortraitHeight());
            }
        }
        
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }
    
    private boolean isTabletLayout()
    {
        return getResources().getBoolean(R.bool.c);
    }
    
    protected int getMatchWidth()
    {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    protected int getPortraitWidth()
    {
        // 400dp
        return (int) DisplayUtils.dpToPx(400);
    }
    
    protected int getTabletWidth()
    {
        // 400dp
        return (int) DisplayUtils.dpToPx(400);
    }
    
    protected int getTabletHeight()
    {
        // 450dp
        return getBaseOffset() + ((int)DisplayUtils.dpToPx(450));
    }
    
    /**
     * With the default offset of 0 this returns -2, the value of
     * ViewGroup.LayoutParams.WRAP_CONTENT; an override returning 100 would instead fix the height
     * at 98 pixels.
     */
    protected int getPortraitHeight()
    {
        return getBaseOffset() - 2;
    }
    
    protected int getLandscapeHeight()
    {
        // 450dp
        return getBaseOffset() + ((int)DisplayUtils.dpToPx(450));
    }
    
    /**
     * Extra pixels added to both 450dp heights and to getPortraitHeight.
     */
    protected int getBaseOffset()
    {
        return 0;
    }
}
