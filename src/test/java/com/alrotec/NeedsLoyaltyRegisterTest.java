/*
 * Registers an existing card through the needs-loyalty screen. An empty submit is refused with an
 * alert; a typed number and PIN are then accepted. The card's number must then agree on the
 * server, in the session and on the loyalty view, and the view must show the card's balance.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.NeedsLoyaltyActivity;

import org.junit.Test;

public class NeedsLoyaltyRegisterTest extends LoyaltySteps {
	@Test
	public void changeCardRegistersAnotherCard() throws Exception {
		LandingPageActivity landing = start();
		signIn(landing, "demo@example.com", "demo1234");
		openLoyalty(landing);
		// The change-card buttons are hidden in this skin (scan-card section and ShorePoints row); their handlers open the screen.
		click(landing.findViewById(R.id.changeBalanceCardButton));
		NeedsLoyaltyActivity needs = next(NeedsLoyaltyActivity.class);

		click(needs.findViewById(R.id.registerButton));
		// With no number typed, the first submit keeps the screen open and shows this alert.
		assertEquals("Number Required: Please enter a card number", alert());
		((TextView) needs.findViewById(R.id.registerCardNumber)).setText("7001000200");
		((TextView) needs.findViewById(R.id.registerCardPIN)).setText("2222");
		click(needs.findViewById(R.id.registerButton));
		waitFor(needs::isFinishing);
		assertEquals("7001000200", AppContext.getSession().brandLoyalty.loyaltyNumber);
		assertEquals("7001000200", server.user("demo@example.com").getString("loyalty_number"));

		// The loyalty view is reopened so that it reads the newly registered card; 290 is the
		// balance expected for that card.
		openLoyalty(landing);
		assertEquals("7001000200", text(landing, R.id.barcodeNumber));
		assertEquals("290", text(landing, R.id.pointsBalance));
	}
}
