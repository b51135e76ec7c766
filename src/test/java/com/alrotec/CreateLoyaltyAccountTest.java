/*
 * A signed-in user without a loyalty account signs up from the loyalty screen. The number the
 * server assigns must then match the session's, appear as the barcode text, and come with a zero
 * points balance.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alrotec.activities.LandingPageActivity;

import org.junit.Test;

public class CreateLoyaltyAccountTest extends LoyaltySteps {
	@Test
	public void userWithoutLoyaltyCreatesAnAccount() throws Exception {
		LandingPageActivity landing = start();
		signIn(landing, "lee@example.com", "lee12345");
		openLoyalty(landing);
		click(landing.findViewById(R.id.signupLoyaltyButton));
		// The signup is answered asynchronously, and the balance view only becomes visible once it
		// is.
		waitFor(() -> landing.findViewById(R.id.loyaltyBalance).getVisibility() == View.VISIBLE);

		String number = server.user("lee@example.com").getString("loyalty_number");
		assertTrue(number.startsWith("7002"));
		assertEquals(number, AppContext.getSession().brandLoyalty.loyaltyNumber);
		assertEquals(number, text(landing, R.id.barcodeNumber));
		assertEquals("0", text(landing, R.id.pointsBalance));
	}
}
