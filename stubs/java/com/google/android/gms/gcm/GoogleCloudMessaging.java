// Stand-in for Google Play services GoogleCloudMessaging, not the real library: the registration id is made from the device's ANDROID_ID and the sender id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Makes no network call; the real one contacts GCM servers and can throw IOException.
	 */
	public String register(String senderId) throws IOException {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes((androidId + ":" + senderId).getBytes("UTF-8")).toString();
	}
}
