/*
 * Wraps android.util.Log so each message goes out under the fixed tag APP_TAG, with the caller's
 * own tag placed in brackets inside the text. The bitmask LOG_LEVEL decides which of the five
 * levels print and whether the caller's location is appended. Each level method checks its bit,
 * may append getTraceInfo, and then formats through getFormatMessage. debugWriteFile is separate:
 * it writes a string to a file in a hidden folder on external storage and reports failures through
 * e().
 */
package com.arcsoft.show.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

public class LogUtils {

	private static final String LOG_TAG = LogUtils.class.getSimpleName();
	
	private static final String APP_TAG = "BeautyShow";
	private static final int DEBUG = 0x02;
	private static final int ERROR = 0x10;
	private static final int INFO = 0x04;
	private static final int TRACE_INFO = 0x1000;
	private static final int VERBOSE = 0x01;
	private static final int WARN = 0x08;

	/**
	 * 0x10FF has all five level bits set (0x01 to 0x10, all inside 0xFF) plus TRACE_INFO 0x1000,
	 * so every level prints with the caller's location; a value such as 0x10FD clears only DEBUG
	 * and silences d().
	 */
	private static int LOG_LEVEL = 0x10FF;

	private static final String LOG_PATH = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), 
			".BeautyShow").getPath() + "/.logs";
	
	public static void i(String tag, String msg) {
		// The test passes whenever this bit is set, whatever the other bits are; the other four
		// level methods use the same two checks.
		if ((LOG_LEVEL & INFO) == INFO) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.i(APP_TAG, getFormatMessage(tag, msg + getTraceInfo()));
			} else {
				Log.i(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}
	
	public static void d(String tag, String msg) {
		if ((LOG_LEVEL & DEBUG) == DEBUG) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.d(APP_TAG, getFormatMessage(tag, msg + getTraceInfo()));
			} else {
				Log.d(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}
	
	public static void v(String tag, String msg) {
		if ((LOG_LEVEL & VERBOSE) == VERBOSE) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.v(APP_TAG, getFormatMessage(tag, msg + getTraceInfo()));
			} else {
				Log.v(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}
	
	public static void e(String tag, String msg) {
		if ((LOG_LEVEL & ERROR) == ERROR) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.e(APP_TAG, getFormatMessage(tag, msg + getTraceInfo()));
			} else {
				Log.e(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}
	
	public static void w(String tag, String msg) {
		if ((LOG_LEVEL & WARN) == WARN) {
			if ((LOG_LEVEL & TRACE_INFO) == TRACE_INFO) {
				Log.w(APP_TAG, getFormatMessage(tag, msg + getTraceInfo()));
			} else {
				Log.w(APP_TAG, getFormatMessage(tag, msg));
			}
		}
	}
	
	/**
	 * Creates the folder chain if needed and then overwrites filename inside LOG_PATH; content is
	 * encoded with the platform default charset, and any exception is logged through e() instead
	 * of being thrown.
	 */
	public static void debugWriteFile(String filename, String content) {
		File folder = new File(LOG_PATH);
		
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		BufferedOutputStream bufferedOutputStream = null;
		try {
			File file = new File(folder, filename);
			file.createNewFile();
			bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(file));
			bufferedOutputStream.write(content.getBytes());
			bufferedOutputStream.close();
		} catch (Exception e) {
			e(LOG_TAG, e.toString());
		} finally {
			IOUtils.closeQuietly(bufferedOutputStream);
		}
	}
	
	private static String getTraceInfo(){
        StringBuffer sb = new StringBuffer();
        // In a fresh Throwable's stack, index 0 is getTraceInfo, 1 is the level method (i, d and
        // so on), and 2 is the code that called it, which is the location reported.
        StackTraceElement[] stacks = new Throwable().getStackTrace();
        int stacksLen = stacks.length;
        
        // With two or fewer frames there is no caller frame, so nothing is appended.
        if (stacksLen <= 2) {
        	return "";
        }
        
        sb.append("   {at ").append(stacks[2].getClassName()).append(".").append(stacks[2].getMethodName())
        	.append("(").append(stacks[2].getFileName()).append(":").append(stacks[2].getLineNumber()).append(")}");
        return sb.toString();
    }

	private static String getFormatMessage(String tag, String msg) {
		StringBuffer sbuf = new StringBuffer();
		// Produces text such as "[Camera]\topened"; the tag lives only in the text, because Log
		// always receives APP_TAG.
		sbuf.append("[").append(tag).append("]").append("\t").append(msg);
		return sbuf.toString();
	}
}
