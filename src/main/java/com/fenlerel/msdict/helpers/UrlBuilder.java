/*
 * Builds a URL by appending a query string of app, device and license details to the user-guide
 * address from LookupManager. Free-form values pass through UTF-8 URL encoding, while the license
 * and flavor values are appended as they are. The class also provides the app's display label and
 * a fixed testing address.
 */
package com.fenlerel.msdict.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.config.SettingsFacade;

import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {
    /**
     * Produces key=value pairs joined by &; for example, the os value "Android API 30" is encoded
     * as "Android+API+30". license is Premium or Free depending on isPremium, and flavor is the
     * enum constant's name; neither is encoded.
     */
    private static String buildQuery(final Context context) {
        return "productName=" + encode(getAppName(context)) + "&" +
                "appVersion=" + encodeInt(AppUtils.getAppVersionCode(context)) + "&" +
                "os=" + encode("Android API " + Build.VERSION.SDK_INT) + "&" +
                "deviceManufacturer=" + encode(Build.MANUFACTURER) + "&" +
                "deviceModel=" + encode(Build.MODEL) + "&" +
                "license=" + (isPremium(context) ? "Premium" : "Free") + "&" +
                "flavor=" + SettingsFacade.getDistributionChannel().name();
    }

    private static String encode(final String s) {
        try {
            // Every Java platform must support UTF-8, so the catch branch is not expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    private static String encodeInt(final int version) {
        return encode(String.valueOf(version));
    }

    public static String buildUrl(final Context context) {
        // The query is appended after '?' to whatever getUserGuideUrl returns.
        return LookupManager.getInstance(context).getUserGuideUrl() + "?" + buildQuery(context);
    }

    public static String getTestingUrl() {
        return "https://play.google.com/apps/testing/com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish";
    }

    public static String getAppName(final Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInformation = null;
        try {
            applicationInformation = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Falls back to the literal "(unknown)" when the package lookup fails.
        return (String) (applicationInformation != null ? pm.getApplicationLabel(applicationInformation) : "(unknown)");
    }

    private static boolean isPremium(final Context context) {
        // The license counts as premium exactly when MSDictApp reports that no upgrade is needed.
        return !MSDictApp.isUpgradeNeeded(context);
    }
}
