/*
 * Signs the seeded user in with remember on, puts an item in the cart and opens Settings from the
 * drawer, then presses logout twice. The negative dialog button keeps the session. The positive
 * button clears the session, the cart and the stored password, puts the landing fragment back and
 * leaves the guest's drawer items. signIn and dialogButton are the static steps the test is built
 * from.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.LandingPageFragment;
import com.alrotec.activities.Login;
import com.alrotec.activities.SettingsFragment;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiUserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogoutTest extends AppRunner {
	@Test
	public void logoutFromTheDrawer() {
		LandingPageActivity landing = start();
		signIn(landing, true);
		// With remember on, the password is written to the app settings, and this is what logout
		// must clear.
		assertEquals("demo1234", AppContext.getSettings().getString("password", ""));
		// One empty OrderedItem is enough to make the cart non-empty, so that the cart clearing
		// can be seen.
		AppContext.currentCart.add(new OrderedItem());
		StartTest.drawer(landing);
		click(landing.findViewById(R.id.settingsButton));
		assertTrue(landing.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);

		// Cancel keeps the user signed in.
		click(landing.findViewById(R.id.logoutButton));
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(SiUserSession.isLoggedInWithRealUser());

		click(landing.findViewById(R.id.logoutButton));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(SiUserSession.isLoggedInWithRealUser());
		assertTrue(AppContext.currentCart.isEmpty());
		// Logout leaves an empty string rather than removing the key; with the key gone, the null
		// default would come back and fail this check.
		assertEquals("", AppContext.getSettings().getString("password", null));
		assertTrue(landing.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof LandingPageFragment);
		assertEquals("[Home, Login, Feedback, About Us, Contact]", StartTest.drawer(landing));
		// The device's guest takes over.
		waitFor(() -> AppContext.getSession() != null);
		assertFalse(SiUserSession.isLoggedInWithRealUser());
	}

	/** Signs the seeded user in through the drawer's Login screen. */
	static void signIn(LandingPageActivity landing, boolean remember) {
		StartTest.drawer(landing);
		click(landing.findViewById(R.id.loginButton));
		Login login = next(Login.class);
		// remember is clicked before signing in so that the credentials are stored.
		if (remember) {
			click(login.findViewById(R.id.remember));
		}
		// Calls the signIn overload that takes a Login and the seeded email and password.
		signIn(login, "demo@example.com", "demo1234");
		waitFor(SiUserSession::isLoggedInWithRealUser);
	}

	static void dialogButton(int which) {
		// The latest dialog is cast to AlertDialog, so this must run while the logout confirmation
		// is the newest dialog; which is one of the DialogInterface.BUTTON_ constants.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		click(dialog.getButton(which));
	}
}
