/*
 * Only a static flag and an empty initializer.
 */
package com.dexati.adclient;

import android.content.Context;

/**
 * Stand-in for the Dexati ad client, which is an outside ad service and is not rebuilt here. It
 * serves no ads; endAd stays false unless a test sets it.
 */
public class Dexati {

	/** When set, the home screen's Back opens the end wall. */
	public static boolean endAd = false;

	public static void initialize(Context context) {
	}
}
