/*
 * Promo dialog variant for package com.fenlerel.ubreader_west: its store id, icon and title fill
 * the shared PromoDialogFragment layout and store link.
 */
package com.fenlerel.msdict.viewer.dialog;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

public class MediaPromoDialog extends PromoDialogFragment implements View.OnClickListener {

    @Override
    protected String getPackageName() {
        return "com.fenlerel.ubreader_west";
    }

    @Override
    protected int getIconRes() {
        return R.drawable.y;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.g);
    }
}
