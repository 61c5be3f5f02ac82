/*
 * Copies the typed settings in PREFS_NAME to a properties file and back, and the two directions
 * share only the path from getBackupFile. backupSettings tags each value with a type letter before
 * storing it, and restoreSettings reads that letter to pick the matching put call. Any failure in
 * either direction is logged, not thrown.
 */
package com.av.mac;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Writes the settings in PREFS_NAME next to the alarms backup (MAC_BACKUP on external storage)
 * and reads them back. Each value is stored as its type letter, a colon and its text, so that
 * restore puts it back under the same key with the same type.
 */
public class BackupSettings {

	private static File getBackupFile() {
		return new File(Environment.getExternalStorageDirectory(), "MAC_BACKUP/settings.properties");
	}

	public static void backupSettings(Context ctx) {
		Properties props = new Properties();
		// Only the five listed types are written; a value of any other type matches no branch and
		// is left out of the backup.
		for (Map.Entry<String, ?> entry : ctx.getSharedPreferences(MAC.PREFS_NAME, Context.MODE_PRIVATE).getAll().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) {
				props.setProperty(entry.getKey(), "b:" + value);
			} else if (value instanceof Integer) {
				props.setProperty(entry.getKey(), "i:" + value);
			} else if (value instanceof Long) {
				props.setProperty(entry.getKey(), "l:" + value);
			} else if (value instanceof Float) {
				props.setProperty(entry.getKey(), "f:" + value);
			} else if (value instanceof String) {
				props.setProperty(entry.getKey(), "s:" + value);
			}
		}
		try {
			File file = getBackupFile();
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				props.store(out, null);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("Settings backup failed: " + e.getMessage());
		}
	}

	/**
	 * Replaces the settings with the backup. Nothing changes when the backup can't be read.
	 */
	public static void restoreSettings(Context ctx) {
		Properties props = new Properties();
		SharedPreferences.Editor editor = ctx.getSharedPreferences(MAC.PREFS_NAME, Context.MODE_PRIVATE).edit();
		try {
			InputStream in = new FileInputStream(getBackupFile());
			try {
				props.load(in);
			} finally {
				in.close();
			}
			// The clear runs only after the file has loaded and takes effect only through the
			// commit below, so a successful restore drops every key that is absent from the
			// backup.
			editor.clear();
			for (String key : props.stringPropertyNames()) {
				String value = props.getProperty(key);
				// Drops the letter and colon: "i:42" gives text "42", and case 'i' stores the int
				// 42. A value shorter than two characters, or text that does not parse, throws.
				// The catch then returns before commit, so the clear above is never applied.
				String text = value.substring(2);
				switch (value.charAt(0)) {
				case 'b':
					editor.putBoolean(key, Boolean.parseBoolean(text));
					break;
				case 'i':
					editor.putInt(key, Integer.parseInt(text));
					break;
				case 'l':
					editor.putLong(key, Long.parseLong(text));
					break;
				case 'f':
					editor.putFloat(key, Float.parseFloat(text));
					break;
				// 's' and any unknown letter are restored as a string.
				default:
					editor.putString(key, text);
					break;
				}
			}
		} catch (Exception e) {
			Log.e("Settings restore failed: " + e.getMessage());
			return;
		}
		editor.commit();
	}
}
