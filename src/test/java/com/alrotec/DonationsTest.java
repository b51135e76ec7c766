/*
 * Opens the charity page from the drawer's Donations item. First it signs in with a wrong
 * password, so no token is available and the app shows a toast and starts nothing. Then it signs
 * in properly, and the page loads with the token and a back URL into the app. Fetching that URL
 * from the server shows the signed-in user's charity setting.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.Login;
import com.alrotec.activities.WebActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DonationsTest extends AppRunner {
	@Test
	public void donationsOpenTheCharityPage() throws Exception {
		// The first start sets up the session that the second start finds.
		start();
		// Opened again with a session whose charity is active, the drawer offers Donations.
		LandingPageActivity landing = start();

		// After a refused sign-in the web host gives no token: the app says so and opens nothing.
		StartTest.drawer(landing);
		click(landing.findViewById(R.id.loginButton));
		Login login = next(Login.class);
		((TextView) login.findViewById(R.id.usernameField)).setText("demo@example.com");
		((TextView) login.findViewById(R.id.passwordField)).setText("wrong");
		click(login.findViewById(R.id.loginButton));
		// The refused sign-in leaves the login screen open, so it is backed out of before trying
		// Donations.
		login.onBackPressed();
		donate(landing);
		waitFor(() -> "Unable to authorize".equals(ShadowToast.getTextOfLatestToast()));
		// Nothing is started for the app after the refusal.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		LogoutTest.signIn(landing, false);
		donate(landing);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		String url = shadowOf(FeedbackTest.webView(next(WebActivity.class))).getLastLoadedUrl();
		// The token is made of hex digits and dashes, and back_url returns to the app's own URL
		// scheme.
		assertTrue(url, url.matches(".*/settings/charity\\?auth_token=[-0-9a-f]+&back_url=snarfs://snarfs"));
		// The token is the signed-in user's: the server shows that user's charity setting.
		assertTrue(FeedbackTest.get(url).contains("Round up each order for charity"));
	}

	/**
	 * The drawer is opened before every tap on Donations, because the item is reached through it.
	 */
	private static void donate(LandingPageActivity landing) {
		StartTest.drawer(landing);
		click(landing.findViewById(R.id.donations));
	}
}
