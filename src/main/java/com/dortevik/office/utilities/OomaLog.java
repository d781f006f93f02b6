/*
 * Thin logging wrapper. Each level method passes its message, under one fixed tag, to Log.println
 * with the matching Android priority.
 */
package com.dortevik.office.utilities;

import android.util.Log;

public class OomaLog {

	private static final String LOG_TAG = "MyOoma";

	public static void e(final String message) {
		log(Log.ERROR, message);
	}

	public static void w(final String message) {
		log(Log.WARN, message);
	}

	public static void i(final String message) {
		log(Log.INFO, message);
	}

	public static void d(final String message) {
		log(Log.DEBUG, message);
	}

	public static void v(final String message) {
		log(Log.VERBOSE, message);
	}

	private static void log(final int level, final String message) {
		Log.println(level, LOG_TAG, message);
	}
}
