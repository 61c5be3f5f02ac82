/*
 * Static helpers used across the app: toast shows a long toast after handing it to
 * ToastMaster.setToast, and now formats the current local time with the given SimpleDateFormat
 * pattern, throwing IllegalArgumentException on an invalid pattern.
 */
package com.av.mac;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Log  {
	
	public static final String LOGTAG = "MAC";
	
	public static void v(String logMe) {
	}
	public static void d(String logMe) {
	}
	public static void e(String logMe) {
	}
	public static void e(String logMe, Exception ex) {
	}
	
	public static void toast(Context ctx, String msg) {
			Toast t = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
			ToastMaster.setToast(t);
			t.show();
	}

	public static String now(String dateFormat){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(cal.getTime());
	}
	
}
