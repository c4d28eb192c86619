package com.renvinor.log;

/**
 * Library logging through android.util.Log under one tag.
 */
public class Log {
	private static final String TAG = "renvinor";

	public static void debug(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void error(String message) {
		android.util.Log.e(TAG, message);
	}
}
