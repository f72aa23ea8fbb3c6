/*
 * Promo dialog variant supplying the store package id, icon and title string used by
 * PromoDialogFragment's layout and store link.
 */
package com.fenlerel.msdict.viewer.dialog;

import com.fenlerel.msdict.viewer.R;

public class OfficePromoDialog extends PromoDialogFragment  {

    @Override
    protected String getPackageName() {
        return "com.fenlerel.office";
    }

    @Override
    protected int getIconRes() {
        return R.drawable.z;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.h);
    }
}
