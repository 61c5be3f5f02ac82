/*
 * Keeps audio rows, playlists and playlist members in an in-memory SQLite database and answers
 * MediaStore-style audio URIs from it.
 */
package com.av.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the host's MediaStore provider (authority "media"), which Robolectric lacks; tests
 * register it with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media"). It keeps
 * what its caller inserts in an in-memory database and answers the queries the app makes:
 * audio media of the external and internal volumes, the artists and albums they make up,
 * playlists and their members (content://media/VOLUME/audio/...).
 */
public class MediaStoreStandIn extends ContentProvider {

	/**
	 * Artists and albums are grouped from external_media only, whatever volume the URI names.
	 */
	private static final String ARTISTS = "(SELECT artist, artist_key, COUNT(DISTINCT album) AS number_of_albums,"
			+ " COUNT(*) AS number_of_tracks FROM external_media GROUP BY artist)";
	private static final String ALBUMS = "(SELECT album, album_key, artist, COUNT(*) AS numsongs"
			+ " FROM external_media GROUP BY album)";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String volume : new String[] {"external", "internal"}) {
					db.execSQL("CREATE TABLE " + volume + "_media (_id INTEGER PRIMARY KEY, title TEXT,"
							+ " artist TEXT, artist_key TEXT, album TEXT, album_key TEXT, duration INTEGER,"
							+ " is_music INTEGER)");
				}
				db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
				db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
						+ " audio_id INTEGER, play_order INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** The table for .../audio/media, .../audio/playlists and .../audio/playlists/ID/members. */
	private static String table(Uri uri) {
		List<String> seg = uri.getPathSegments();
		String volume = "internal".equals(seg.get(0)) ? "internal" : "external";
		if (seg.size() == 3 && seg.get(2).equals("media")) return volume + "_media";
		if (seg.size() == 3 && seg.get(2).equals("artists")) return ARTISTS;
		if (seg.size() == 3 && seg.get(2).equals("albums")) return ALBUMS;
		if (seg.size() == 3 && seg.get(2).equals("playlists")) return "playlists";
		if (seg.size() == 5 && seg.get(4).equals("members")) return "members";
		throw new UnsupportedOperationException("Unknown uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String table = table(uri);
		qb.setTables(table);
		if (table.equals("members")) {
			selection = DatabaseUtils.concatenateWhere(selection, "playlist_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] {uri.getPathSegments().get(3)});
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		ContentValues row = new ContentValues(values);
		if (table.endsWith("_media")) {
			// The keys are stored as the raw names here, whereas the real MediaStore stores
			// normalized keys.
			row.put("artist_key", values.getAsString("artist"));
			row.put("album_key", values.getAsString("album"));
		} else if (table.equals("members")) {
			row.put("playlist_id", uri.getPathSegments().get(3));
		} else if (!table.equals("playlists")) {
			throw new UnsupportedOperationException("Insert into " + uri);
		}
		return ContentUris.withAppendedId(uri, db.insert(table, null, row));
	}

	/**
	 * Update and delete always throw here, unlike MediaStore, which supports them.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
