/*
 * Signs the seeded user in and commits LoyaltyLiteFragment into fragment_container directly, then
 * reads the user's loyalty number from its field. It then saves a new number and checks the
 * success alert, the fake server's user record and the session.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.LoyaltyLiteFragment;

import org.junit.Test;

public class LoyaltyLiteTest extends LoyaltySteps {
	@Test
	public void loyaltyLiteShowsAndSavesTheNumber() throws Exception {
		LandingPageActivity landing = start();
		signIn(landing, "demo@example.com", "demo1234");
		// Off in this skin (has_loyalty_lite false): put up the way LandingPageActivity.loyaltyViewChosen does.
		landing.getFragmentManager().beginTransaction().replace(R.id.fragment_container, new LoyaltyLiteFragment()).commit();
		// commit() runs the transaction asynchronously, so the field is waited for before it is
		// read.
		waitFor(() -> landing.findViewById(R.id.loyalty_lite_field) != null);
		TextView field = landing.findViewById(R.id.loyalty_lite_field);
		assertEquals("7001000100", field.getText().toString());

		field.setText("8800123456");
		click(landing.findViewById(R.id.updateLoyaltyNumberButton));
		assertEquals("Success!: Your loyalty number has been saved.", alert());
		// The server record and the session must both hold the new number, not only the screen.
		assertEquals("8800123456", server.user("demo@example.com").getString("loyalty_number"));
		assertEquals("8800123456", AppContext.getSession().loyaltyNumber);
	}
}
