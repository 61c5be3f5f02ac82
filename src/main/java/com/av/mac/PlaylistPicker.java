/*
 * Lists the device's audio playlists from the media store and, when one is tapped, saves it as the
 * alarm's music choice in shared preferences, then closes. onCreate sets an empty adapter, picks a
 * key suffix from the "In" extra and calls listPlaylists. listPlaylists fills the static playlists
 * and playlistsId arrays through getAllPlaylists. onListItemClick later reads those arrays by the
 * clicked row id, so the list must be built before any click is handled. With no playlists, one
 * message row is shown and playlists is set to null, so a click on it just closes.
 */
package com.av.mac;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistPicker extends ListActivity {
	// First of all, we need a list:
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	/**
	 * Same file name as MusicPicker uses, so both pickers write their ringMusic keys into one
	 * preferences file.
	 */
	public static final String PREFS_NAME = "MathAlarmClockPrefs";

	/**
	 * Parallel to playlistsId: index i holds the name shown in row i.
	 */
	static String[]		playlists;
	/**
	 * Media store _ID of each playlist, kept as a decimal string, for example 42 becomes "42".
	 */
	static String[]		playlistsId;
	
	/**
	 * Appended to every preference key, so an intent with In=true writes a separate set of keys,
	 * for example "ringMusicModeIn" instead of "ringMusicMode".
	 */
	private String add = "";

	@Override
	public void onCreate(Bundle icicle) {	
		super.onCreate(icicle);

		try {
			setContentView(R.layout.music_picker);

			SimpleAdapter notes = new SimpleAdapter(this,
					list,
					R.layout.main_item_two_line_row,
					new String[] {"line1", "line2" },
					new int[] {R.id.text1, R.id.text2 });
			setListAdapter(notes);
		} catch (Exception e) {
		}

		add = "";
		if (getIntent().getBooleanExtra("In", false) == true) {
			add = "In";
		} 
		
		listPlaylists();
	}



	//Modes: 
	// 0 - Browse Playlists
	private int mode;
	private void listPlaylists() {
		mode = 0;

		setTitle(R.string.playlist_picker);

		// Let's populate!
		try {
			String[] groupdata = null;
			HashMap<String,String> item;

			groupdata = getAllPlaylists(getBaseContext());
			list.clear();

			// When getAllPlaylists returns null, groupdata.length throws, and the catch block
			// below shows the not-found row instead.
			for (int x = 0; x < groupdata.length; x++) {
				item = new HashMap<String,String>();
				item.put( "line1", groupdata[x] );
				item.put( "line2",  "");
				list.add(item);
			}

			SimpleAdapter notes = new SimpleAdapter(this,
					list,
					R.layout.main_item_two_line_row,
					new String[] {"line1", "line2" },
					new int[] {R.id.text1, R.id.text2 });
			setListAdapter(notes);
			
		} catch (Exception e) {
			HashMap<String,String> item;
			// The only row is this message, so a click on it has nothing to choose.
			playlists = null;
			
			list.clear();
			item = new HashMap<String,String>();
			item.put( "line1", getResources().getString(R.string.no_playlists_found) );
			item.put( "line2",  "");
			list.add(item);

			SimpleAdapter notes = new SimpleAdapter(this,
					list,
					R.layout.main_item_two_line_row,
					new String[] {"line1", "line2" },
					new int[] {R.id.text1, R.id.text2 });
			setListAdapter(notes);
		}
	}




	@Override
	public void onListItemClick(ListView parent,
			View v,
			int position,
			long id)
	{
		switch(mode) {
		case(0):
			// Playlist picker
			if (playlists == null) {
				// The "not found" row: close and store nothing.
				finish();
				break;
			}
	
				// Store the selected playlist
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("ringMusic"+add, true);
				// Mode 3 marks a playlist choice; MusicPicker writes 0 for a song, 1 for an album,
				// 2 for an artist and 4 for a random song from all artists.
				editor.putInt("ringMusicMode"+add, 3);
				// The row id from SimpleAdapter is the row position, so it indexes the arrays
				// directly. The playlist name reuses the artist key and its id reuses the album
				// key.
				editor.putString("ringMusicArtist"+add, playlists[(int)id]);				
				editor.putString("ringMusicAlbum"+add, playlistsId[(int)id]);
				editor.commit();

				finish();


			break;
		}
	}



	public static String[] getAllPlaylists(Context context) {
		Cursor c = query(context, 
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
				new String[] { MediaStore.Audio.PlaylistsColumns.NAME, BaseColumns._ID }, 
				"", null, null);

		String[] list = null;

		try {
			// No cursor or no rows returns null before the static arrays are replaced, so they
			// keep any earlier contents.
			if (c == null || c.getCount() == 0) {
				return null;
			}
			int len = c.getCount();
			list = new String[len];

			playlists 	= new String[len];
			playlistsId 	= new String[len];
			
			for (int i = 0; i < len; i++) {
				c.moveToNext();
				list[i] = c.getString(0);
				playlists[i] = c.getString(0);
				playlistsId[i] = String.valueOf(c.getInt(1));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}


	/**
	 * Returns null when there is no resolver or the provider throws UnsupportedOperationException,
	 * so every caller must check for null.
	 */
	public static Cursor query(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException ex) {
			return null;
		}
	}



	/**
	 * Handles the back key by closing the picker.
	 *
	 * @param keyCode the key that was pressed
	 * @param msg the original event object
	 * @return false for the back key, otherwise the default handling result
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch(mode) {
			case(0):
				// Playlist picker
				finish();
				break;
			}
			// Back only closes the picker; nothing is written to preferences.
			return false;
		}
		return super.onKeyDown(keyCode, msg);
	}



}
