package com.lorrivia.xgen.core.drm.licensing;

import android.util.Log;

/**
 * Logging for the licensing code under one tag. Errors are always written; the other levels only
 * while the debug mode is ON, which LorriviaDrm.setDebugLog switches.
 */
public class Logger {

	public static final String TAG = "LorriviaLicensing";

	public enum DebugMode {
		ON, OFF
	}

	/**
	 * The mode is static, so it is shared by all licensing code in the process. It starts OFF.
	 */
	private static DebugMode debugMode = DebugMode.OFF;

	public static void setDebugMode(DebugMode mode) {
		debugMode = mode;
	}

	private static boolean isDebug() {
		return debugMode == DebugMode.ON;
	}

	public static void debug(String msg) {
		if ( isDebug() ) Log.d(TAG, msg);
	}

	public static void info(String msg) {
		if ( isDebug() ) Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		if ( isDebug() ) Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void printStackTrace(Throwable throwable) {
		// Stack traces are written at debug level, so they too appear only while debug mode is ON.
		if ( isDebug() ) Log.d(TAG, Log.getStackTraceString(throwable));
	}
}
