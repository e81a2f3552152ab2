package com.raltenia.scanner.files;

import android.util.Log;

/**
 * Both one-argument overloads prefix the caller's class, method and line, and use the tag "KFN".
 */
public class DebugLog {

	public static void error(String message) {
		error("KFN", formatMessage(message), null);
	}

	public static void error(String TAG, String message, Throwable t) {
		if (isLoggingEnabled()) { 

			if (t != null) {
				Log.e(TAG, message, t);
			} else {
				Log.e(TAG, message);
			}
		}
	}

	public static void debug(String message) {
		debug("KFN", formatMessage(message), null);
	}

	public static void debug(String TAG, String message, Throwable t) {
		if (isLoggingEnabled()) { 

			if (t != null) {
				Log.d(TAG, message, t);
			} else {
				Log.d(TAG, message);
			}
		}
	}

    // stack index 5 is the code that called debug(String) or error(String)
    private static String getCallerClassName() {
        // Index 5 holds only when this is reached through formatMessage from a one-argument
        // overload. Any extra wrapper call shifts it. Only the part after the last dot is kept, so
        // "com.raltenia.scanner.pdf.PdfCreator" becomes "PdfCreator".
        return Thread.currentThread().getStackTrace()[5].getClassName()
                .substring(Thread.currentThread().getStackTrace()[5].getClassName().lastIndexOf('.') + 1);
    }

    private static String getCallerMethodName() {
        return Thread.currentThread().getStackTrace()[5].getMethodName();
    }

    private static int getCallerLineNumber() {
        return Thread.currentThread().getStackTrace()[5].getLineNumber();
    }

	/**
	 * Produces text such as "[PdfCreator]createPdf(93) text". The stack is walked even when
	 * logging is off.
	 */
	private static String formatMessage(String message) {
        return "[" + getCallerClassName() + "]"
                + getCallerMethodName() + "(" + getCallerLineNumber() + ") " + message;
	}

	/**
	 * Always false, so no overload writes anything.
	 */
	private static boolean isLoggingEnabled() {
		return false; 
	}

}
