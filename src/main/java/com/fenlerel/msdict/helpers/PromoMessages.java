/*
 * Builds promotional links and offer text from SettingsFacade values. buildPromoLink and
 * buildDefaultLink share buildLink and differ only in which setting ends the link. getDiscount
 * picks between the same two settings depending on whether Notificator reports today as a promo
 * day. getDiscountMessage wraps that value into a short offer sentence, but only while a discount
 * is active.
 */
package com.fenlerel.msdict.helpers;

import android.content.Context;
import android.util.Log;

import app.config.SettingsFacade;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.R;

public class PromoMessages {
    public static final String TAG = "com.fenlerel.msdict.f.g";

    public static String buildPromoLink(final Context context) {
        return buildLink(context, SettingsFacade.getSkin());
    }

    public static String getDiscount(final Context context) {
        return Notificator.isPromoDay(context, RegistrationManager.today())
                ? SettingsFacade.getSkin()
                : SettingsFacade.getSyncToken();
    }

    private static String buildLink(final Context context, final String key) {
        // String.replace removes every occurrence of the package_prefix resource from the package
        // name, leaving the infix that goes into the link.
        String packageInfix = context.getPackageName().replace(context.getString(R.string.package_prefix), "");
        String prefix = context.getString(R.string.promo_link_prefix);
        String postfix = context.getString(R.string.promo_link_suffix);
        // An infix beginning with houghtonmifflinharcourt has every such occurrence shortened to
        // hmh before the link is assembled.
        if (packageInfix.startsWith("houghtonmifflinharcourt")) {
            packageInfix = packageInfix.replace("houghtonmifflinharcourt", "hmh");
        }
        // An infix starting with mcgrawhill gets no suffix, giving prefix + infix + key; every
        // other infix gives prefix + infix + suffix + key.
        if (!packageInfix.startsWith("mcgrawhill")) {
            prefix += packageInfix;
            return prefix + postfix + key;
        }
        prefix += packageInfix;
        return prefix + key;
    }

    public static String buildDefaultLink(final Context context) {
        return buildLink(context, SettingsFacade.getSyncToken());
    }

    public static String getDiscountMessage(Context context, boolean endsWithSpace) {
        // Stays empty when Notificator reports no active discount.
        String discountMessage = "";
        if (Notificator.isDiscountActive(context)) {
            try {
                // The value from getDiscount goes between "GET " and "% off".
                discountMessage += "GET " + getDiscount(context) + "% off";
                // With a discount value of 20, true yields "GET 20% off now!" and false yields
                // "GET 20% off!".
                if (endsWithSpace) {
                    discountMessage += " now!";
                } else {
                    discountMessage += "!";
                }
            } catch (Exception ignored) {
                Log.e(TAG, "Cannot parse discount.");
            }
        }
        return discountMessage;
    }
}
