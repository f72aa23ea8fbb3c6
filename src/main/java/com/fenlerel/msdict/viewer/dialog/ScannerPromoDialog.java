package com.fenlerel.msdict.viewer.dialog;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

/**
 * Built by PromoDialogFragment.create for its scanner key; supplies package, icon and title only.
 */
public class ScannerPromoDialog extends PromoDialogFragment implements View.OnClickListener {

    @Override
    protected String getPackageName() {
        return "com.fenlerel.mobiscanner";
    }

    @Override
    protected int getIconRes() {
        return R.drawable.A;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.i);
    }
}
