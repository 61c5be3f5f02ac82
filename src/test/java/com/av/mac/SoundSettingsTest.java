/*
 * Robolectric tests for the sound settings screen and its music and playlist pickers, run against
 * MediaStoreStandIn registered under the media authority before each test. song inserts rows into
 * it, openSettings reaches SettingsActivity through MAC's options dialog, and clickPref presses a
 * preference by key and returns the activity it started. open builds that picker and tap walks its
 * list levels. The screen polls the stored choice, so summary idles the looper for a few seconds
 * before reading the curRingtone summary.
 */
package com.av.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.av.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Map;

/** "Sound" in the options opens the sound settings; the pickers choose from the media store. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(MAC.PREFS_NAME, 0);
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // These flags keep MAC's first-run dialogs from covering the options dialog in
        // openSettings.
        prefs.edit().putInt("aboutViewed", MAC.versionCode).putBoolean("optionsViewed", true)
                .putBoolean("ATMwarn", true).putBoolean("checkPhoneModel", true).commit();
    }

    private long song(Uri volume, String title, String artist, String album, int ms) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("artist", artist);
        v.put("album", album);
        v.put("duration", ms);
        v.put("is_music", 1);
        // The new row's id is the last path segment of the URI the insert returns.
        return Long.parseLong(cr.insert(volume, v).getLastPathSegment());
    }

    /** MAC's options dialog, then its sound button: the settings screen it starts. */
    private SettingsActivity openSettings() {
        MAC mac = Robolectric.buildActivity(MAC.class).setup().get();
        shadowOf(mac).clickMenuItem(2);
        ShadowLooper.idleMainLooper();
        // butRingTone starts SettingsActivity; its intent is rebuilt here as a real activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.butRingTone).performClick();
        Intent started = shadowOf(mac).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return s;
    }

    private static Intent clickPref(SettingsActivity s, String key) {
        ListAdapter a = s.getPreferenceScreen().getRootAdapter();
        // Preferences are found by their adapter position, since the click goes through the list
        // view rather than the Preference object.
        for (int i = 0; i < a.getCount(); i++) {
            if (key.equals(((Preference) a.getItem(i)).getKey())) {
                s.getListView().performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return shadowOf(s).getNextStartedActivity();
            }
        }
        // Reaching this point means no preference has the key, and the test fails with that key as
        // its message.
        fail(key);
        return null;
    }

    /** Starts the picker the settings screen asked for. */
    private static <T extends ListActivity> T open(Class<T> picker, Intent started) {
        assertEquals(picker.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(picker, started).setup().get();
    }

    /** Taps the given rows in turn; the last one makes the choice and closes the picker. */
    private static void tap(ListActivity p, int... rows) {
        for (int row : rows) {
            ListView list = p.getListView();
            // The id passed is the adapter's own id for the row, which the pickers may use to
            // identify the choice.
            list.performItemClick(null, row, list.getAdapter().getItemId(row));
        }
    }

    private static String summary(SettingsActivity s) {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the screen polls the pickers' choice
        return s.findPreference("curRingtone").getSummary().toString();
    }

    private static String row(ListActivity p, int i) {
        @SuppressWarnings("unchecked")
        Map<String, String> m = (Map<String, String>) p.getListAdapter().getItem(i);
        // Each list row is a map with a "line1" and a "line2" text; a missing line2 reads as
        // "null", and an empty one ends the result with "|".
        return m.get("line1") + "|" + m.get("line2");
    }

    @Test
    public void soundSettingsPickRingtoneSongAlbumArtistAllOrPlaylist() {
        Uri ext = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        long chimes = song(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Chimes", null, null, 0);
        long dawn = song(ext, "Dawn", "Band", "First", 185000);
        song(ext, "Dusk", "Band", "First", 3725000);
        song(ext, "Noon", "Band", "Second", 1000);
        song(ext, "Solo", "Other", "Third", 1000);
        ContentValues pl = new ContentValues();
        pl.put("name", "Mix");
        long mix = Long.parseLong(cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, pl).getLastPathSegment());
        SettingsActivity s = openSettings();

        Intent ask = clickPref(s, "defAlarm");
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ask.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, ask.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        Uri tone = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "" + chimes);
        shadowOf(s).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The picked ringtone URI is stored as defAlarm in the default shared preferences, not in
        // MAC.PREFS_NAME.
        assertEquals(tone.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("defAlarm", ""));
        assertEquals("Ringtone - Chimes", summary(s));

        MusicPicker m = open(MusicPicker.class, clickPref(s, "defMusic"));
        // At the artist level, Band shows its two distinct albums.
        assertEquals("Band|Albums: 2", row(m, 0));
        tap(m, 0);
        // At the album level, row 0 is First and row 1 is Second with one track.
        assertEquals("Second|Tracks: 1", row(m, 1));
        tap(m, 0);
        // At the song level, row 0 is Dawn and row 1 is Dusk: 3725000 ms is 3725 s, shown as
        // 01:02:05.
        assertEquals("Dusk|Duration: 01:02:05", row(m, 1));
        tap(m, 0);
        assertTrue(m.isFinishing());
        assertEquals(Uri.withAppendedPath(ext, "" + dawn).toString(), prefs.getString("ringMusicSong", ""));
        assertEquals("Song - Band - Dawn", summary(s));
        // Rows 0, 0 and 2 lead to Band, then First, then the row after its two songs, which picks
        // a random song from that album.
        tap(open(MusicPicker.class, clickPref(s, "defMusic")), 0, 0, 2);
        assertEquals("Random song - Band - First", summary(s));
        // Row 2 of the album level, after First and Second, picks a random song from the artist
        // and stores mode 2.
        tap(open(MusicPicker.class, clickPref(s, "defMusic")), 0, 2);
        assertEquals("Random song - Band", summary(s));
        assertEquals(2, prefs.getInt("ringMusicMode", -1));
        // Row 2 of the artist level, after Band and Other, selects all songs.
        tap(open(MusicPicker.class, clickPref(s, "defMusic")), 2);
        assertEquals(app.getString(R.string.song_all_dash), summary(s));

        PlaylistPicker p = open(PlaylistPicker.class, clickPref(s, "defPlaylist"));
        tap(p, 0);
        assertTrue(p.isFinishing());
        assertEquals(3, prefs.getInt("ringMusicMode", -1));
        // For a playlist, mode 3 is stored and ringMusicAlbum holds the playlist id as text.
        assertEquals(String.valueOf(mix), prefs.getString("ringMusicAlbum", ""));
        assertEquals("Random song - Mix", summary(s));

        // The built-in item starts nothing: it clears ringMusic and sets defAlarm to an empty
        // string.
        clickPref(s, "defBuilt");
        assertFalse(prefs.getBoolean("ringMusic", true));
        assertEquals(app.getString(R.string.ringtone_built_in), summary(s));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("defAlarm", null));
    }

    @Test
    public void pickersSayNoMusicFoundWithNone() {
        MusicPicker m = Robolectric.buildActivity(MusicPicker.class).setup().get();
        // With an empty store, each picker shows a single message row whose second line is empty.
        assertEquals(1, m.getListAdapter().getCount());
        assertEquals(app.getString(R.string.no_music_found) + "|", row(m, 0));
        PlaylistPicker p = Robolectric.buildActivity(PlaylistPicker.class).setup().get();
        assertEquals(app.getString(R.string.no_playlists_found) + "|", row(p, 0));
        // Tapping the message closes the picker and stores nothing.
        tap(m, 0);
        tap(p, 0);
        assertTrue(m.isFinishing());
        assertTrue(p.isFinishing());
        assertFalse(prefs.contains("ringMusic"));
    }

    @Test
    public void albumWithoutMusicOffersOnlyItsRandomRow() {
        song(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Dawn", "Band", "First", 1000);
        ContentValues talk = new ContentValues();
        talk.put("title", "Talk");
        talk.put("artist", "Band");
        talk.put("album", "Interview");
        talk.put("is_music", 0);
        cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, talk);
        MusicPicker m = Robolectric.buildActivity(MusicPicker.class).setup().get();
        // At Band's album level, row 1 is Interview, which has no music rows, so only its random
        // row is listed.
        tap(m, 0, 1);
        assertEquals(1, m.getListAdapter().getCount());
        assertEquals(app.getString(R.string.random_song_from_this_album) + "|", row(m, 0));
        tap(m, 0);
        // A random album choice stores mode 1 and the album's name, not an id.
        assertEquals(1, prefs.getInt("ringMusicMode", -1));
        assertEquals("Interview", prefs.getString("ringMusicAlbum", ""));
    }

    @Test
    public void closedSettingsStopFollowingThePickers() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        clickPref(c.get(), "defMusic");
        // Once the screen is destroyed, later preference changes must not reach its summary, which
        // keeps the built-in text.
        c.pause().stop().destroy();
        prefs.edit().putBoolean("ringMusic", true).putInt("ringMusicMode", 4).commit();
        assertEquals(app.getString(R.string.ringtone_built_in), summary(c.get()));
    }
}
