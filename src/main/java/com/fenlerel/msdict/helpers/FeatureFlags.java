/*
 * Reads two boolean feature switches from the app resources, so their values come from the build
 * and the resource configuration rather than from runtime state.
 */
package com.fenlerel.msdict.helpers;

import android.content.Context;

import com.fenlerel.msdict.viewer.R;

public class FeatureFlags {

    public static boolean isFirstFeatureEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.first_feature_enabled);
    }

    public static boolean isSecondFeatureEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.second_feature_enabled);
    }
}
