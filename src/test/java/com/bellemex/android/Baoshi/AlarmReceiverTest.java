/*
 * Checks that the alarm receiver starts a media player on the clip for the current hour, using
 * either the bundled raw resources or a file from the yuyinbao folder on external storage. The
 * @Before hook gives every shadow player a one-second clip and collects each new shadow into
 * players, which startedClip then scans. The tests read the hour just before and just after the
 * alarm fires, because the clock may cross an hour mid-test. Idling the main looper for one second
 * lets each clip complete, after which every player must have reached END.
 */
package com.bellemex.android.Baoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void givePlayersMedia() {
		// MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so a started player
		// completes after one second of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/**
	 * Returns the resource id of the last collected player in STARTED state, or 0 when none has
	 * started.
	 */
	private int startedClip() {
		int clip = 0;
		for (ShadowMediaPlayer player : players) {
			if (player.getState() == State.STARTED) {
				clip = player.getSourceResId();
			}
		}
		return clip;
	}

	private int clockClip(int hour) {
		// Builds the raw resource name from the hour, so hour 7 looks up clock7.
		return context.getResources().getIdentifier("clock" + hour, "raw", context.getPackageName());
	}

	@Test
	public void alarmFromStartButtonPlaysThisHoursClip() {
		BaoshiActivity activity = Robolectric.buildActivity(BaoshiActivity.class).setup().get();
		activity.findViewById(R.id.button1).performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

		// Either hour's clip is accepted, so a run that straddles the top of the hour still
		// passes.
		int before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(activity.getMainLooper()).idle();
		int after = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		int clip = startedClip();
		assertTrue(clip == clockClip(before) || clip == clockClip(after));
	}

	@Test
	public void everyHourPlaysItsOwnBundledClip() {
		TimeZone zone = TimeZone.getDefault();
		try {
			for (int hour = 0; hour < 24; hour++) {
				int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
				// The offset makes local time equal the loop hour: for hour 5 with UTC at 20, (5 -
				// 20 + 24) % 24 = 9, and 20 + 9 wraps to 5.
				TimeZone.setDefault(new SimpleTimeZone((hour - utcHour + 24) % 24 * 3600000, "T"));
				int before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// Clearing the list keeps the previous hour's players out of startedClip and out
				// of the END check.
				players.clear();
				new AlarmReceiver().onReceive(context, new Intent());
				int after = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				int clip = startedClip();
				assertTrue("hour " + hour, clip == clockClip(before) || clip == clockClip(after));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				for (ShadowMediaPlayer player : players) {
					assertEquals("hour " + hour, State.END, player.getState());
				}
			}
		} finally {
			// Restores the original zone so later tests see normal local time.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void voicePackOnSdCardPlaysHourFileAndMissingFileIsCaught() {
		File pack = new File(Environment.getExternalStorageDirectory(), "yuyinbao");
		// The folder must be newly created here for the receiver to read its voice files from it.
		assertTrue(pack.mkdirs());

		AlarmReceiver receiver = new AlarmReceiver();
		// The expected path uses the receiver's own hour field, so it matches whatever hour that
		// instance recorded.
		DataSource hourFile = DataSource.toDataSource(pack + "/" + receiver.hour + ".mp3");
		receiver.onReceive(context, new Intent());
		assertEquals(hourFile, shadowOf(receiver.mMediaPlayer).getDataSource());
		assertEquals(State.STARTED, shadowOf(receiver.mMediaPlayer).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(State.END, shadowOf(receiver.mMediaPlayer).getState());

		AlarmReceiver missing = new AlarmReceiver();
		// Registering an IOException for this path makes setting the data source fail, and the
		// player is still expected to end up in END.
		ShadowMediaPlayer.addException(DataSource.toDataSource(pack + "/" + missing.hour + ".mp3"), new IOException());
		missing.onReceive(context, new Intent());
		assertEquals(State.END, shadowOf(missing.mMediaPlayer).getState());
	}
}
