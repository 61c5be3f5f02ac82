/*
 * Reacts to a broadcast carrying a UID: if any package under that UID matches this app's package
 * name, it reschedules the next alarm and opens MAC.
 */
package com.av.mac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AlarmUpgradeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        PackageManager pm = context.getPackageManager();
	    String[] pkgList = pm.getPackagesForUid(uid);
	    boolean updated = false;
	    // getPackagesForUid returns null for a UID with no packages.
	    if (pkgList != null) {
	        for (String pkg : pkgList) {
	    	    if (context.getPackageName().equalsIgnoreCase(pkg))
	    		    updated = true;
	        }
	    }
	    if (updated) {
			Log.d("Mac Alarms Updated");
	    	//Re-enable the alarms
	    	Alarms.setNextAlert(context);
	    	
			Intent alarms = new Intent(context, MAC.class);
			// Starting an activity from a receiver's non-activity context requires a new task.
			alarms.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity(alarms);
	    }
	} 
}
