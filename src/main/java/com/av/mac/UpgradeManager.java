/*
 * Migrates stored settings and alarm rows from older app versions, based on the previous version
 * number passed to handleUpgrades. Each threshold check is independent: a version below 40 runs
 * every conversion in order, while versions 40 and 41 run only the snooze and icon conversions.
 */
package com.av.mac;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.av.pickers.IconPicker;

public class UpgradeManager {
	
	/*
	 * 
	 * Upgrade code here when updating to a new version.
	 * 
	 */

	public static void handleUpgrades(Context ctx, int curV) {
		//Check previous version and apply upgrades as necessary
		//(always apply upgrades up until current version!)
		if (curV < 40) {		
			//newly converted volumes
			convertAlarmVolumes(ctx);
		}
		if (curV < 42) {
			//convert snooze time to match new spinner
			convertSnoozeTime(ctx);			
			convertBlueIcon(ctx);
		}
	}
	
	private static void convertSnoozeTime(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The old value was a spinner index, and an absent key reads as 2. For example, 3 becomes
		// 12 minutes; any value outside 0 to 5 keeps the initial 10.
		int snz = settings.getInt("snoozeDuration", 2);
		int snzMin = 10;
		switch (snz) {
		case 0:
			snzMin = 5;
			break;
		case 1:
			snzMin = 7;
			break;
		case 2:
			snzMin = 10;
			break;
		case 3:
			snzMin = 12;
			break;
		case 4:
			snzMin = 15;
			break;
		case 5:
			snzMin = 20;
			break;
		}
		editor.putInt("snoozeDuration", snzMin);			    	
	    editor.commit();										
	}	
	
	private static void convertBlueIcon(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
		// iconColor is written only when blueIcon is stored as true; otherwise any existing colour
		// is left alone.
		if (settings.getBoolean("blueIcon", false)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("iconColor", IconPicker.ICON_BLUE);			    	
		    editor.commit();			
		}
	}
	
	public static void convertAlarmVolumes(Context ctx) {		
		SQLiteDatabase db = null;
		try
		{			
		    db = ctx.openOrCreateDatabase(
		            "alarms.db", android.content.Context.MODE_PRIVATE, null);
		    // Maps the old levels 0 to 3 onto the 1 to 10 scale that AudioUtils.convertVolume
		    // reads; for example, '2' becomes 8 and plays at 0.7. The '0' update must run after
		    // the '2' update, or rows just set to 2 would then be raised to 8.
		    String tSQL = "UPDATE alarms SET alarmvol = 10 WHERE alarmvol = '3'";
		    db.execSQL(tSQL);
		    tSQL = "UPDATE alarms SET alarmvol = 8 WHERE alarmvol = '2'";
		    db.execSQL(tSQL);
		    tSQL = "UPDATE alarms SET alarmvol = 6 WHERE alarmvol = '1'";
		    db.execSQL(tSQL);
		    tSQL = "UPDATE alarms SET alarmvol = 2 WHERE alarmvol = '0'";
		    db.execSQL(tSQL);
		}		
		catch(Exception e)
		{
		    Log.e("Volume Upgrade Error: " + e.getMessage());
		}		
		finally
		{
		    if (db != null) db.close();
		}
	}
	
}
