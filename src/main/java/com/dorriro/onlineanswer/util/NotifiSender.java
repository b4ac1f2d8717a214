/*
 * Posts a status-bar notification with the given message as ticker and body and the app name as
 * title; tapping it opens StageActivity and dismisses the notification.
 */
package com.dorriro.onlineanswer.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.ui.StageActivity;

public class NotifiSender {
	/**
	 * 在状态栏发送通知
	 */
	public static void sendNotification(Context context, String message) {
		// Get a notification manager
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = message;

		Intent notificationIntent = new Intent(context, StageActivity.class);

		// Request code 0 with flags 0 lets repeated calls match and reuse the same pending intent
		// for this same target.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		// The notify call below always uses id 0, so a new message replaces one still showing
		// instead of adding a second.
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		// send notify
		notificationManager.notify(0, notification);
	}
}
