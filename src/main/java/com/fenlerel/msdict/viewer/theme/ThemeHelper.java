/*
 * Hands out the drawables and colours the screens use, each read through the context's current
 * theme so theme attributes inside the resources resolve. Most getters load a fixed resource by id
 * through the two private helpers. getAttrDrawable alone reads a theme attribute, and it falls
 * back to the e_selectable drawable when that attribute is unset. Several getters share one
 * resource, so changing that resource changes all of them.
 */
package com.fenlerel.msdict.viewer.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.fenlerel.msdict.viewer.R;

/**
 * Colours, icons and backgrounds of the current theme. Drawables from a theme attribute fall back
 * to the plain selectable background when the theme does not set the attribute.
 */
public class ThemeHelper {

    /**
     * Passing the theme lets attribute references inside the drawable resolve against this
     * context's theme rather than the default one.
     */
    private static Drawable drawable(Context context, int resId) {
        return context.getResources().getDrawable(resId, context.getTheme());
    }

    /**
     * As in drawable, the colour is resolved against the context's theme; for a colour state list,
     * its default colour is returned.
     */
    private static int color(Context context, int resId) {
        return context.getResources().getColor(resId, context.getTheme());
    }

    public static Drawable getAttrDrawable(Context context, int attr) {
        // A one-element attribute array, so index 0 below is attr itself.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        Drawable result = values.getDrawable(0);
        // The TypedArray is recycled only after the drawable has been taken out, since it must not
        // be read once recycled.
        values.recycle();
        // A null result means the theme leaves attr unset, and the plain selectable background is
        // used instead.
        return result != null ? result : drawable(context, R.drawable.e_selectable);
    }

    /**
     * Same lookup and fallback as getAttrDrawable.
     */
    public static Drawable getSelectableBackground(Context context, int attr) {
        return getAttrDrawable(context, attr);
    }

    public static int getStatusBarColor(Context context) {
        return color(context, R.color.e_primary_dark);
    }

    public static int getTextColor(Context context) {
        return color(context, R.color.e_text);
    }

    public static int getSelectedTextColor(Context context) {
        return color(context, R.color.e_accent);
    }

    /**
     * Same colour resource as getSelectedTextColor.
     */
    public static int getAccentColor(Context context) {
        return color(context, R.color.e_accent);
    }

    public static Drawable getItemIcon(Context context, int id) {
        return drawable(context, R.drawable.e_icon);
    }

    public static Drawable getPrevIcon(Context context) {
        return drawable(context, R.drawable.e_prev);
    }

    public static Drawable getNextIcon(Context context) {
        return drawable(context, R.drawable.e_next);
    }

    public static Drawable getSavedIcon(Context context) {
        return drawable(context, R.drawable.e_bar_saved);
    }

    public static Drawable getUnsavedIcon(Context context) {
        return drawable(context, R.drawable.e_bar_unsaved);
    }

    public static Drawable getPopupOnIcon(Context context) {
        return drawable(context, R.drawable.e_bar_popup_on);
    }

    public static Drawable getPopupOffIcon(Context context) {
        return drawable(context, R.drawable.e_bar_popup_off);
    }

    /**
     * getBackground, getButtonBackground, getBackgroundDrawable, getUpgradeButtonBackground and
     * every card button background load e_button.
     */
    public static Drawable getBackground(Context context) {
        return drawable(context, R.drawable.e_button);
    }

    public static Drawable getButtonBackground(Context context) {
        return drawable(context, R.drawable.e_button);
    }

    public static Drawable getBackgroundDrawable(Context context) {
        return drawable(context, R.drawable.e_button);
    }

    public static Drawable getUpgradeButtonBackground(Context context) {
        return drawable(context, R.drawable.e_button);
    }

    /**
     * The close button uses e_icon_off rather than a button background.
     */
    public static Drawable getCloseButtonBackground(Context context) {
        return drawable(context, R.drawable.e_icon_off);
    }

    /**
     * Each card icon, like getItemIcon, loads e_icon.
     */
    public static Drawable getPremiumCardIcon(Context context) {
        return drawable(context, R.drawable.e_icon);
    }

    public static Drawable getAdsCardIcon(Context context) {
        return drawable(context, R.drawable.e_icon);
    }

    public static Drawable getOfflineCardIcon(Context context) {
        return drawable(context, R.drawable.e_icon);
    }

    public static Drawable getTrialCardIcon(Context context) {
        return drawable(context, R.drawable.e_icon);
    }

    public static Drawable getAudioCardIcon(Context context) {
        return drawable(context, R.drawable.e_icon);
    }

    public static Drawable getDictionaryCardIcon(Context context) {
        return drawable(context, R.drawable.e_icon);
    }

    public static Drawable getPremiumCardButtonBackground(Context context) {
        return drawable(context, R.drawable.e_button);
    }

    public static Drawable getAdsCardButtonBackground(Context context) {
        return drawable(context, R.drawable.e_button);
    }

    public static Drawable getOfflineCardButtonBackground(Context context) {
        return drawable(context, R.drawable.e_button);
    }

    public static Drawable getTrialCardButtonBackground(Context context) {
        return drawable(context, R.drawable.e_button);
    }

    public static Drawable getDictionaryCardButtonBackground(Context context) {
        return drawable(context, R.drawable.e_button);
    }

    /**
     * All five card button text colours resolve to e_on_accent.
     */
    public static int getPremiumCardButtonTextColor(Context context) {
        return color(context, R.color.e_on_accent);
    }

    public static int getAdsCardButtonTextColor(Context context) {
        return color(context, R.color.e_on_accent);
    }

    public static int getOfflineCardButtonTextColor(Context context) {
        return color(context, R.color.e_on_accent);
    }

    public static int getTrialCardButtonTextColor(Context context) {
        return color(context, R.color.e_on_accent);
    }

    public static int getDictionaryCardButtonTextColor(Context context) {
        return color(context, R.color.e_on_accent);
    }
}
