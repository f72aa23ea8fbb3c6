/*
 * Stores four integer trial values (first day, install day, previous active day, trial days left)
 * in a private preferences file named TRIAL_PREFS. Each getter returns the caller's default when
 * its key is absent. Each setter writes its one key and calls apply, which updates the in-memory
 * values at once and writes to disk in the background.
 */
package com.fenlerel.msdict.registration;

import android.content.Context;
import android.content.SharedPreferences;

public class TrialPrefs {
	/**
	 * All accessors read and write this one file, so the four keys must keep these exact names for
	 * stored values to be found.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("TRIAL_PREFS", Context.MODE_PRIVATE);
	}

	public static int getFirstDay(Context context, int defaultValue) {
		return getPrefs(context).getInt("FIRST_DAY", defaultValue);
	}

	public static int getInstallDay(Context context, int defaultValue) {
		return getPrefs(context).getInt("INSTALL_DAY", defaultValue);
	}

	public static int getPreviousActiveDay(Context context, int defaultValue) {
		return getPrefs(context).getInt("PREVIOUS_ACTIVE_DAY", defaultValue);
	}

	public static int getTrialDaysLeft(Context context, int defaultValue) {
		return getPrefs(context).getInt("TRIAL_DAYS_LEFT", defaultValue);
	}

	public static void setFirstDay(Context context, int value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("FIRST_DAY", value);
		// apply returns before the disk write finishes, but later reads in this process already
		// see the new value.
		editor.apply();
	}

	public static void setInstallDay(Context context, int value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("INSTALL_DAY", value);
		editor.apply();
	}

	public static void setPreviousActiveDay(Context context, int value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("PREVIOUS_ACTIVE_DAY", value);
		editor.apply();
	}

	public static void setTrialDaysLeft(Context context, int value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("TRIAL_DAYS_LEFT", value);
		editor.apply();
	}
}
