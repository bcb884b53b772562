/*
 * Static wrappers that forward every call straight to android.util.Log. None of them checks
 * EASY_LOG, which is only read through IF().
 */
package com.galtefen.noyau.debug;

import android.util.Log;

/**
 * Log facade over android.util.Log. EASY_LOG turns the debug logs on, here and on the native side
 * that the wrappers hand it to.
 */
public class KLog {

	/**
	 * Public and mutable, so it can be switched at run time; it starts on.
	 */
	public static boolean EASY_LOG = true;

	/**
	 * @return true when debug logs are on
	 */
	public static boolean IF() {
		return EASY_LOG;
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
