package com.av.mac;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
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

/**
 * Three-level browser over the MediaStore music library: artists, then albums, then songs. A click
 * on a song or on a "random" row writes the choice to shared preferences and closes the picker.
 */
public class MusicPicker extends ListActivity {
	// First of all, we need a list:
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	public static final String PREFS_NAME = "MathAlarmClockPrefs";

	/**
	 * The click handler indexes these static arrays by row position. So they must belong to the
	 * list that is currently shown, and each refill by a query helper replaces them.
	 */
	static String[]		artists;
	static int[]		albumCount;
	static String[]		artistKey;
	static ArrayList<String> albums = new ArrayList<String>();
	static int[]		mediaIDs;
	static int[]		trackLengths;
	static String[]		songNames;
	String curArtist;
	String curAlbum;
	static ArrayList<Integer> trackCount;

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
		// With the "In" extra set, every preference key gets the "In" suffix. This lets the same
		// picker fill a second, separate set of settings.
		if (getIntent().getBooleanExtra("In", false) == true) {
			add = "In";
		} 
		
		listArtists();
	}



	//Modes: 
	// 0 - Browse Artists
	// 1 - Browse Albums
	// 2 - Browse Songs
	private int mode;
	private void listArtists() {
		mode = 0;

		setTitle(R.string.music_picker);

		// Let's populate!
		try {
			String[] groupdata = null;
			HashMap<String,String> item;

			groupdata = getAllArtists(getBaseContext());
			list.clear();

			// Row x comes from the same cursor row as albumCount[x]. The random row added after
			// the loop sits at index artists.length.
			for (int x = 0; x < groupdata.length; x++) {
				item = new HashMap<String,String>();
				item.put( "line1", groupdata[x] );
				item.put( "line2",  getResources().getString(R.string.albums_colon)+albumCount[x]);
				list.add(item);
			}

			// There is another entry, of course
			item = new HashMap<String,String>();
			item.put( "line1", getResources().getString(R.string.random_song_from_all_artists) );
			item.put( "line2",  "");
			list.add(item);

			SimpleAdapter notes = new SimpleAdapter(this,
					list,
					R.layout.main_item_two_line_row,
					new String[] {"line1", "line2" },
					new int[] {R.id.text1, R.id.text2 });
			setListAdapter(notes);
			
		} catch (Exception e) {
			HashMap<String,String> item;
			// The only row is this message, so a click on it has nothing to choose.
			artists = null;
			
			list.clear();
			item = new HashMap<String,String>();
			item.put( "line1", getResources().getString(R.string.no_music_found) );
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


	// Shows the album list (with a pointer back to browse artists)
	private void listAlbums(String artNameIn) {
		mode = 1;

		// Let's populate!
		HashMap<String,String> item;
		ArrayList<String> albumsIn = getAlbums(getBaseContext(), artNameIn);
		if (albumsIn == null) {
			// No rows for this artist: only the random row, past the emptied albums.
			albumsIn = albums = new ArrayList<String>();
		}
		list.clear();

		// trackCount.get(x) matches albumsIn.get(x) because getAlbums appends to both lists
		// together.
		for (int x = 0; x < albumsIn.size(); x++) {
			item = new HashMap<String,String>();
			item.put( "line1", albumsIn.get(x) );
			item.put( "line2",  getResources().getString(R.string.tracks_colon)+trackCount.get(x));
			list.add(item);
		}

		// There is another entry, of course
		item = new HashMap<String,String>();
		item.put( "line1", getResources().getString(R.string.random_song_from_this_artist) );
		item.put( "line2",  "");
		list.add(item);

		SimpleAdapter notes = new SimpleAdapter(this,
				list,
				R.layout.main_item_two_line_row,
				new String[] {"line1", "line2" },
				new int[] {R.id.text1, R.id.text2 });
		setListAdapter(notes);
	}


	// Shows the song list (with a pointer back to browse albums)
	private void listSongs(String album) {
		mode = 2;

		// Let's populate!
		String[] groupdata = null;
		HashMap<String,String> item;
		groupdata = getSongs(getBaseContext(), album);
		if (groupdata == null) {
			// No music rows in this album: only the random row, past the emptied trackLengths.
			groupdata = new String[0];
			trackLengths = new int[0];
		}
		list.clear();
		for (int x = 0; x < groupdata.length; x++) {
			item = new HashMap<String,String>();
			item.put( "line1", groupdata[x] );

			// Format the track length

			int mili = trackLengths[x];
			// Example: 3,725,000 ms gives 1 h 2 min 5 s, shown as "01:02:05". 185,000 ms gives
			// "03:05", with the hours part left out.
			int Hours = mili/3600000;
			int Minutes = (mili % 3600000)/60000;
			int Seconds = ((mili % 3600000) % 60000)/1000;    
			String dur = "";
			if (Hours > 0) {
				if (Hours < 10)
					dur = "0";
				dur = dur + Hours+":";
			}
			if(Minutes<10){
				dur = dur + "0";
			}
			dur = dur +Minutes+":";
			if(Seconds<10){
				dur = dur + "0";
			}
			dur = dur +Seconds;

			item.put( "line2",  getResources().getString(R.string.duration_colon)+dur);
			list.add(item);
		}

		// There is another entry, of course
		item = new HashMap<String,String>();
		item.put( "line1", getResources().getString(R.string.random_song_from_this_album) );
		item.put( "line2",  "");
		list.add(item);

		SimpleAdapter notes = new SimpleAdapter(this,
				list,
				R.layout.main_item_two_line_row,
				new String[] {"line1", "line2" },
				new int[] {R.id.text1, R.id.text2 });
		setListAdapter(notes);
	}


	@Override
	public void onListItemClick(ListView parent,
			View v,
			int position,
			long id)
	{
		// The id is the row position, and random rows sit past the last real entry. ringMusicMode
		// records the choice: 4 is random from all artists, 2 random by artist, 1 random from
		// album, 0 a single song.
		switch(mode) {
		case(0):
			// Artist picker
			if (artists == null) {
				// The "not found" row: close and store nothing.
				finish();
				break;
			}
			if (id >= artists.length) {
				// Random song, do it and finish
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("ringMusic"+add, true);
				editor.putInt("ringMusicMode"+add, 4);
				
				// commit writes synchronously, so the values are stored before finish() returns
				// control to the caller.
				editor.commit();

				finish();
			} else {

				try {
					curArtist = artists[(int) id];
					setTitle(getResources().getString(R.string.music_picker)+ " - " + artists[(int) id]);
					listAlbums(curArtist);
				} catch (Exception e) {
				}
			}
			break;
		case(1):
			// Album picker
			if (id >= albums.size()) {
				// Play any song by this artist
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("ringMusic"+add, true);
				editor.putInt("ringMusicMode"+add, 2);
				editor.putString("ringMusicArtist"+add, curArtist);
				
				editor.commit();

				finish();
			} else {
				listSongs(albums.get( (int) id  ));
				curAlbum = albums.get( (int) id  );
				setTitle(getResources().getString(R.string.music_picker)+ " - " + curAlbum);
			}
			break;
		case(2):
			// Song list
			if (id == trackLengths.length) {
				// Play any song off of this album
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("ringMusic"+add, true);
				editor.putInt("ringMusicMode"+add, 1);
				editor.putString("ringMusicArtist"+add, curArtist);				
				editor.putString("ringMusicAlbum"+add, curAlbum);				
				
				editor.commit();

				finish();
			} else {
				// Play the selected song
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("ringMusic"+add, true);
				editor.putInt("ringMusicMode"+add, 0);
				
				// Stores a content URI built from the track's _ID, rather than a file path.
				Uri ringUri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaIDs[(int)id]);
				String ringString = ringUri.toString();
				editor.putString("ringMusicSong"+add, ringString);
				editor.putString("ringMusicSongName"+add, songNames[(int)id]);
				editor.putString("ringMusicAlbum"+add, songNames[(int)id]);
				editor.putString("ringMusicArtist"+add, curArtist);
				editor.commit();

				finish();
			}

			break;
		}
	}


	/**
	 * Returns null when there is no cursor or no rows. Otherwise it returns the titles and refills
	 * mediaIDs, trackLengths and songNames at the same indices. The album name is bound through
	 * "?", so it needs no escaping.
	 */
	private static String[] getSongs(Context context, String album) {
		Cursor c = query(context, 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[] { 
					BaseColumns._ID, 
					MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DURATION, 
					MediaStore.Audio.AudioColumns.TITLE}, 
					"is_music=1 AND album=?", new String[] { album }, null);
		String[] list = null;

		try {
			if (c == null || c.getCount() == 0) {
				return null;
			}
			int len = c.getCount();
			mediaIDs = new int[len];
			trackLengths = new int[len];
			songNames = new String[len];
			list = new String[len];
			for (int i = 0; i < len; i++) {
				c.moveToNext();
				mediaIDs[i] = c.getInt(0);
				list[i] = c.getString(1);
				trackLengths[i] = c.getInt(2);
				songNames[i] = c.getString(3);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}


	/**
	 * Track rows repeat album names, so each name is added only once, checked with a linear
	 * contains(). Each new album triggers a second query for its song count, kept at the same
	 * index in trackCount. Returns null when the artist has no rows.
	 */
	private static ArrayList<String> getAlbums(Context context, String artistName) {
		Cursor c = query(context, 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[] { MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_KEY}, 
				"artist=?", new String[] { artistName },  null);

		try {
			if (c == null || c.getCount() == 0) {
				return null;
			}
			int len = c.getCount();
			albums = new ArrayList<String>();
			trackCount = new ArrayList<Integer>();

			for (int i = 0; i < len; i++) {
				c.moveToNext();

				// Now check to see if this album is already in our list
				if (!(albums.contains(c.getString(0)))) {
					albums.add(c.getString(0));

					// Now that we have that, count the songs in it

					Cursor cAlbum = query(context, 
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
							new String[] { MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_KEY, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS}, 
							"album=?", new String[] { albums.get(albums.size()-1) },  null);
					try {
						// Only the first matching album row is read, and no row counts 0. Index 3
						// is NUMBER_OF_SONGS.
						trackCount.add(cAlbum != null && cAlbum.moveToNext() ? cAlbum.getInt(3) : 0);
					} finally {
						if (cAlbum != null) {
							cAlbum.close();
						}
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return albums;
	}


	/**
	 * Fills artists, artistKey and albumCount in parallel with the returned names, in cursor
	 * order.
	 */
	public static String[] getAllArtists(Context context) {
		Cursor c = query(context, 
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
				new String[] { MediaStore.Audio.ArtistColumns.ARTIST, MediaStore.Audio.ArtistColumns.ARTIST_KEY, MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS,  }, 
				"", null, null);

		String[] list = null;

		try {
			if (c == null || c.getCount() == 0) {
				return null;
			}
			int len = c.getCount();
			list = new String[len];

			albumCount = new int[len];
			artists = new String[len];
			artistKey = new String[len];

			for (int i = 0; i < len; i++) {
				c.moveToNext();
				list[i] = c.getString(0);
				artists[i] = c.getString(0);
				artistKey[i] = c.getString(1);
				albumCount[i] = c.getInt(2);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}


	/**
	 * Returns null rather than throwing when there is no resolver or the provider rejects the
	 * query. Callers treat null the same as no rows.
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
	 * Handles the back key by stepping back one level in the browser,
	 * or closing the picker when already at the artist list.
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
				// Artist picker
				finish();
			case(1):
				// Album picker
				setTitle(getResources().getString(R.string.music_picker)+ " - " + curArtist);
				listArtists();
				break;
			// Going back from songs re-queries the current artist's albums.
			case(2):
				// Song list
				listAlbums(curArtist);
				break;
			}
			return false;
		}
		return super.onKeyDown(keyCode, msg);
	}



}
