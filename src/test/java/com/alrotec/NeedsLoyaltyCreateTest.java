/*
 * Drives a signed-in user from the loyalty view into the needs-loyalty screen and asks it to sign
 * up. It then checks that the server issued a new number, that the session holds the same number,
 * and that the loyalty view shows it as the barcode.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.NeedsLoyaltyActivity;

import org.junit.Test;

public class NeedsLoyaltyCreateTest extends LoyaltySteps {
	@Test
	public void needsLoyaltyCreatesAnAccount() throws Exception {
		LandingPageActivity landing = start();
		signIn(landing, "lee@example.com", "lee12345");
		openLoyalty(landing);
		// The screen's entrance is hidden in this skin; the app's own handler opens it.
		click(landing.findViewById(R.id.changeBalanceCardButton));
		NeedsLoyaltyActivity needs = next(NeedsLoyaltyActivity.class);
		click(needs.findViewById(R.id.signupLoyaltyButton));
		// Signup closes the screen, so the server and session reads below run only after it has
		// finished.
		waitFor(needs::isFinishing);

		String number = server.user("lee@example.com").getString("loyalty_number");
		assertTrue(number.startsWith("7002"));
		assertEquals(number, AppContext.getSession().brandLoyalty.loyaltyNumber);
		// The loyalty view is opened again so that it reads the session's new number.
		openLoyalty(landing);
		assertEquals(number, text(landing, R.id.barcodeNumber));
	}
}
