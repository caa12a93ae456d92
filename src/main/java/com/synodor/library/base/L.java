/*
 * Forwards log calls to android.util.Log behind one global switch, tagging each message with the
 * simple class name of the object passed in. Each level has a format variant that builds the text
 * with String.format and then calls the plain variant.
 */
package com.synodor.library.base;

import android.util.Log;

public class L {
	/**
	 * Off by default; every method tests this first, so nothing is logged until it is set to true.
	 */
	public static boolean on = false;

	public static void e(Object obj, String format, Object... args) {
		if (on) {
			// Formatting happens inside the guard, so disabled logging skips the String.format
			// work.
			e(obj, String.format(format, args));
		}
	}

	public static void e(Object obj, String s) {
		if (on) {
			// obj must not be null while logging is on, because its class supplies the tag.
			Log.e(obj.getClass().getSimpleName(), s);
		}
	}

	public static void w(Object obj, String format, Object... args) {
		if (on) {
			w(obj, String.format(format, args));
		}
	}

	public static void w(Object obj, String s) {
		if (on) {
			Log.w(obj.getClass().getSimpleName(), s);
		}
	}

	public static void i(Object obj, String format, Object... args) {
		if (on) {
			i(obj, String.format(format, args));

		}
	}

	public static void i(Object obj, String s) {
		if (on) {
			Log.i(obj.getClass().getSimpleName(), s);
		}
	}

	public static void d(Object obj, String format, Object... args) {
		if (on) {
			d(obj, String.format(format, args));
		}
	}

	public static void d(Object obj, String s) {
		if (on) {
			Log.d(obj.getClass().getSimpleName(), s);
		}
	}

	public static void v(Object obj, String format, Object... args) {
		if (on) {
			v(obj, String.format(format, args));

		}
	}

	public static void v(Object obj, String s) {
		if (on) {
			Log.v(obj.getClass().getSimpleName(), s);
		}
	}
}
