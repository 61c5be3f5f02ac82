/*
 * Settings screen for dock mode: it fills the music and gallery pickers with the device's launcher
 * activities, then binds seven list preferences to keys in the MathAlarmClockPrefs file. Each
 * change listener commits the chosen value to that file, updates the list's summary, sets the
 * list's value from what the file now holds, and returns false so the framework does not apply the
 * change on its own. The three timing lists store ints parsed from the chosen string; the
 * activity, buttons-off and color lists store strings. All wiring happens once in onCreate, after
 * the preference XML is added.
 */
package com.av.mac;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.av.mac.prefs.Prefs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DeskClockSettings extends PreferenceActivity{
	
	/**
	 * Kept as fields so the anonymous listeners below can update their own list's summary and
	 * value.
	 */
	ListPreference lpMusicActivity;
	ListPreference lpGalleryActivity;
	ListPreference lpButtonsOff;
	ListPreference lpAutoHideTime;
	ListPreference lpScreenDimTime;
	ListPreference lpScreenSaverTime;
	ListPreference lpScreenSaverColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls, which return null until this preference XML
		// has been added.
		addPreferencesFromResource(R.xml.dock_apperance_settings);
		SharedPreferences settings;		
        // MODE_PRIVATE is the same mode the listeners use, so every read and write here
        // goes to one file.
        settings = getSharedPreferences("MathAlarmClockPrefs", MODE_PRIVATE);
		lpMusicActivity = (ListPreference) findPreference("lpMusicActivity");
		lpGalleryActivity = (ListPreference) findPreference("lpGalleryActivity");
		lpButtonsOff = (ListPreference) findPreference("lpButtonsOff");
		List<ResolveInfo> activityList = getActivites();
		String an;
		String apn;
		// Maps each visible label to its package name; when two activities share a label, the one
		// queried last wins, so the lists show each label once.
		HashMap<String, String> hash = new HashMap<String, String>();
		for (int x=0;x<activityList.size();x++){
			an = (String) activityList.get(x).activityInfo.loadLabel(getPackageManager());
			apn = activityList.get(x).activityInfo.packageName;
			hash.put(an, apn);
		}
		// TreeSet orders labels by String.compareTo, which is case-sensitive, so "Zoo" sorts
		// before "alarm".
		SortedSet<String> sortedset = new TreeSet<String>(hash.keySet());
		// one entry per distinct label, so no empty slots are left behind
		CharSequence[] activityNames = new CharSequence[sortedset.size()];
		CharSequence[] activityPNames = new CharSequence[sortedset.size()];
		int cnt=0;
		// Fills both arrays in the same sorted order, so the label at index i pairs with its
		// package at index i; the list stores the package name as the chosen value.
		for (Iterator<String> it = sortedset.iterator(); it.hasNext();){
			String key = it.next();
			activityNames[cnt]=key;
			activityPNames[cnt]=hash.get(key);
			cnt++;
		}
		// Both pickers share the same arrays and so offer the same launcher activities.
		lpMusicActivity.setEntries(activityNames);
		lpMusicActivity.setEntryValues(activityPNames);
		lpGalleryActivity.setEntries(activityNames);
		lpGalleryActivity.setEntryValues(activityPNames);
		
		lpMusicActivity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences settings = getSharedPreferences("MathAlarmClockPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("dockMusicActivityPackage", String.valueOf(newValue));
				editor.commit();
				// Summary and value are reread from the file after commit, so they show what was
				// stored rather than newValue itself.
				lpMusicActivity.setSummary(getResources().getString(R.string.activity_colon)+settings.getString("dockMusicActivityPackage", ""));
				lpMusicActivity.setValue(String.valueOf(settings.getString("dockMusicActivityPackage", "")));
				// Returning false keeps the framework from applying newValue on its own; setValue
				// above has already applied the stored copy.
				return false;
			}
		});
		// Before any choice the key is absent and the summary shows only the label prefix; no
		// setValue is made here, unlike the timing lists below.
		lpMusicActivity.setSummary(getResources().getString(R.string.activity_colon)+settings.getString("dockMusicActivityPackage", ""));
		
		
		lpGalleryActivity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences settings = getSharedPreferences("MathAlarmClockPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("dockGalleryActivityPackage", String.valueOf(newValue));
				editor.commit();
				lpGalleryActivity.setSummary(getResources().getString(R.string.activity_colon)+settings.getString("dockGalleryActivityPackage", ""));
				lpGalleryActivity.setValue(String.valueOf(settings.getString("dockGalleryActivityPackage", "")));
				return false;
			}
		});
		lpGalleryActivity.setSummary(getResources().getString(R.string.activity_colon)+settings.getString("dockGalleryActivityPackage", ""));
		
		lpButtonsOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences settings = getSharedPreferences("MathAlarmClockPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("dockButtonsOff", String.valueOf(newValue));
				editor.commit();
				lpButtonsOff.setSummary(getResources().getString(R.string.froyo_only_colon)+settings.getString("dockButtonsOff", ""));
				lpButtonsOff.setValue(String.valueOf(settings.getString("dockButtonsOff", "")));
				return false;
			}
		});
		lpButtonsOff.setSummary(getResources().getString(R.string.froyo_only_colon)+settings.getString("dockButtonsOff", ""));
		
		lpAutoHideTime = (ListPreference) findPreference("lpAutoHideTime");
		// Stored as an int but shown to the list as its decimal string, so the list's entry values
		// must be those same strings; 5 when the key is unset.
		lpAutoHideTime.setValue(String.valueOf(settings.getInt("dockAutoHideTime", 5)));
		lpAutoHideTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences settings = getSharedPreferences("MathAlarmClockPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Integer.parseInt needs a decimal int string; a non-numeric entry value throws
				// NumberFormatException out of the listener before anything is written.
				editor.putInt("dockAutoHideTime", Integer.parseInt((String) newValue));
				editor.commit();
				// The summary text comes from Prefs.getArrayString for this key after the commit,
				// not from newValue.
				lpAutoHideTime.setSummary(getResources().getString(R.string.auto_hide_time_colon)+Prefs.getArrayString(getBaseContext(), "dockAutoHideTime"));
				lpAutoHideTime.setValue(String.valueOf(settings.getInt("dockAutoHideTime", 5)));
				return false;
			}
		});
		lpAutoHideTime.setSummary(getResources().getString(R.string.auto_hide_time_colon)+Prefs.getArrayString(getBaseContext(), "dockAutoHideTime"));
		
		lpScreenDimTime = (ListPreference) findPreference("lpScreenDimTime");
		// An unset key falls back to -1, which setValue receives as the string "-1".
		lpScreenDimTime.setValue(String.valueOf(settings.getInt("dockScreenDimTime", -1)));
		lpScreenDimTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences settings = getSharedPreferences("MathAlarmClockPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("dockScreenDimTime", Integer.parseInt((String) newValue));
				editor.commit();
				lpScreenDimTime.setSummary(getResources().getString(R.string.screen_dim_time_colon)+Prefs.getArrayString(getBaseContext(), "dockScreenDimTime"));
				lpScreenDimTime.setValue(String.valueOf(settings.getInt("dockScreenDimTime", -1)));
				return false;
			}
		});
		lpScreenDimTime.setSummary(getResources().getString(R.string.screen_dim_time_colon)+Prefs.getArrayString(getBaseContext(), "dockScreenDimTime"));
		
		lpScreenSaverTime = (ListPreference) findPreference("lpScreenSaverTime");
		// Example: picking the entry "600" stores the int 600, and the listener then calls
		// setValue("600"); an unset key reads 300.
		lpScreenSaverTime.setValue(String.valueOf(settings.getInt("dockScreenSaverTime", 300)));
		lpScreenSaverTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences settings = getSharedPreferences("MathAlarmClockPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("dockScreenSaverTime", Integer.parseInt((String) newValue));
				editor.commit();
				lpScreenSaverTime.setSummary(getResources().getString(R.string.screen_saver_time_colon)+Prefs.getArrayString(getBaseContext(), "dockScreenSaverTime"));
				lpScreenSaverTime.setValue(String.valueOf(settings.getInt("dockScreenSaverTime", 300)));
				return false;
			}
		});
		lpScreenSaverTime.setSummary(getResources().getString(R.string.screen_saver_time_colon)+Prefs.getArrayString(getBaseContext(), "dockScreenSaverTime"));
		
		lpScreenSaverColor = (ListPreference) findPreference("lpScreenSaverColor");
		lpScreenSaverColor.setValue(String.valueOf(settings.getString("dockScreenSaverColor", "Green")));
		lpScreenSaverColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// This list alone builds its summary from newValue before writing, since the value
				// is stored as the same string it is shown as.
				lpScreenSaverColor.setSummary(getResources().getString(R.string.screen_saver_color_colon)+(String) newValue);
				SharedPreferences settings = getSharedPreferences("MathAlarmClockPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("dockScreenSaverColor", (String) newValue);
				editor.commit();
				lpScreenSaverColor.setValue(String.valueOf(settings.getString("dockScreenSaverColor", "Green")));
				return false;
			}
		});
		// Defaults to "Green" both here and in the listener when the key is unset.
		lpScreenSaverColor.setSummary(getResources().getString(R.string.screen_saver_color_colon)+settings.getString("dockScreenSaverColor", "Green"));
	}
	
	/**
	 * Asks the package manager for every activity matching ACTION_MAIN with CATEGORY_LAUNCHER,
	 * which are the entries a launcher shows.
	 */
	private List<ResolveInfo> getActivites(){
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		return this.getBaseContext().getPackageManager()
				.queryIntentActivities(mainIntent, 0);
	}


}
