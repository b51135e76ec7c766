/*
 * Receives C2DM push callbacks. A new registration ID is logged and handed to AppContext. An error
 * broadcasts a UI-update intent. Each incoming message has its title and message extras read,
 * defaulted when empty, and shown as a system notification. Tapping the notification opens
 * DummyActivity with the same two extras.
 */
package com.alrotec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.alrotec.activities.DummyActivity;

import java.util.Set;

public class C2DMReceiver extends C2DMBaseReceiver {
	public C2DMReceiver()
	{
		// The base receiver is built with SENDER_ID, which is the only constructor argument it
		// gets here.
		super(SENDER_ID);
	}
	static final String SENDER_ID = "c2dm.sender@messaging.example";
	private static final String PREFS_NAME = "PREFS";
	
	@Override
	public void onRegistered(Context context, String registration)
	{
		Log.d("Push",registration);
		AppContext.setRegistration(registration);
	}
	@Override
	public void onUnregistered(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String regId = settings.getString("deviceRegistrationID", null);
	}
	@Override
	public void onError(Context context, String errorId) {
		Intent updateIntent = new Intent("com.google.ctp.UPDATE_UI");  
		context.sendBroadcast(updateIntent); 
	}
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_TITLE = "title";

	@Override
	public void onMessage(Context context, Intent intent) {	
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// Show the message..
			String title = extras.getString(EXTRA_TITLE);
			String message = extras.getString(EXTRA_MESSAGE);
	
			// log all extras for debugging
			Set<String> ks = extras.keySet();
			for (String k : ks) {
				Log.d("*** Push keys",k+"="+ extras.getString(k));
			}
			
			// An extra that is absent or empty falls back to placeholder text, so the notification
			// never shows a blank title or body.
			if (message == null || message.length() == 0) {
				message = "No Message";
			}
			
			if (title == null || title.length() == 0) {
				title = "No Title";
			}
			
			
			sendNotification(title, message);
		}
	}
	
	
	
	
	private void sendNotification(String title, String message) {
		int icon = R.drawable.icon;        // icon from resources
		long when = System.currentTimeMillis();         // notification time
		Context context = getApplicationContext();      // application Context
		Intent notificationIntent = new Intent(this, DummyActivity.class);  // dummy activity containing message

		notificationIntent.putExtra(EXTRA_TITLE, title);
		notificationIntent.putExtra(EXTRA_MESSAGE, message);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Request code 0 and the same target activity make every message reuse one PendingIntent,
		// and FLAG_UPDATE_CURRENT replaces its extras with the newest title and message.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setTicker(title).setWhen(when)
				.setContentTitle(title).setContentText(message).setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification is shown only in a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created on every message, which does no harm because creating an
			// existing channel id again does not duplicate it.
			mNotificationManager.createNotificationChannel(new NotificationChannel("push", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("push");
		}
		Notification notification = builder.build();
		// Sound and lights are added to the defaults after build, so they apply to the finished
		// notification.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Every notification uses id 1, so each new message replaces the one before it.
		mNotificationManager.notify(1, notification);

	}

}
