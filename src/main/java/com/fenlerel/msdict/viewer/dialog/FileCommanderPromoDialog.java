/*
 * Promo dialog variant: supplies the store package id, the icon drawable and the title string that
 * PromoDialogFragment puts into its shared layout and store link.
 */
package com.fenlerel.msdict.viewer.dialog;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

public class FileCommanderPromoDialog extends PromoDialogFragment implements View.OnClickListener {

    @Override
    protected String getPackageName() {
        return "com.fenlerel.fileman";
    }

    @Override
    protected int getIconRes() {
        return R.drawable.x;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.f);
    }
}
