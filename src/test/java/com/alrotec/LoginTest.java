/*
 * Signs in with remember checked, calls endProcess to drop what AppContext holds in memory, and
 * starts again. The stored login must then sign the same user in without the Login screen. A
 * drawer check before and after the restart expects the email and the signed-in buttons.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.Login;
import com.alrotec.models.SiUserSession;

import java.lang.reflect.Field;

import org.junit.Test;

public class LoginTest extends AccountSteps {

	/** The process ends: what the app holds in memory goes, its stored preferences stay. */
	static void endProcess() throws Exception {
		// Reflection reaches the two private statics: session is set back to null and setupContext
		// to false. Any name other than session is set to false, so a name added to this array
		// must be a boolean field.
		for (String name : new String[] {"setupContext", "session"}) {
			Field field = AppContext.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("session") ? null : false);
		}
		// These three public fields are blanked directly. Stored preferences are left untouched,
		// and they are what the next start signs in from.
		AppContext.username = "";
		AppContext.userPassword = "";
		AppContext.rememberMe = false;
	}

	@Test
	public void signInRememberedSignsInAgainAtTheNextStart() throws Exception {
		LandingPageActivity landing = startAsGuest();
		Login login = fillLogin(landing, "demo@example.com", "demo1234");
		click(login.findViewById(R.id.remember));
		click(login.findViewById(R.id.loginButton));
		// Login finishes once the sign-in succeeds, and only then does the drawer show the user.
		waitFor(login::isFinishing);
		openDrawer(landing);
		assertEquals("demo@example.com", text(landing, R.id.email));
		assertEquals(View.VISIBLE, landing.findViewById(R.id.logoutButton).getVisibility());
		assertEquals(View.VISIBLE, landing.findViewById(R.id.settingsButton).getVisibility());
		assertEquals(View.GONE, landing.findViewById(R.id.loginButton).getVisibility());

		endProcess();
		LandingPageActivity again = start();
		// Nothing is typed again: the real user comes from what remember stored.
		waitFor(SiUserSession::isLoggedInWithRealUser);
		assertEquals("Dana", AppContext.getSession().firstName);
		openDrawer(again);
		assertEquals("demo@example.com", text(again, R.id.email));
		assertEquals(View.VISIBLE, again.findViewById(R.id.logoutButton).getVisibility());
	}
}
