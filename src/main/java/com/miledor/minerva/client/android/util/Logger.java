package com.miledor.minerva.client.android.util;

import android.util.Log;

/**
 * Log output of the library, by tag.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void test(String tag, String msg) {
		Log.i(tag, msg);
	}
}
