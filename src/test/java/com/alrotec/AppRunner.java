/*
 * Runs every test under Robolectric against one local server started on first use, sets a system
 * property holding its address, and offers steps that act like a user. Steps share one pattern:
 * act on a view, then run the main looper so posted work completes; waitFor also lets real time
 * pass for background requests. next opens the screen the last step asked for and records its
 * controller, which back later uses to resume it.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alrotec.activities.DefaultImageView;
import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.Login;
import com.alrotec.stubserver.StubServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: the server stand-in on a free port, the app pointed at it, and steps a user takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {
	/**
	 * Static and only created while null, so within one JVM the server starts once and is shared
	 * by all test classes.
	 */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		// Written again for every test class, with the same port each time.
		System.setProperty("alrotec.server", "http://127.0.0.1:" + server.port() + "/");
		// A Spinner's setSelection tells its listener after layout, as on a device, not at once.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** Runs the main looper, its clock going on, until the condition holds, while the app's background requests finish. */
	public static void waitFor(BooleanSupplier condition) {
		// The limit is 10 s of wall time, not looper time; each round advances the looper clock
		// 100 ms, so a 5 s app timer fires after about 50 rounds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The condition is checked only after an idle, so even a condition that already holds
			// runs the looper once.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The real sleep gives background threads time to finish their requests before the
				// looper runs again.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption ends the wait as a runtime failure.
				throw new RuntimeException(e);
			}
		}
	}

	/** The app from its launcher: the splash, then the screen it opens after its delay. */
	public static LandingPageActivity start() {
		// Used by touch, as a phone is: lists then select no row on their own (MenuListView logs the selected row).
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Robolectric.buildActivity(DefaultImageView.class).setup();
		// 3 s of looper time covers the splash's delay; if the delay were longer, next below would
		// find no started screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		LandingPageActivity landing = next(LandingPageActivity.class);
		// The app sets up its session (the remembered user's, else the guest's) 5 s after its start.
		waitFor(() -> AppContext.getSession() != null);
		return landing;
	}

	/** Opens the screen the app last asked for, which must be of the given class. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screen is built from the recorded intent, so its extras reach it as they would in
		// the app.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		// The key is the activity itself, so back can only resume screens that were opened through
		// next.
		screens.put(screen.get(), screen);
		return screen.get();
	}

	/**
	 * Never cleared, so controllers from earlier tests stay referenced.
	 */
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	/** The user comes back to a screen opened by next: it pauses and stops (it opened another), then starts and resumes. */
	public static void back(Activity screen) {
		// restart, start and resume follow stop as in the Android lifecycle, and postResume
		// completes it.
		screens.get(screen).pause().stop().restart().start().resume().postResume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawer's Login item, then the user signed in there. */
	public static void signIn(LandingPageActivity landing, String email, String password) {
		click(landing.findViewById(R.id.loginButton));
		// Login has to be the next screen started, or next fails.
		signIn(next(Login.class), email, password);
	}

	/** On the Login screen: the e-mail and password typed, Login pressed, and the screen closed. */
	public static void signIn(Login login, String email, String password) {
		((TextView) login.findViewById(R.id.usernameField)).setText(email);
		((TextView) login.findViewById(R.id.passwordField)).setText(password);
		click(login.findViewById(R.id.loginButton));
		// Login finishing marks the sign-in done; a refused sign-in that leaves Login open ends in
		// a timeout.
		waitFor(login::isFinishing);
	}

	public static void click(View view) {
		assertNotNull(view);
		view.performClick();
		// Running the looper after the click lets handlers that post work finish before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
