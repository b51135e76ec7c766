// Stand-in for the Flurry analytics FlurryAgent, not the real library: records nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
	}
}
