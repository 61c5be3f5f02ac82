/*
 * Tags log text with the caller's class and method, found in a stack trace the caller takes, and
 * passes "(class - method) - text" to Log.v; logWrite appends a dated line to a file under MAClog
 * on external storage.
 */
package com.av.mac;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

public class LogSD {

	/**
	 * Write the text to the log at the verbose level
	 * @param logText	Text to write to the log
	 * @param e		Must be set to Thread.currentThread().getStackTrace();
	 * @param detailed	currently unused
	 */
	public static void log(String logText, StackTraceElement[] e, boolean detailed) {
		String mName = getMethodName(e);
		String cName = getClassName(e);
		Log.v("(" + cName + " - " + mName + ") - " + logText);
	}
	
    private static void logWrite(String fileName, String className, String methodName, String logText) {
        try {
       		File root = android.os.Environment.getExternalStorageDirectory();
       		File appDir = new File(root + "/MAClog");
    		appDir.mkdirs();
    		
        	if (appDir.canWrite()){
        		// Opened in append mode, so each call adds one line; if the directory is not
        		// writable nothing is written and no error is raised.
        		FileOutputStream fOut = new FileOutputStream(appDir + "/" + fileName ,true);
    			Date myDate = new Date();
    	    	PrintStream ps = new PrintStream(fOut);
    	    	ps.print(myDate.toLocaleString() + " (" + className + " - " + methodName + ") " + logText);
    	    	ps.println();
    	    	ps.flush();
    	    	ps.close(); 
        	}
		} catch (IOException e) {
			Log.e("Could not write file " + e.getMessage());
		}    	
    }

	/**
	 * Returns the method of the frame just after the one named getStackTrace, that is the caller
	 * of Thread.getStackTrace: for [getStackTrace, bar, run] it gives "bar"; with no such frame,
	 * or if it is last, "unknown".
	 */
	public static String getMethodName(final StackTraceElement[] ste) {
		boolean doNext = false;
		for (StackTraceElement s : ste) {
			if (doNext) return s.getMethodName(); 
			doNext = s.getMethodName().equals("getStackTrace");
		}
		return "unknown";
	}
		
	public static String getClassName(final StackTraceElement[] ste) {
		boolean doNext = false;
		for (StackTraceElement s : ste) {
			if (doNext) return s.getClassName();
			doNext = s.getMethodName().equals("getStackTrace");
		}
		return "unknown";
	}
}
