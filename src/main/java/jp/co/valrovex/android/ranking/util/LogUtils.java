/*
 * Three static methods, d, e and s, each take a message and read the element at index 3 of the
 * current thread's stack trace into a local variable. The message is not passed anywhere.
 */
package jp.co.valrovex.android.ranking.util;

public class LogUtils {
	private static final String TAG = "valrovex";

	public static void d(final String msg) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StackTraceElement line = trace[3];
	}

	public static void e(final String msg) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StackTraceElement line = trace[3];
	}

	public static void s(final String msg) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StackTraceElement line = trace[3];
	}
}
