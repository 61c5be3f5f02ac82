/*
 * Checks what a launcher start of MAC shows on a fresh install. It first stores one alarm and a
 * nap length of 20 in preference "qpn0". It then resolves the package's MAIN/LAUNCHER activity,
 * confirms that it is MAC, and starts MAC with that Intent. Finally it checks the alarm list, the
 * nap buttons and the about dialog, and checks that "aboutViewed" now holds the current
 * versionCode.
 */
package com.av.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The launcher starts MAC, which shows the store's alarms, the nap buttons and the first-run about dialog. */
@RunWith(RobolectricTestRunner.class)
public class MacStartTest {

    @Test
    public void launcherStartShowsAlarmsNapsAndAbout() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Alarms.addAlarm(app.getContentResolver(), app);
        app.getSharedPreferences(MAC.PREFS_NAME, 0).edit().putInt("qpn0", 20).commit();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // The first resolved launcher activity must be MAC, or a launcher would open something
        // else.
        assertEquals(MAC.class.getName(), found.get(0).activityInfo.name);

        MAC mac = Robolectric.buildActivity(MAC.class, launch).setup().get();
        // Runs the work MAC posted during start before anything is checked.
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) mac.findViewById(R.id.alarms_list);
        // The list holds only the one alarm added above.
        assertEquals(1, list.getAdapter().getCount());
        LinearLayout naps = (LinearLayout) mac.findViewById(R.id.bl1);
        assertEquals(2, naps.getChildCount());
        // The 20 stored in "qpn0" becomes the first nap button, "20 mins". A custom button follows
        // it, and only these two buttons are present.
        assertEquals("20 mins", ((Button) naps.getChildAt(0)).getText().toString());
        assertEquals(mac.getString(R.string.custom), ((Button) naps.getChildAt(1)).getText().toString());

        Dialog about = ShadowDialog.getLatestDialog();
        assertNotNull(about);
        assertTrue(about.isShowing());
        assertNotNull(about.findViewById(R.id.aboutLL));
        // Recording the version as viewed is what keeps the about dialog from opening again on the
        // next start.
        assertEquals(MAC.versionCode, app.getSharedPreferences(MAC.PREFS_NAME, 0).getInt("aboutViewed", 0));
    }
}
