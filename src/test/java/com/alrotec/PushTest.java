/*
 * Feeds push intents straight to C2DMReceiver, run as an IntentService, and checks what they
 * produce. The results checked are the notification posted under id 1, the activities its tap
 * starts, the alert that follows and the device token the server holds. push builds a receive
 * intent from key-value extras, and handle runs the service once for an intent. assertAlert and
 * pushToken then read the results back.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alrotec.activities.DefaultImageView;
import com.alrotec.activities.DummyActivity;
import com.alrotec.activities.LandingPageActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends AppRunner {
	@Test
	public void pushOpensTheAppAndTheTokenReachesTheServer() throws Exception {
		// A message while the app is not running: its notification's tap starts the app, which shows it.
		Notification notification = push("title", "Order ready", "message", "Your sandwich is ready");
		assertEquals("Order ready", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your sandwich is ready", notification.extras.getString(Notification.EXTRA_TEXT));
		// Sending the content intent stands in for the user's tap; it starts DummyActivity, which
		// then opens DefaultImageView.
		notification.contentIntent.send();
		next(DummyActivity.class);
		next(DefaultImageView.class);
		// The main looper is advanced three seconds, so that delayed work posted by
		// DefaultImageView runs and LandingPageActivity is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		LandingPageActivity landing = next(LandingPageActivity.class);
		assertAlert("Order ready", "Your sandwich is ready");

		// Signed in, the user's device token reaches the server, and so does a new registration id.
		waitFor(() -> AppContext.getSession() != null);
		LogoutTest.signIn(landing, false);
		// The token the app stored locally must be the one the server ends up with.
		String token = AppContext.getString("GCM_TOKEN");
		waitFor(() -> token.equals(pushToken()));
		// A registration intent carrying a new id replaces the token on the server.
		handle(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "c2dm-registration-2"));
		waitFor(() -> "c2dm-registration-2".equals(pushToken()));

		// A later message, while the app runs, is shown on its screen, with no new start.
		push("title", "Points", "message", "You earned 10 points").contentIntent.send();
		next(DummyActivity.class);
		// No activity is started beyond DummyActivity, so the running app shows the alert without
		// a new start.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertAlert("Points", "You earned 10 points");
	}

	@Test
	public void messagesWithoutTextOrExtras() {
		// The message has only a collapse key and no title or message, so the notification falls
		// back to default texts.
		Notification notification = push("collapse_key", "offers");
		assertEquals("No Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("No Message", notification.extras.getString(Notification.EXTRA_TEXT));
		// Clearing first means the emptiness check below sees only what the bare intent posts.
		manager().cancelAll();
		handle(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
	}

	/** A push message with the given extras (key, value, ...), and the notification it gives. */
	private static Notification push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come in key-value pairs, so an odd count reads past the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		handle(intent);
		// Every message is expected under notification id 1, so a later push is read from the same
		// slot.
		Notification notification = shadowOf(manager()).getNotification(1);
		assertNotNull(notification);
		return notification;
	}

	/** The push service, started by the system for the intent, handles it. */
	private static void handle(Intent intent) {
		Robolectric.buildIntentService(C2DMReceiver.class, intent).create().handleIntent();
	}

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The last alert the app showed (not counting the carousel's progress dialog) has this title and message. */
	private static void assertAlert(String title, String message) {
		AlertDialog alert = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is itself an AlertDialog, so it is excluded here. The loop keeps the
			// last match in shown order.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				alert = (AlertDialog) dialog;
			}
		}
		assertEquals(title, shadowOf(alert).getTitle().toString());
		assertEquals(message, shadowOf(alert).getMessage().toString());
	}

	private static String pushToken() {
		try {
			// Returns null until the server holds a push record for the user. Checked exceptions
			// are rethrown unchecked so that this can run inside waitFor's lambdas.
			JSONObject push = server.user("demo@example.com").optJSONObject("push");
			return push == null ? null : push.getString("token");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
