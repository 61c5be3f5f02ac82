/*
 * Settings screen that loads its preferences from R.xml.settings and keeps the curRingtone summary
 * in step with the chosen alarm sound. Ringtone and built-in choices write ringMusic,
 * ringtoneContentId and ringtoneContentInternal to the private preferences file. The music and
 * playlist pickers run as separate activities, so a Handler polls updateRingTone every two seconds
 * until onDestroy removes the callback. updateRingTone reads the same keys and either describes
 * the music selection or looks up a ringtone title through getRingTone and query. The screen
 * closes itself when resumed within ten minutes of a recorded alarm.
 */
package com.av.mac;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.provider.MediaStore;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Name of the private preferences file that holds the sound keys; UpgradeManager opens the
	 * same file.
	 */
	public static final String PREFS_NAME = "MathAlarmClockPrefs";
	/**
	 * The Handler is created on the UI thread, so the polling runnable also runs there and can
	 * update preference views directly.
	 */
	private Handler mHandler = new Handler();	
	
	/**
	 * Preference whose summary shows the current alarm sound; only updateRingTone writes to it.
	 */
	private Preference curRingtone;	

	// The ringtone picker
	private RingtonePreference mRingPref;
	private Preference mMusicPref;
	private Preference mPlaylistPref;
	private Preference mBuiltPref;

	private CheckBoxPreference cbpVibrate;
	private CheckBoxPreference cbpSilent;

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The default of 0 never passes the check. A time stored five minutes ago is inside the
		// 600000 ms window, so the screen finishes; a stored time in the future passes the check
		// as well.
		long alarmingTime = settings.getLong("alarmingTime", 0);
		//close if an alarm went off within the last ten minutes
		if(alarmingTime >= (System.currentTimeMillis()-(10*60*1000))) { finish(); }
	}	
	
	@Override
	protected void onDestroy() {
		// Ends the polling that the music and playlist pickers start.
		mHandler.removeCallbacks(mUpdateRingToneRepeat);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		
		super.onCreate(savedInstanceState);		
		
		addPreferencesFromResource(R.xml.settings);

		mRingPref = (RingtonePreference) findPreference("defAlarm");

		// Returning true lets the preference persist the picked URI. The listener also records
		// which media table and which row the title should be read from.
		mRingPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				//update current ringtone summary
				try {
					String uriString = newValue.toString();
					if (uriString.lastIndexOf("/") > -1) {
						// The id is the last path segment, e.g. ".../media/42" gives 42. A
						// non-numeric tail, as in the default ringtone's URI, gives -1, which
						// matches no media row.
						String segment = uriString.substring(uriString.lastIndexOf("/") + 1);
						int contentId = segment.matches("\\d+") ? Integer.parseInt(segment) : -1;
					   	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					   	SharedPreferences.Editor editor = settings.edit();
					   	// Clearing ringMusic sends updateRingTone into its ringtone branch.
					   	editor.putBoolean("ringMusic", false);					
					   	editor.putInt("ringtoneContentId", contentId);
					   	// A URI under the internal volume selects INTERNAL_CONTENT_URI for the
					   	// title lookup; any other URI selects the external table.
					   	if (uriString.contains("internal")) {
						   	editor.putBoolean("ringtoneContentInternal", true);
					   	} else {
						   	editor.putBoolean("ringtoneContentInternal", false);					   	
					   	}
				        editor.commit();
					}
				} catch (Exception e) {
				}
				// This runs even when parsing threw, so the summary reflects whatever keys are
				// stored.
				updateRingTone();
				return true;
			}
		});

		mMusicPref = (Preference)findPreference("defMusic");
		// Returning false rejects the value, so this listener only refreshes the summary; the
		// picker activities store their own choice.
		mMusicPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				updateRingTone();
				return false;
			}
		});
		
		mPlaylistPref = (Preference)findPreference("defPlaylist");
		mPlaylistPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				updateRingTone();
				return false;
			}
		});
		
		mRingPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				return false;
			}
		});
			
		curRingtone = (Preference)findPreference("curRingtone");	
		
		// curRingtone must be looked up before this call, because updateRingTone writes its
		// summary.
		updateRingTone();	
	     
		mMusicPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				startActivity(new Intent(getBaseContext(), MusicPicker.class));					
				// The picker is a separate activity, so the summary is refreshed by polling: first
				// after 5000 ms, then every 2000 ms through mUpdateRingToneRepeat.
				mHandler.postDelayed(mUpdateRingToneRepeat, 5000);
				return true;
			}
		});		

		mBuiltPref = (Preference)findPreference("defBuilt");
		mBuiltPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				//sound tone
			   	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			   	SharedPreferences.Editor editor = settings.edit();
			   	editor.putBoolean("ringMusic", false);
			   	// An id of -1 matches no media row, so updateRingTone falls back to the bare
			   	// built-in label.
			   	editor.putInt("ringtoneContentId", -1);	
			    editor.commit();		    	
			    // New alarms take their sound from defAlarm; an empty one plays R.raw.macbeepbeep.
			    mRingPref.getEditor().putString("defAlarm", "").commit();
				updateRingTone();
				return true;
			}
		});		
		
		mPlaylistPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				try {
					// If the picker fails to start, the failure is ignored and polling still
					// begins.
					startActivity(new Intent(getBaseContext(), PlaylistPicker.class));
				} catch (Exception ex) {
				}
				mHandler.postDelayed(mUpdateRingToneRepeat, 5000);
				return true;
			}
		});		

		cbpVibrate = (CheckBoxPreference)findPreference("vibrate");
		cbpSilent = (CheckBoxPreference)findPreference("silent");
		
		cbpSilent.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// Preference click handling toggles the box before it calls this listener, so
				// isChecked already holds the new state. Turning silent on also turns vibrate on;
				// turning silent off leaves vibrate as it was.
				if(cbpSilent.isChecked()) {
					cbpVibrate.setChecked(true);
				}
				return false;
			}
		});		
	}

    /**
     * Rebuilds the curRingtone summary from the stored keys. When ringMusic is set, ringMusicMode
     * values 0 to 4 choose the text, and any other mode leaves the summary unchanged. Otherwise it
     * looks up the ringtone title by its stored id in the internal or external audio table and
     * appends the last title found to the built-in label.
     */
    public void updateRingTone() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean ringMusic = settings.getBoolean("ringMusic", false);
		//ringtone, music, album, artist, playlist
		
		if (ringMusic) {
			int ringMusicMode = settings.getInt("ringMusicMode", 0);
    		//music
			switch (ringMusicMode) {
    		case 0: //song
    			curRingtone.setSummary(getResources().getString(R.string.song_dash) + settings.getString("ringMusicArtist", "") + " - " + settings.getString("ringMusicSongName", ""));
    	    	break;
    		case 1: //album (random)
    			curRingtone.setSummary(getResources().getString(R.string.song_random_dash) + settings.getString("ringMusicArtist", "") + " - " + settings.getString("ringMusicAlbum", ""));
    			break;
    		case 2: //artist (random)
    			curRingtone.setSummary(getResources().getString(R.string.song_random_dash) + settings.getString("ringMusicArtist", ""));
       			break;
    		case 3: //playlist (random)
    			curRingtone.setSummary(getResources().getString(R.string.song_random_dash) + settings.getString("ringMusicArtist", ""));
       			break;
    		case 4: //all (random)
    			curRingtone.setSummary(R.string.song_all_dash);
    			break;        			
    		}
		} else {
			//ringtone
			try {			
			   	Uri contentUri;
			    // When the flag is missing, the internal table is used.
			    if (settings.getBoolean("ringtoneContentInternal", true)) {
			    	contentUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
			    } else {
			    	contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			    }			
			    int ringtoneContentId = settings.getInt("ringtoneContentId", -1);
			    String[] rts = getRingTone(getBaseContext(), ringtoneContentId, contentUri);
			    // getRingTone returns null when no row matches, for example id -1 after choosing
			    // the built-in sound. The resulting exception lands in the catch, which shows the
			    // label alone.
			    curRingtone.setSummary(getResources().getString(R.string.ringtone_built_in) + rts[rts.length-1]);
			} catch (Exception ex) {
				curRingtone.setSummary(R.string.ringtone_built_in);
			}
		}		
	}
		    
    /**
     * Reposts itself every 2000 ms until the screen is destroyed, so the summary follows changes
     * made in the music and playlist pickers.
     */
    private Runnable mUpdateRingToneRepeat = new Runnable () {
        @Override
        public void run() {
        	updateRingTone();
        	mHandler.postDelayed(mUpdateRingToneRepeat, 2000);
        }
    };    	    
    
    /**
     * Returns the TITLE of every audio row at curAddress with the given _id. It returns null when
     * the query yields no cursor or no rows, and it closes the cursor on every path after the null
     * check.
     */
    public static String[] getRingTone (Context context, int id, Uri curAddress) {
		Cursor localCursor = query(context, curAddress, new String[] {MediaStore.Audio.Media.TITLE}, "_id=?", new String[] {Integer.toString(id)}, null);
		if (localCursor == null) {
	        if (localCursor != null) {
		        localCursor.close();
	        }
			return null;
		}
		try {
			if (localCursor.getCount() == 0) {
				return null;
			}
			int len = localCursor.getCount();
			String[] list = new String[len];
			for (int i = 0; i < len; i ++) {
				localCursor.moveToNext();
				list[i] = localCursor.getString(0);
			}
			return list;
		} finally {
	        if (localCursor != null) {
	        	localCursor.close();
	        }
		}	    	
	 }

	 /**
	  * Returns null instead of throwing when the context has no resolver or the provider reports
	  * UnsupportedOperationException, so callers must check for null.
	  */
	 public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver == null ? null : resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException ex) {
		}
		return cursor;
	 }

}
