// Stand-in for Amazon's AdRegistration: keeps the settings; there is no ad network here.
package com.amazon.device.ads;

public class AdRegistration {

	static boolean logging;
	static boolean testing;
	static String appKey;

	public static void enableLogging(boolean enable) {
		logging = enable;
	}

	public static void enableTesting(boolean enable) {
		testing = enable;
	}

	public static void setAppKey(String key) {
		appKey = key;
	}
}
