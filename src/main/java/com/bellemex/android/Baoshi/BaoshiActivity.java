/*
 * Shows a screen whose two buttons start and stop an hourly repeating alarm that broadcasts to
 * AlarmReceiver, and keeps a persistent status notification while the alarm is running. On create,
 * a toast reports which voice source will be used, based on the storage mount state and the same
 * "yuyinbao" directory that the receiver checks. Start and stop each build an identical broadcast
 * PendingIntent with the same component and request code 0, so cancel matches the alarm that start
 * registered. Notification id 0 is shared by setNotiType and the cancel on stop.
 */
package com.bellemex.android.Baoshi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

public class BaoshiActivity extends Activity {
	Button mButton1, mButton2;
	TextView mTextView;
	Calendar calendar;

	boolean isSDMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	String SDCard = Environment.getExternalStorageDirectory().toString();
	/**
	 * This path must stay the same as the directory AlarmReceiver checks, or the toast will name
	 * the wrong voice source.
	 */
	String VoicePath = SDCard + "/yuyinbao/";
	NotificationManager mNotiManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// 获取日历类的实例
		calendar = Calendar.getInstance();
		mNotiManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		mTextView = (TextView) this.findViewById(R.id.TextView1);

		mButton1 = (Button) findViewById(R.id.button1);
		mButton2 = (Button) findViewById(R.id.button2);

		// The toast depends on the mount state, whereas the receiver itself only checks whether
		// the directory exists.
		if (isSDMounted) {
			File VoiceDir = new File(VoicePath);
			if (!VoiceDir.exists()) {
				Toast.makeText(getApplicationContext(), "在SD卡中没有检测到外置语音包，将使用内置语音！", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "在SD卡中检测到外置语音包，将使用外置语音！", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "未发现SD卡，将使用内置语音！", Toast.LENGTH_LONG).show();
		}

		// 为Button1设置监听器
		mButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取当前时间
				calendar.setTimeInMillis(System.currentTimeMillis());
				int mHour = calendar.get(Calendar.HOUR_OF_DAY);
				// 从本小时整点开始
				calendar.setTimeInMillis(System.currentTimeMillis());
				// The first trigger is the top of the current hour, which has already passed: at
				// 14:37 it is 14:00, and later triggers are spaced one hour apart from that base.
				calendar.set(Calendar.HOUR_OF_DAY, mHour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				// 创建Intent,接收AlarmReceiver的处理响应事件
				Intent intent = new Intent(BaoshiActivity.this, AlarmReceiver.class);
				// 创建PendingIntent
				PendingIntent sender = PendingIntent.getBroadcast(BaoshiActivity.this, 0, intent, 0);
				// 获取AlarmManager对象
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				// 给闹钟设置值
				// AlarmManager.RTC_WAKEUP:唤醒手机;
				// calendar.getTimeInMillis():决定第一次响铃时间
				// 间隔一小时触发 AlarmReceiver中的onReceive（）方法
				am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, sender);

				// 显示闹钟信息
				mTextView.setText("已开始整点报时！");
				// Reposting under id 0 replaces the existing notification, so repeated starts do
				// not stack notifications.
				setNotiType(R.drawable.face, "已开始整点报时");
			}
		});

		// 为Button2设置监听器
		mButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaoshiActivity.this, AlarmReceiver.class);
				// Rebuilt exactly as in the start listener, so it is equal to the registered
				// PendingIntent.
				PendingIntent sender = PendingIntent.getBroadcast(BaoshiActivity.this, 0, intent, 0);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.cancel(sender);
				mTextView.setText("整点报时已取消！");
				// Removes the notification that setNotiType posted under id 0.
				mNotiManager.cancel(0);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back ends the whole process and does not cancel the repeating alarm; other keys fall
		// through to the default handling.
		case KeyEvent.KEYCODE_BACK:
			System.exit(0);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a notification that the user cannot clear (FLAG_NO_CLEAR), and tapping it reopens
	 * BaoshiActivity in a new task. It is removed only by the cancel in the stop listener.
	 */
	private void setNotiType(int iconId, String ticker) {
		PendingIntent appIntent;
		Notification mNoti;

		Intent notifyIntent = new Intent(this, BaoshiActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

		mNoti = new Notification();
		mNoti.icon = iconId;
		mNoti.tickerText = ticker;
		mNoti.flags |= Notification.FLAG_NO_CLEAR;
		mNoti.setLatestEventInfo(this, "整点报时", ticker, appIntent);
		mNotiManager.notify(0, mNoti);

	}
}
