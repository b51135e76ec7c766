/*
 * Starts as a guest and checks that the Loyalty entry is hidden after the drawer refresh, yet
 * clicking it still reaches its handler, which opens Login.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.Login;

import org.junit.Test;

public class LoyaltyGuestTest extends AppRunner {
	@Test
	public void guestChoosingLoyaltyIsSentToLogin() {
		LandingPageActivity landing = start();
		View loyalty = landing.findViewById(R.id.loyaltyButton);
		// The drawer's refresh hides Loyalty from a guest (it shows until then); its handler sends a guest to Login.
		assertEquals(View.GONE, loyalty.getVisibility());
		click(loyalty);
		next(Login.class);
	}
}
