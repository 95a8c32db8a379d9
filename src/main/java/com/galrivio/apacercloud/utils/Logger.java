/*
 * Writes log messages to the Android log under one fixed tag, putting a caller tag in front of
 * each message: either a given string or the simple class name of a caller object. Overloads that
 * take a Throwable append its message and stack frames through getStackString, and overloads that
 * take an int level ignore it. Error, warning, info and debug write the message; verbose writes
 * nothing. A null caller or tag makes every level except debug with a string tag log a misuse
 * error instead of the message.
 */
package com.galrivio.apacercloud.utils;

import android.util.Log;

public class Logger {
	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int INFO = 2;
	public static final int DEBUG = 3;
	public static final int VERBOSE = 4;
	
	/**
	 * Only the d overloads compare against this constant; e, w, i and v ignore it.
	 */
	public static final int CURRENT_LOG_LEVEL = DEBUG;

	/**
	 * Every message goes out under this tag, and the caller's own tag becomes the first word of
	 * the text, e.g. tag "Foo" and message "x" log as "Foo x".
	 */
	private static final String TAG = "WebDAVApp";

	public static void e(Object caller, String message, Throwable e) {
		e(caller, message + getStackString(e));
	}
	
	public static void e(Object caller, String message) {
		if (caller == null) {
			Log.e(TAG, "Improper use of logging function");
		} else {
			String tag = caller.getClass().getSimpleName();
			e(tag, message);
		}
	}
	
	public static void e(String tag, String message, Throwable e) {
		e(tag, message + getStackString(e));
	}

	public static void e(String tag, String message) {
		if (tag == null) {
			Log.e(TAG, "Improper use of logging function");
		} else {
			Log.e(TAG, tag + " " + message);
		}
	}
	
	public static void w(Object caller, String message, Throwable e) {
		w(caller, message + getStackString(e));
	}
	
	public static void w(Object caller, String message) {
		if (caller == null) {
			Log.e(TAG, "Improper use of logging function");
		} else {
			String tag = caller.getClass().getSimpleName();
			w(tag, message);
		}
	}
	
	public static void w(String tag, String message, Throwable e) {
		w(tag, message + getStackString(e));
	}

	/**
	 * The level argument is discarded, as in the other int-level overloads.
	 */
	public static void w(Object caller, String message, int level) {
		w(caller, message);
	}
	
	public static void w(String tag, String message) {
		if (tag == null) {
			Log.e(TAG, "Improper use of logging function");
		} else {
			Log.w(TAG, tag + " " + message);
		}
	}
	
	public static void i(Object caller, String message, Throwable e) {
		i(caller, message + getStackString(e));
	}
	
	public static void i(Object caller, String message, int level) {
		i(caller, message);
	}
	
	public static void i(Object caller, String message) {
		if (caller == null) {
			Log.e(TAG, "Improper use of logging function");
		} else {
			String tag = caller.getClass().getSimpleName();
			i(tag, message);
		}
	}
	
	public static void i(String tag, String message, Throwable e) {
		i(tag, message + getStackString(e));
	}

	public static void i(String tag, String message) {
		if (tag == null) {
			Log.e(TAG, "Improper use of logging function");
		} else {
			Log.i(TAG, tag + " " + message);
		}
	}
	
	// Verbose logging is disabled at the current log level
	public static void v(Object caller, String message, Throwable e) {
	}

	/**
	 * Verbose output is dropped; only a null caller produces the misuse error.
	 */
	public static void v(Object caller, String message) {
		if (caller == null) {
			Log.e(TAG, "Improper use of logging function");
		}
	}
	
	public static void v(String tag, String message, Throwable e) {
	}
	
	public static void v(Object caller, String message, int level) {
	}
	
	public static void v(String tag, String message) {
		if (tag == null) {
			Log.e(TAG, "Improper use of logging function");
		}
	}
	
	public static void d(Object caller, String message, Throwable e) {
		if (CURRENT_LOG_LEVEL >= DEBUG)
			d(caller, message + getStackString(e));
	}
	
	public static void d(Object caller, String message, int level) {
		d(caller, message);
	}
	
	public static void d(Object caller, String message) {
		if (CURRENT_LOG_LEVEL >= DEBUG && caller == null) {
			Log.e(TAG, "Improper use of logging function");
		} else {
			String tag = caller.getClass().getSimpleName();
			// Prefixes the message with the line number of the frame at index 3 of the current
			// thread's stack trace, e.g. "57:message".
			message = Thread.currentThread().getStackTrace()[3].getLineNumber() + ":" + message;
			d(tag, message);
		}
	}
	
	public static void d(String tag, String message, Throwable e) {
		if (CURRENT_LOG_LEVEL >= DEBUG)
			d(tag, message + getStackString(e));
	}
	
	public static void d(String tag, String message) {
		if (CURRENT_LOG_LEVEL >= DEBUG)
			Log.d(TAG, tag + " " + message);
	}

	/**
	 * Returns an empty string for null; otherwise it also prints the trace to standard error, then
	 * builds a newline-led localized message followed by one indented line per non-null frame.
	 */
	public static String getStackString(Throwable tr) {
		StringBuilder ret = new StringBuilder(128);

		if (tr == null)
			return ret.toString();
		tr.printStackTrace();
		ret.append("\n" + tr.getLocalizedMessage());

		StackTraceElement[] trace = tr.getStackTrace();
		if (trace != null) {
			for (StackTraceElement ste : trace) {
				if (ste != null)
					ret.append("\n        " + ste.toString());
			}
		}
		return ret.toString();
	}
}
