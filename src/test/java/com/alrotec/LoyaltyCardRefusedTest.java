/*
 * Tries to register a card with the number missing, with the PIN missing and with a wrong PIN,
 * each refused by its own alert, and checks that the form stays and the server record gains no
 * loyalty number. It then changes the user's password through another client and checks that, with
 * the right PIN, registering the card and signing up for a loyalty account both fail with alerts.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;

import org.junit.Test;

public class LoyaltyCardRefusedTest extends LoyaltySteps {

	@Test
	public void missingNumberOrPinAndWrongPinAreRefused() throws Exception {
		LandingPageActivity landing = start();
		signIn(landing, "lee@example.com", "lee12345");
		openLoyalty(landing);
		TextView number = landing.findViewById(R.id.registerCardNumber);
		TextView pin = landing.findViewById(R.id.registerCardPIN);

		// With both fields empty, the number is checked first.
		click(landing.findViewById(R.id.registerButton));
		assertEquals("Number Required: Please enter a card number", alert());
		number.setText("7001000200");
		click(landing.findViewById(R.id.registerButton));
		assertEquals("PIN Required: Please enter a PIN number", alert());
		pin.setText("9999");
		click(landing.findViewById(R.id.registerButton));
		// The wrong PIN reaches the server, and the refusal names the card number.
		assertEquals("Error: That PIN does not match loyalty card 7001000200.", alert());

		assertEquals(View.VISIBLE, landing.findViewById(R.id.needsLoyalty).getVisibility());
		assertFalse(server.user("lee@example.com").has("loyalty_number"));

		// Once the password is changed on another device, linking the card and creating an account fail, with a message.
		AddressAndFavoriteSteps.otherDevice("lee@example.com:lee12345", "users/" + AppContext.getSession().userId, "{\"password\": \"changed1\"}");
		// The PIN 2222 is the right one, so this failure can only come from the changed password.
		pin.setText("2222");
		click(landing.findViewById(R.id.registerButton));
		assertEquals("Error: Failed to register card.", alert());
		click(landing.findViewById(R.id.signupLoyaltyButton));
		assertEquals("Error: Failed to create loyalty account.", alert());
		assertEquals(View.VISIBLE, landing.findViewById(R.id.needsLoyalty).getVisibility());
		assertFalse(server.user("lee@example.com").has("loyalty_number"));
	}
}
