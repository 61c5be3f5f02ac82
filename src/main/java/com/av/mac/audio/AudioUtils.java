/*
 * Resolves what an alarm plays and how loud. getAlarmString returns either the alarm's own alert
 * URI or, for music alarms, a song URI chosen by mode: a random pick from all music, an album, an
 * artist or a playlist, gathered by getSongs or getSongListForPlaylist through query. It also sets
 * the static looping flag, so getLooping reports the result of the most recent getAlarmString call
 * and must be read after it. convertVolume turns a stored level from 1 to 10 into a player volume
 * fraction.
 */
package com.av.mac.audio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.av.mac.Alarm;
import com.av.mac.LogSD;

import java.util.Random;

public class AudioUtils {

    /**
     * This flag is shared by every caller in the process; only getAlarmString writes it.
     */
    private static boolean looping = true;

    /*
     * Get the alarm string to use for getRingtone
     */
    public static String getAlarmString(Context ctx, Alarm alarm) {
    	String str = alarm.alert.toString();
	    // use the alarm from the alarm object
	    looping = true;
	    
	    // Non-music alarms, song mode and any unknown mode leave looping true, and an unknown mode
	    // also keeps the alert URI. The random modes set looping to false.
	    if (alarm.ringMusic == 1) {
    		
    		//ringtone, music, album, artist, playlist
    		switch (alarm.musicMode) {
    		case 0: //song
    			str = alarm.musicSong;
    			looping = true;
    	        break;
    		case 1: //album (random)
    			str = getRandomSongAlbum(ctx, alarm.musicAlbum);
    			looping = false;
    			break;
    		case 2: //artist (random)
    			str = getRandomSongArtist(ctx, alarm.musicArtist);
       			looping = false;
    			break;    			
    		case 3: //playlist (random)
    			// Playlist alarms keep the playlist id in musicAlbum as a decimal string.
    			str = getRandomSongPlaylist(ctx, Integer.parseInt(alarm.musicAlbum));
       			looping = false;
    			break;
    		case 4: //all (random)
    			str = getRandomSongAll(ctx);
       			looping = false;
    			break;    			        			
    		}	        		
	    }
	    
	    return str;
    }    

    public static boolean getLooping() {
    	return looping;
    }
    
    public static String getRandomSongAll(Context ctx) {
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		String songUri = "";
    	try {
    		// With no music in the library, getSongs returns null, the length access throws and
    		// the catch leaves songUri empty. Any failure in the other random pickers ends in the
    		// same empty string.
    		int[] songList = getSongs(ctx, null, null);
    		Random randGen = new Random();
    		Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songList[randGen.nextInt(songList.length)]);
    		songUri = ringUri.toString();
    	} catch (Exception ex) {
    	}    	
    	return songUri;    		
    }
    
    public static String getRandomSongAlbum(Context ctx, String album) {
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		String songUri = "";
    	try {
    		int[] songList = getSongs(ctx, album, null);
    		Random randGen = new Random();
    		Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songList[randGen.nextInt(songList.length)]);
    		songUri = ringUri.toString();
    	} catch (Exception ex) {
    	}    	
    	return songUri;    		
    }
    
    public static String getRandomSongArtist(Context ctx, String artist) {
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		String songUri = "";
    	try {
    		int[] songList = getSongs(ctx, null, artist);
    		Random randGen = new Random();
    		Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songList[randGen.nextInt(songList.length)]);
    		songUri = ringUri.toString();
    	} catch (Exception ex) {
    	}    	
    	return songUri;
    }    

    public static String getRandomSongPlaylist(Context ctx, int playListId) {
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		String songUri = "";
    	try {
    		// An empty playlist gives a zero-length array, and nextInt(0) throws, which also ends
    		// in an empty string.
    		int[] songList = getSongListForPlaylist(ctx, playListId);
    		Random randGen = new Random();
    		Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songList[randGen.nextInt(songList.length)]);
    		songUri = ringUri.toString();
    	} catch (Exception ex) {
    	}    		
    	return songUri;
    }    
    
    /**
     * Returns a list of songs for the given playlist id
     */
	public static int[] getSongListForPlaylist(Context context, long plid) {
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		final String[] ccols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };
		int[] list = null;
		// Members are sorted by PLAY_ORDER, and a null cursor yields an empty array.
		Cursor cursor = query(context,
					MediaStore.Audio.Playlists.Members.getContentUri("external", plid),
					ccols, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		if (cursor != null) {
			list = getSongListForCursor(cursor);
			cursor.close();
		} else {
			list = new int[0];
		}
		return list;
	}

	/**
	 * Returns a list of song ids that are in the cursor.
	 */
	public static int[] getSongListForCursor(Cursor cursor) {
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		if (cursor == null) {
			return new int[0];
		}
		int len = cursor.getCount();
		int[] list = new int[len];
		cursor.moveToFirst();
		int colidx = -1;
		// Reads AUDIO_ID when the cursor has it and _ID otherwise, so this serves both playlist
		// member cursors and plain media cursors. A cursor with neither column throws
		// IllegalArgumentException.
		try {
			colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
		} catch (IllegalArgumentException ex) {
			colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		}
		for (int i = 0; i < len; i++) {
			list[i] = cursor.getInt(colidx);
			cursor.moveToNext();
		}
		return list;
	}
	
	private static int[] getSongs(Context context, String album, String artist) {
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		final String[] ccols = new String[] { MediaStore.Audio.Media._ID };
	
		Cursor cursor = null;
		
		// The album filter takes precedence: when both album and artist are given, only the album
		// is used.
		if(album == null && artist != null) {
			cursor = query(context,
				       MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				       ccols,
				       MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.ARTIST + "=?",
				       new String[]{artist},
				       null);
			
		} else if (album == null && artist == null) {
			cursor = query(context,
				       MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				       ccols,
				       MediaStore.Audio.Media.IS_MUSIC + "=1",
				       null, null);			
		} else {
			cursor = query(context,
				       MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				       ccols,
				       MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.ALBUM + "=?",
				       new String[]{album},
				       null);			
		}
		
		try {
			// Returns null rather than an empty array when there is no cursor or no rows; the
			// finally block closes the cursor either way.
			if (cursor != null && cursor.getCount() != 0) {
				int len = cursor.getCount();
				int[] list = new int[len];
				for (int i = 0; i < len; i++) {
					cursor.moveToNext();
					list[i] = cursor.getInt(0);
				}
				return list;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Same as SettingsActivity.query, but it logs the call through LogSD first. It returns null
	 * when there is no resolver or the provider throws UnsupportedOperationException.
	 */
	public static Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver == null ? null : resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException ex) {
		}
		return cursor;
	}	
	
    /**
     * Maps a level from 1 to 10 to a volume fraction that rises slowly at low levels; for example,
     * 3 gives 0.1 and 8 gives 0.7. Any other value, including 0, gives full volume of 1.0.
     */
    public static float convertVolume(int av) {            		
		double vml = 1;
    	switch(av) {
    	case 1:
    		vml = 0.05;
    		break;
    	case 2:
    		vml = 0.08;
    		break;
    	case 3:
    		vml = 0.1;
    		break;
    	case 4:
    		vml = 0.2;
    		break;
    	case 5:
    		vml = 0.3;
    		break;
    	case 6:
    		vml = 0.4;
    		break;
    	case 7:
    		vml = 0.55;
    		break;
    	case 8:
    		vml = 0.7;
    		break;
    	case 9:
    		vml = 0.85;
    		break;
    	case 10:
    		vml = 1.0;
    		break;    		    		    		    		    		
    	}			

    	return (float)vml;
    }	
}
