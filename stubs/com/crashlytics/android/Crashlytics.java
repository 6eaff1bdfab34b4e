// Stand-in for Crashlytics, which is not served: logs the keys, messages and exceptions it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void setString(String key, String value) {
		Log.i(TAG, key + "=" + value);
	}

	public static void setInt(String key, int value) {
		Log.i(TAG, key + "=" + value);
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, "Caught exception", throwable);
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}
}
