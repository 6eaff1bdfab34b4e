/*
 * Passes log calls straight to android.util.Log at the matching level. Every is* flag equals
 * Constants.DEBUG, but none of the wrappers test them, so any gating on a flag has to happen where
 * the call is made.
 */
package com.zalrator.vocodelibrary.utilities;

/**
 * Logging switches and hand-offs to android.util.Log; every level follows Constants.DEBUG.
 */
public class Log {

	public static final boolean isV = Constants.DEBUG;
	public static final boolean isD = Constants.DEBUG;
	public static final boolean isW = Constants.DEBUG;
	public static final boolean isE = Constants.DEBUG;
	/** Statistics: heap and speed figures. */
	public static final boolean isS = Constants.DEBUG;

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable t) {
		android.util.Log.v(tag, msg, t);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	/**
	 * Info logging has no is* switch of its own.
	 */
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, msg, t);
	}
}
