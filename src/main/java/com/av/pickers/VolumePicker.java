/*
 * Shows a volume dialog with a ten-step seek bar and a Preview/Stop button that plays the alarm
 * sound at the chosen level on the alarm stream. The seek bar keeps the static volume on a 1 to 10
 * scale and retunes any playing preview as it moves. previewAudio picks the sound through
 * getAlarmURI from the music settings or the default ringtone, and play falls back to a bundled
 * raw tone when that fails. OK publishes volume to an optional TextView and, if setSaveAlarm(true)
 * was called after showVolumePicker, to the SetAlarm context. The single static MediaPlayer is
 * released when the dialog is dismissed, by whatever path.
 */
package com.av.pickers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.av.mac.Log;
import com.av.mac.LogSD;
import com.av.mac.R;
import com.av.mac.SetAlarm;
import com.av.mac.audio.AudioUtils;

import java.io.IOException;

public class VolumePicker {

	static Dialog volumeDialog;
	static Context parentCtx;
	static TextView tvVolume;
	static SeekBar sbVolume;
	public static int volume;

	static Button okBut;
	static Button previewBut;
	static TextView tvUpdate;
	static boolean setSave;

	/**
	 * Preference copies refreshed by getAlarmURI on every preview.
	 */
	static boolean myRingMusic;
	static int myMusicMode;
	static String myMusicSong;
	static String myMusicAlbum;
	static String myMusicArtist;
	static String myAlert;

	/**
	 * At most one preview player exists. It is null when none is active and is released by the
	 * dismiss listener, by the error listener, or by the next previewAudio.
	 */
	static MediaPlayer mMediaPlayer = null;

	/**
	 * Resets tvUpdate and setSave, so their setters must be called after this method to take
	 * effect.
	 */
	public static void showVolumePicker(final Context ctx, int currentVolume) {
		tvUpdate = null;
		setSave = false;
		parentCtx = ctx;
		volume = currentVolume;
		volumeDialog = new Dialog(parentCtx);
		volumeDialog.setTitle(R.string.volume_picker);
		volumeDialog.setContentView(R.layout.volume_picker);
		// Stops and releases the preview player however the dialog closes, including the back key,
		// so the looping sound does not outlive the dialog.
		volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
			}
		});
		tvVolume = (TextView) volumeDialog.findViewById(R.id.tvVolume);
		sbVolume = (SeekBar) volumeDialog.findViewById(R.id.sbVolume);
		// Progress 0..9 stands for volume 1..10: a currentVolume of 7 sets progress 6. setProgress
		// runs before the listener is attached, so the label is filled explicitly further down.
		sbVolume.setMax(9);
		sbVolume.setProgress(currentVolume - 1);
		sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// To preserve 1-10 scale....
				volume = progress;
				volume++;

				updateVolLabel(progress);

				// Set the MediaPlayer volume if set
				if (mMediaPlayer != null) {
					// convertVolume takes the 1..10 value, matching volume, so a running preview
					// follows the bar as it moves.
					float actualVolume = AudioUtils
							.convertVolume(progress + 1);
					mMediaPlayer.setVolume(actualVolume, actualVolume);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updateVolLabel(currentVolume - 1);

		okBut = (Button) volumeDialog.findViewById(R.id.butOk);
		okBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				okClicked();
			}
		});

		previewBut = (Button) volumeDialog.findViewById(R.id.butPreview);
		previewBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's own text holds the toggle state: if it reads Stop, a preview is
				// playing and gets stopped; otherwise a new preview starts.
				if (previewBut.getText().toString().equals(parentCtx.getResources().getString(R.string.stop))) {
					resetPreviewButton();
				} else {
					previewAudio();
				}
			}
		});
		volumeDialog.show();
	}

	public static void setUpdateTextview(TextView tvIn) {
		tvUpdate = tvIn;
	}

	public static void setSaveAlarm(boolean ssa) {
		setSave = ssa;
	}

	protected static void updateVolLabel(int progress) {
		tvVolume.setText(parentCtx.getResources().getString(R.string.alarm_volume_title)
				+ ": " + (progress + 1));
	}

	protected static void okClicked() {
		// Only stopped here; the dismiss below fires the dismiss listener, which releases the
		// player.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		if (tvUpdate != null) {
			tvUpdate.setText(parentCtx.getResources().getString(R.string.alarm_volume_title)
					+ ": " + volume);
		}
		// Saving casts parentCtx to SetAlarm, so it requires the dialog to have been opened from
		// that context.
		if (setSave) {
			((SetAlarm) parentCtx).mAlarmVol = volume;
			((SetAlarm) parentCtx).updateAlarmVol();
			((SetAlarm) parentCtx).saveAlarm(false);
		}
		tvUpdate = null;
		volumeDialog.dismiss();
	}

	protected static void previewAudio() {
		int progress = sbVolume.getProgress();

		// Set the MediaPlayer volume if set
		float actualVolume = AudioUtils.convertVolume(progress + 1);
		// Stops and releases any earlier preview so two players never sound at once.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setVolume(actualVolume, actualVolume);
		// Set before play, so the button reads Stop even when play falls back to the bundled tone.
		previewBut.setText(R.string.stop);
		play(parentCtx, getAlarmURI());
	}

	private static void play(Context context, String alertURI) {
		context.getContentResolver();
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		mMediaPlayer
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					// On a playback error the player is released and the field cleared, so the
					// next preview builds a fresh one; returning true marks the error as handled.
					@Override
					public boolean onError(MediaPlayer mp, int what,
							int extra) {
						LogSD.log("Error 2: Error occurred while playing audio.",Thread.currentThread().getStackTrace(), false);
						Log.e("Error occurred while playing audio.");
						mp.stop();
						mp.release();
						mMediaPlayer = null;
						return true;
					}
				});
		try {
			LogSD.log("Attempting to play: " + alertURI,Thread.currentThread().getStackTrace(), false);

			// An empty URI, such as an unset defAlarm with music off, is sent straight to the
			// fallback branch.
			if (alertURI.equalsIgnoreCase("")) {
				throw new Exception();
			}
			mMediaPlayer.setDataSource(context, Uri.parse(alertURI));
			startAlarm(mMediaPlayer);
		} catch (Exception ex) {
			Log.v("Using the fallback ringtone");
			LogSD.log("Using the fallback ringtone",Thread.currentThread().getStackTrace(), false);
			try {
				// reset returns the player to its idle state, so a second setDataSource is allowed
				// after the first one failed or partly ran.
				mMediaPlayer.reset();
				// using the fallback ringtone.
				setDataSourceFromResource(context.getResources(),
						mMediaPlayer, R.raw.macbeepbeep);
				startAlarm(mMediaPlayer);
			} catch (Exception ex2) {
				LogSD.log("Error 3 - Failed to play fallback ringtone",Thread.currentThread().getStackTrace(), false);
				Log.e("Failed to play fallback ringtone", ex2);
			}
		}
	}

	/**
	 * Stops without releasing; the player is released later by previewAudio or by the dismiss
	 * listener.
	 */
	private static void resetPreviewButton() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		previewBut.setText(R.string.preview);

	}

	/**
	 * Starts the MediaPlayer to play an alarm. Alarm is always looped.
	 */
	private static void startAlarm(MediaPlayer player)
			throws IOException, IllegalArgumentException,
			IllegalStateException {
		// The stream type is set before prepare so that it applies; looping keeps the preview
		// sounding until Stop, OK or dismissal.
		player.setAudioStreamType(AudioManager.STREAM_ALARM);

		player.setLooping(true);
		player.prepare();
		player.start();
	}

	/**
	 * Sets the given raw resource as the data source of the player.
	 */
	private static void setDataSourceFromResource(Resources resources,
			MediaPlayer player, int res) throws IOException {
		LogSD.log("", Thread.currentThread().getStackTrace(), false);
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		// The player needs the descriptor only during setDataSource, so it is closed right after.
		// If no descriptor comes back, no source is set, and the prepare that follows throws into
		// the fallback catch in play, which logs it.
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	// Get the URI of the selected ringtone.
	private static String getAlarmURI() { 
		String alarmURI = myAlert;	
		
		// Music settings come from "MathAlarmClockPrefs", while the ringtone comes from the
		// default shared preferences, so the two are stored apart.
		SharedPreferences settings = parentCtx
	            .getSharedPreferences("MathAlarmClockPrefs", Context.MODE_PRIVATE);
		// Music settings take over from the ringtone (defAlarm) only when ringMusic is true.
		myRingMusic = settings.getBoolean("ringMusic", false);
		myMusicMode = settings.getInt("ringMusicMode", 0);
		myMusicSong = settings.getString("ringMusicSong", "");
		myMusicAlbum = settings.getString("ringMusicAlbum", "");
		myMusicArtist = settings.getString("ringMusicArtist", "");
		myAlert = PreferenceManager.getDefaultSharedPreferences(parentCtx).getString("defAlarm", "");
		
		alarmURI = myAlert;
		if (myRingMusic) {
			// Music modes: 0 song, 1 album, 2 artist, 3 playlist, 4 all
	    	switch (myMusicMode) {
	    	case 0:
	    		alarmURI = myMusicSong;
	    		break;
	    	case 1:
	    		alarmURI = AudioUtils.getRandomSongAlbum(parentCtx, myMusicAlbum);
	    		break;
	    	case 2:
	    		alarmURI = AudioUtils.getRandomSongArtist(parentCtx, myMusicArtist);
	    		break;
	    	case 3:
	    		// Playlist mode reuses the album setting, parsed as an integer playlist id.
	    		alarmURI = AudioUtils.getRandomSongPlaylist(parentCtx, Integer.parseInt(myMusicAlbum));
	    		break;
	    	case 4:
	    		alarmURI = AudioUtils.getRandomSongAll(parentCtx);
	    		break;
	    	// An unknown mode keeps the ringtone URI.
	    	default:
	    		break;
	    	}
	    }
		
		// May be empty or a music URI; play handles an empty result by using the fallback tone.
		return alarmURI;
	}
}
