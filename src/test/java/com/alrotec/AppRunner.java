package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alrotec.activities.DefaultImageView;
import com.alrotec.activities.LandingPageActivity;
import com.alrotec.stubserver.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: the server stand-in on a free port, the app pointed at it, and steps a user takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		System.setProperty("alrotec.server", "http://127.0.0.1:" + server.port() + "/");
	}

	/** Runs the main looper, its clock going on, until the condition holds, while the app's background requests finish. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The app from its launcher: the splash, then the screen it opens after its delay. */
	public static LandingPageActivity start() {
		Robolectric.buildActivity(DefaultImageView.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return next(LandingPageActivity.class);
	}

	/** Opens the screen the app last asked for, which must be of the given class. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void click(View view) {
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
