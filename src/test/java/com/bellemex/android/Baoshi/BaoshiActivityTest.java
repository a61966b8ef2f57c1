/*
 * Tests BaoshiActivity end to end: which toast appears on launch, and what the start and cancel
 * buttons do. The toast depends on whether external storage is mounted and whether it holds the
 * yuyinbao folder. Start must schedule an hourly RTC_WAKEUP alarm aimed at AlarmReceiver and post
 * a notification that cannot be cleared. Cancel must remove both. Every test opens a new activity
 * through launch(), so the manifest's launcher entry must resolve to BaoshiActivity.
 */
package com.bellemex.android.Baoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaoshiActivityTest {

	/** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
	private BaoshiActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(BaoshiActivity.class.getName(), start.getComponent().getClassName());
		return Robolectric.buildActivity(BaoshiActivity.class, start).setup().get();
	}

	@Test
	public void opensAndToldWhereTheVoiceComesFrom() {
		launch();
		// Before the storage state is set to mounted, launching shows the no-card toast.
		assertEquals("未发现SD卡，将使用内置语音！", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		assertEquals("在SD卡中没有检测到外置语音包，将使用内置语音！", ShadowToast.getTextOfLatestToast());

		// Creating the folder on mounted storage switches the launch toast to the external-pack
		// message.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "yuyinbao").mkdirs());
		launch();
		assertEquals("在SD卡中检测到外置语音包，将使用外置语音！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startSetsHourlyAlarmAndNotification() {
		BaoshiActivity activity = launch();
		// The time is taken before the click, so it can bound the trigger time from above.
		long before = System.currentTimeMillis();
		activity.findViewById(R.id.button1).performClick();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
		Calendar top = Calendar.getInstance();
		top.setTimeInMillis(alarm.getTriggerAtMs());
		// The sum is zero only when minute, second and millisecond are all zero, meaning the
		// trigger falls exactly on an hour.
		assertEquals(0, top.get(Calendar.MINUTE) + top.get(Calendar.SECOND) + top.get(Calendar.MILLISECOND));
		// The trigger is the start of the current hour: a click at 14:25:10 gives 14:00:00, which
		// is 25m10s earlier, under one hour and not after the click.
		assertTrue(before - alarm.getTriggerAtMs() < 60 * 60 * 1000 && alarm.getTriggerAtMs() <= before);
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		assertEquals("已开始整点报时！", ((TextView) activity.findViewById(R.id.TextView1)).getText().toString());
		// The start button posts its notification with id 0.
		Notification noti = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertEquals(R.drawable.face, noti.icon);
		assertEquals("已开始整点报时", noti.tickerText);
		// FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
		assertTrue((noti.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertEquals(BaoshiActivity.class.getName(),
				shadowOf(noti.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelRemovesAlarmAndNotification() {
		BaoshiActivity activity = launch();
		activity.findViewById(R.id.button1).performClick();
		// Cancel is clicked after start, so it has an alarm and a notification to remove.
		activity.findViewById(R.id.button2).performClick();

		// A null next alarm shows that the repeating alarm was cancelled, not just left unfired.
		assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertEquals("整点报时已取消！", ((TextView) activity.findViewById(R.id.TextView1)).getText().toString());
		assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0));
	}
}
