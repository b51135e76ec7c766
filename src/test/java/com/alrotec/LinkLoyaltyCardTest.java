/*
 * Signs in a user who has no loyalty card and opens Loyalty, which shows the needsLoyalty form,
 * then types a card number and PIN and registers. Once loyaltyBalance shows, the form is hidden
 * and the card's points are shown. The same number must then appear on screen, in the session's
 * brandLoyalty and in the fake server's user record.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;

import org.junit.Test;

public class LinkLoyaltyCardTest extends LoyaltySteps {
	@Test
	public void userWithoutLoyaltyLinksACard() throws Exception {
		LandingPageActivity landing = start();
		signIn(landing, "lee@example.com", "lee12345");
		openLoyalty(landing);
		assertEquals(View.VISIBLE, landing.findViewById(R.id.needsLoyalty).getVisibility());

		((TextView) landing.findViewById(R.id.registerCardNumber)).setText("7001000200");
		((TextView) landing.findViewById(R.id.registerCardPIN)).setText("2222");
		click(landing.findViewById(R.id.registerButton));
		// Registration answers later, so every check waits until the balance view becomes visible.
		waitFor(() -> landing.findViewById(R.id.loyaltyBalance).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, landing.findViewById(R.id.needsLoyalty).getVisibility());
		assertEquals("40", text(landing, R.id.pointsBalance));
		assertEquals("7001000200", text(landing, R.id.barcodeNumber));
		assertEquals("7001000200", AppContext.getSession().brandLoyalty.loyaltyNumber);
		assertEquals("7001000200", server.user("lee@example.com").getString("loyalty_number"));
	}
}
