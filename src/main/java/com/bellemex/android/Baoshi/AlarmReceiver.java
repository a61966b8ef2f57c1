/*
 * Plays a spoken hourly time announcement each time this broadcast arrives. If a "yuyinbao"
 * directory exists on external storage, it plays the file named after the current hour from that
 * directory through the receiver's own player. Otherwise it releases that player and plays a
 * bundled raw clip chosen by the hour of day. In both cases the player that is playing releases
 * itself when playback completes.
 */
package com.bellemex.android.Baoshi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	public String VoicePath;
	/**
	 * Evaluated once, when the receiver object is constructed, as are the hour and minute fields
	 * below.
	 */
	String SDCard = Environment.getExternalStorageDirectory().toString();
	public MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * The hour is taken at construction, not when onReceive runs, and has no zero padding: at 9
	 * o'clock it is "9", so the file read is "9.mp3".
	 */
	String hour = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
	String minute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));

	@Override
	public void onReceive(Context context, Intent intent) {
		VoicePath = SDCard + "/yuyinbao/";
		File VoiceDir = new File(VoicePath);
		// Only the directory's existence is checked here, not the hour file itself or whether the
		// storage is mounted.
		if (VoiceDir.exists()) {
			// use the voice pack on the SD card
			VoicePath = SDCard + "/yuyinbao/" + hour + ".mp3";
			try {
				// Brings the player to its idle state, which setDataSource requires.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(VoicePath);
				mMediaPlayer.prepare();
				// On completion, MediaPlayer::release is called on the finished player.
				mMediaPlayer.setOnCompletionListener(MediaPlayer::release);
				mMediaPlayer.start();
			} catch (IOException e) {
				mMediaPlayer.release();
				e.printStackTrace();
			}
		} else {
			// play the internal voice; this receiver's own player is not needed
			mMediaPlayer.release();
			MediaPlayer mInternalMediaPlayer = null;
			// The hour is read again here, separately from the hour field, so the two branches
			// sample the time at different moments.
			int rightnow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// HOUR_OF_DAY ranges from 0 to 23, so cases 1 to 23 map directly to clockN (for
			// example 15 gives R.raw.clock15), and the default branch can only be 0.
			switch (rightnow) {
			case 1:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock1);
				break;
			case 2:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock2);
				break;
			case 3:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock3);
				break;
			case 4:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock4);
				break;
			case 5:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock5);
				break;
			case 6:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock6);
				break;
			case 7:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock7);
				break;
			case 8:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock8);
				break;
			case 9:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock9);
				break;
			case 10:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock10);
				break;
			case 11:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock11);
				break;

			case 13:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock13);
				break;
			case 14:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock14);
				break;
			case 15:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock15);
				break;
			case 16:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock16);
				break;
			case 17:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock17);
				break;
			case 18:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock18);
				break;
			case 19:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock19);
				break;
			case 20:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock20);
				break;
			case 21:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock21);
				break;
			case 22:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock22);
				break;
			case 23:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock23);
				break;
			case 12:
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock12);
				break;
			default:
				// hour 0
				mInternalMediaPlayer = MediaPlayer.create(context, R.raw.clock0);
				break;
			}

			mInternalMediaPlayer.setOnCompletionListener(MediaPlayer::release);
			mInternalMediaPlayer.start();
		}
	}
}
