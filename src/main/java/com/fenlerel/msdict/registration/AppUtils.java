/*
 * Static Android helpers that share no state. They cover a device model check, clipboard text
 * extraction, version code reads, day counting from epoch milliseconds, camera lookup, classifying
 * the display as portrait or landscape, checks that an intent can be resolved, permission, network
 * and package checks, and an overlay permission request. Most methods query a system service
 * through the given Context. The only calls between them are getCurrentDay to millisToDay,
 * isLandscape to getDisplayOrientation, and isGooglePlayInstalled to isPackageInstalled.
 */
package com.fenlerel.msdict.registration;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

public class AppUtils {
	/**
	 * A null model gives false; otherwise the model must start with one of the two prefixes.
	 */
	public static boolean isGalaxyS8() {
		String m = Build.MODEL;
		return m != null && (m.startsWith("SM-G950") || m.startsWith("SM-G955"));
	}

	/**
	 * Returns the trimmed text of the first clip item, or null when there is no clip, no item, no
	 * matching MIME type or empty text. Whitespace-only text is not empty to TextUtils, so it
	 * comes back as an empty string rather than null.
	 */
	public static String getClipboardText(Context context) {
		String clipboardText = null;
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		if (clipboard.hasPrimaryClip()) {
			ClipData clipData = clipboard.getPrimaryClip();
			ClipDescription description = clipData.getDescription();

			// The HTML branch runs only when the first declared MIME type is HTML, and
			// Html.fromHtml strips the markup; otherwise any text/plain type takes the plain text
			// branch.
			if (clipData.getItemCount() > 0 && description.getMimeTypeCount() > 0 && description.getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_HTML)) {
				String text = Html.fromHtml(clipData.getItemAt(0).getHtmlText()).toString();

				if (!TextUtils.isEmpty(text)) {
					clipboardText = text.trim();
				}
			} else if (clipData.getItemCount() > 0 && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				CharSequence chars = clipData.getItemAt(0).getText();

				if (chars != null) {
					String text = chars.toString();

					if (!TextUtils.isEmpty(text)) {
						clipboardText = text.trim();
					}
				}
			}
		}

		return clipboardText;
	}

	/**
	 * Returns 0 when the package lookup fails, after printing the stack trace.
	 */
	public static int getAppVersionCode(Context context) {
		int versionCode = 0;

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	public static int getCurrentDay() {
		return millisToDay(System.currentTimeMillis());
	}

	/**
	 * Integer division by 86,400,000 ms per day counts whole days since the epoch, for example
	 * 90,000,000 ms gives day 1; the int cast holds any current time.
	 */
	public static int millisToDay(long t) {
		return (int) (t / 86400000);
	}

	/**
	 * Returns the index of the first camera whose facing equals cameraType, or -1 when none
	 * matches or there are no cameras.
	 */
	public static int findCameraId(int cameraType) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		int coutOfCams = android.hardware.Camera.getNumberOfCameras();

		for (int i = 0; i < coutOfCams; i++) {
			android.hardware.Camera.getCameraInfo(i, info);

			if (info.facing == cameraType) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns 1 for portrait and 0 for landscape, as isLandscape reads it. The natural orientation
	 * is inferred from the current rotation and pixel sizes: a phone at ROTATION_90 reporting
	 * 1920x1080 has width greater than height, so it counts as naturally portrait, and ROTATION_90
	 * then gives 0.
	 */
	public static int getDisplayOrientation(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) && width > height) {
			// On a naturally portrait device, rotations 0 and 180 keep it portrait, and 90 and 270
			// turn it landscape.
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = 1;
					break;
				case Surface.ROTATION_90:
					orientation = 0;
					break;
				case Surface.ROTATION_180:
					orientation = 1;
					break;
				case Surface.ROTATION_270:
					orientation = 0;
					break;
				default:
					orientation = 1;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			// The mapping is reversed here, so a square display at ROTATION_0 reports landscape.
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = 0;
					break;
				case Surface.ROTATION_90:
					orientation = 1;
					break;
				case Surface.ROTATION_180:
					orientation = 0;
					break;
				case Surface.ROTATION_270:
					orientation = 1;
					break;
				default:
					orientation = 0;
			}
		}

		return orientation;
	}

	/**
	 * Same result as getAppVersionCode but without logging the failure.
	 */
	public static int getVersionCodeQuietly(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return versionCode;
	}

	/**
	 * True when at least one activity can handle a plain-text ACTION_SEND.
	 */
	public static boolean canSendText(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	/**
	 * Only checks that some activity can handle a VIEW intent for an http URL; nothing is opened.
	 */
	public static boolean canOpenWebsite(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.vendor.example"));

		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean hasStoragePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Any Throwable while querying makes this return true, so a failed check counts as connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			return info != null && info.isConnected();
		} catch (Throwable t) {
			return true;
		}
	}

	/**
	 * A NameNotFoundException from the lookup is the only path to false; the returned package info
	 * is discarded.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();

		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isGooglePlayInstalled(Context context) {
		return isPackageInstalled(context, "com.android.vending");
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static boolean isLandscape(Context context) {
		return getDisplayOrientation(context) == 0;
	}

	/**
	 * Requests "Draw over other app" permission.
	 */
	public static void requestOverlayPermission(Activity activity) {
		// The request code 2084 is what the activity's onActivityResult receives when the settings
		// screen returns.
		if (!Settings.canDrawOverlays(activity)) {
			activity.startActivityForResult(
					new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + activity.getPackageName())),
					2084);
		}
	}
}
