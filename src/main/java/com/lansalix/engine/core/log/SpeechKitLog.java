/*
 * Thin wrappers over android.util.Log that write at info, warn or error level under one fixed tag.
 * Each wrapper prefixes the message with the short class name of the object passed in.
 */
package com.lansalix.engine.core.log;

import android.util.Log;

import unnamed.LogConfig;

public final class SpeechKitLog {
    public static void info(Object obj, String msg) {
        Log.i(TAG, withClassPrefix(obj, msg));
    }

    public static void errorWithCause(Object obj, String msg, Throwable t) {
        Log.e(TAG, withClassPrefix(obj, msg), t);
    }
    
    public static void warn(Object obj, String msg) {
        Log.w(TAG, withClassPrefix(obj, msg));
    }

    public static void error(Object obj, String msg) {
        Log.e(TAG, withClassPrefix(obj, msg));
    }

    // Prefixes the message with the simple class name of the caller object
    private static String withClassPrefix(Object obj, String msg) {
    	// A null obj, as logAndThrow passes, or a set LogConfig.omitClassName leaves the message
    	// unchanged.
    	if (!LogConfig.omitClassName && obj != null) {
            String className = obj.getClass().getName();
            if(className != null && className.length() != 0) {
	            // For com.lansalix.engine.core.SpeechKitInstance the text after the last dot gives
	            // "SpeechKitInstance: msg". A name with no dot is used whole, and so is a name
	            // that ends in a dot.
	            int dotPos = className.lastIndexOf('.');
	            if(dotPos >= 0)
	            	if (++dotPos < className.length())
	            		className = className.substring(dotPos);
	            msg = className + ": " + msg;
            }
        }
        return msg;
    }

    private static final String TAG = "SpeechKit";
}
