/*
 * Reports whether the private app file .activated can be opened; only a missing file counts as not
 * activated, and any other I/O error still returns true.
 */
package com.fenlerel.msdict.registration;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ActivationFile {

	public static boolean isActivated(Context context) {
		boolean activated = true;
		try {
			context.openFileInput(".activated").close();
		} catch (FileNotFoundException e)
		{
			activated = false;
		} catch (IOException e) {}
		return activated;
	}
}
