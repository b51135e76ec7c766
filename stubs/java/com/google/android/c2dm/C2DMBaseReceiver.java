// Stand-in for the C2DM client library's C2DMBaseReceiver, not the real library: hands RECEIVE and REGISTRATION intents to the callbacks.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onMessage(Context context, Intent intent);

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(this, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			String registrationId = intent.getStringExtra("registration_id");
			// Unlike the real C2DM library, this stub saves no registration id and never retries
			// after SERVICE_NOT_AVAILABLE; it only calls the callback.
			if (error != null) {
				onError(this, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this);
			} else if (registrationId != null) {
				onRegistered(this, registrationId);
			}
		}
	}
}
