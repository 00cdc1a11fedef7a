/*
 * Holds a single check of the running platform version, comparing SDK_INT against GINGERBREAD_MR1.
 */
package com.dravilix.call.blocker;

import android.os.Build;

public class Utils {

	/** True from Honeycomb on, where activities have a native action bar. */
	public static boolean aboveGingerbread() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
	}
}
