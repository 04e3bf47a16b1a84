/*
 * Wraps android.util.Log with five levels (d, w, i, v, e), each offered in several overloads that
 * differ only in how the tag and message are built. All tagged forms route through customTag,
 * which prefixes DEFAULT_TAG, and all forms pass the message through getStringNotNull. Every call
 * is gated by the static isLoggable flag, so nothing reaches Log while it is false. Overloads are
 * chosen at compile time from the static types of the arguments, so the same values can produce
 * different tags depending on the declared type passed.
 */
package com.syrelio.snap.helper;

import android.util.Log;

public class LogUtils {
	/**
	 * Master switch checked first in every method; while false each call returns without touching
	 * Log, though the caller has already built the arguments.
	 */
	private static boolean isLoggable = false;
	/**
	 * Prefix of every tag: tagged forms log under DEFAULT_TAG plus a dash plus their tag, untagged
	 * forms under DEFAULT_TAG alone.
	 */
	static protected String DEFAULT_TAG = "my_app";

	/**
	 * Logs under the prefixed tag, e.g. tag "Net" becomes "my_app-Net"; a null msg is written as
	 * the text "null".
	 */
	public static void d(String tag, String msg) {
		if (isLoggable) {
			Log.d(customTag(tag), getStringNotNull(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (isLoggable) {
			Log.w(customTag(tag), getStringNotNull(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (isLoggable) {
			Log.i(customTag(tag), getStringNotNull(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (isLoggable) {
			Log.v(customTag(tag), getStringNotNull(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (isLoggable) {
			Log.e(customTag(tag), getStringNotNull(msg));
		}
	}

	/**
	 * Throwable forms hand e to Log, which appends its stack trace after the message.
	 */
	public static void d(String tag, String msg, Throwable e) {
		if (isLoggable) {
			Log.d(customTag(tag), getStringNotNull(msg), e);
		}
	}

	public static void w(String tag, String msg, Throwable e) {
		if (isLoggable) {
			Log.w(customTag(tag), getStringNotNull(msg), e);
		}
	}

	public static void i(String tag, String msg, Throwable e) {
		if (isLoggable) {
			Log.i(customTag(tag), getStringNotNull(msg), e);
		}
	}

	public static void v(String tag, String msg, Throwable e) {
		if (isLoggable) {
			Log.v(customTag(tag), getStringNotNull(msg), e);
		}
	}

	public static void e(String tag, String msg, Throwable e) {
		if (isLoggable) {
			Log.e(customTag(tag), getStringNotNull(msg), e);
		}
	}

	/**
	 * Untagged forms with a throwable; because d(String, String) and d(Object, String) also exist,
	 * a bare null literal as second argument matches several overloads and does not compile.
	 */
	public static void d(String msg, Throwable e) {
		if (isLoggable) {
			Log.d(DEFAULT_TAG, getStringNotNull(msg), e);
		}
	}

	public static void w(String msg, Throwable e) {
		if (isLoggable) {
			Log.w(DEFAULT_TAG, getStringNotNull(msg), e);
		}
	}

	public static void i(String msg, Throwable e) {
		if (isLoggable) {
			Log.i(DEFAULT_TAG, getStringNotNull(msg), e);
		}
	}

	public static void v(String msg, Throwable e) {
		if (isLoggable) {
			Log.v(DEFAULT_TAG, getStringNotNull(msg), e);
		}
	}

	public static void e(String msg, Throwable e) {
		if (isLoggable) {
			Log.e(DEFAULT_TAG, getStringNotNull(msg), e);
		}
	}

	/**
	 * Object forms tag with the runtime class's simple name, e.g. passing an instance of Foo gives
	 * "my_app-Foo"; o must not be null once logging is on, since getClass() is called on it, and a
	 * String argument picks the String overload instead.
	 */
	public static void e(Object o, String msg) {
		if (isLoggable) {
			Log.e(customTag(o), getStringNotNull(msg));
		}
	}

	public static void d(Object o, String msg) {
		if (isLoggable) {
			Log.d(customTag(o), getStringNotNull(msg));
		}
	}

	public static void w(Object o, String msg) {
		if (isLoggable) {
			Log.w(customTag(o), getStringNotNull(msg));
		}
	}

	public static void i(Object o, String msg) {
		if (isLoggable) {
			Log.i(customTag(o), getStringNotNull(msg));
		}
	}

	public static void v(Object o, String msg) {
		if (isLoggable) {
			Log.v(customTag(o), getStringNotNull(msg));
		}
	}

	public static void e(Object o, String msg, Throwable e) {
		if (isLoggable) {
			Log.e(customTag(o), getStringNotNull(msg), e);
		}
	}

	public static void d(Object o, String msg, Throwable e) {
		if (isLoggable) {
			Log.d(customTag(o), getStringNotNull(msg), e);
		}
	}

	public static void w(Object o, String msg, Throwable e) {
		if (isLoggable) {
			Log.w(customTag(o), getStringNotNull(msg), e);
		}
	}

	public static void i(Object o, String msg, Throwable e) {
		if (isLoggable) {
			Log.i(customTag(o), getStringNotNull(msg), e);
		}
	}

	public static void v(Object o, String msg, Throwable e) {
		if (isLoggable) {
			Log.v(customTag(o), getStringNotNull(msg), e);
		}
	}

	/**
	 * Func becomes the tag and subtag prefixes the message, e.g. ("load", "cache", "miss") logs
	 * "cache: miss" under "my_app-load"; a null subtag shows as "null: " through string
	 * concatenation.
	 */
	public static void d(String Func, String subtag, String msg) {
		if (isLoggable) {
			Log.d(customTag(Func), subtag + ": " + getStringNotNull(msg));
		}
	}

	public static void w(String Func, String subtag, String msg) {
		if (isLoggable) {
			Log.w(customTag(Func), subtag + ": " + getStringNotNull(msg));
		}
	}

	public static void i(String Func, String subtag, String msg) {
		if (isLoggable) {
			Log.i(customTag(Func), subtag + ": " + getStringNotNull(msg));
		}
	}

	public static void v(String Func, String subtag, String msg) {
		if (isLoggable) {
			Log.v(customTag(Func), subtag + ": " + getStringNotNull(msg));
		}
	}

	public static void e(String Func, String subtag, String msg) {
		if (isLoggable) {
			Log.e(customTag(Func), subtag + ": " + getStringNotNull(msg));
		}
	}

	/**
	 * The message is prefixed with o's simple class name; a String second argument selects the
	 * subtag form above instead, and a null o throws when logging is on.
	 */
	public static void e(String Func, Object o, String msg) {
		if (isLoggable) {
			Log.e(customTag(Func), o.getClass().getSimpleName() + ": " + getStringNotNull(msg));
		}
	}

	public static void d(String Func, Object o, String msg) {
		if (isLoggable) {
			Log.d(customTag(Func), o.getClass().getSimpleName() + ": " + getStringNotNull(msg));
		}
	}

	public static void w(String Func, Object o, String msg) {
		if (isLoggable) {
			Log.w(customTag(Func), o.getClass().getSimpleName() + ": " + getStringNotNull(msg));
		}
	}

	public static void i(String Func, Object o, String msg) {
		if (isLoggable) {
			Log.i(customTag(Func), o.getClass().getSimpleName() + ": " + getStringNotNull(msg));
		}
	}

	public static void v(String Func, Object o, String msg) {
		if (isLoggable) {
			Log.v(customTag(Func), o.getClass().getSimpleName() + ": " + getStringNotNull(msg));
		}
	}

	/**
	 * Single-argument forms log under the bare DEFAULT_TAG with no dash suffix.
	 */
	public static void v(String msg) {
		if (isLoggable) {
			Log.v(DEFAULT_TAG, getStringNotNull(msg));
		}

	}

	public static void d(String msg) {
		if (isLoggable) {
			Log.d(DEFAULT_TAG, getStringNotNull(msg));
		}
	}

	public static void i(String msg) {
		if (isLoggable) {
			Log.i(DEFAULT_TAG, getStringNotNull(msg));
		}

	}

	public static void w(String msg) {
		if (isLoggable) {
			Log.w(DEFAULT_TAG, getStringNotNull(msg));
		}
	}

	public static void e(String msg) {
		if (isLoggable) {
			Log.e(DEFAULT_TAG, getStringNotNull(msg));
		}
	}

	/**
	 * A null tag still yields a string, "my_app-null", because concatenation turns null into text.
	 */
	private static String customTag(String tag) {
		return DEFAULT_TAG + "-" + tag;
	}

	private static String customTag(Object o) {
		return customTag(o.getClass().getSimpleName());
	}

	/**
	 * Log calls receive this instead of a possibly null message, so null always prints as the
	 * four-letter word "null".
	 */
	public static String getStringNotNull(String string) {
		return string != null ? string : "null";
	}
}
