// Stand-in for the maker's core utils library (not in the tree): L logs to android.util.Log.
package com.android.myxer.core.utils;

import android.util.Log;

public class L {

	private static final String TAG = "MXR";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}
}
