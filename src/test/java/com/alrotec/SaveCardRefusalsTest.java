/*
 * Tries to save a card from settings in three ways that must be refused. The first leaves the zip
 * empty, the second uses a number the server rejects, and the third comes after the account's
 * password changes elsewhere. Each time, an alert must show, the card screen must stay open and
 * the server must keep no last four digits.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alrotec.activities.CreditCard;
import com.alrotec.activities.LandingPageActivity;

import org.junit.Test;

public class SaveCardRefusalsTest extends AccountSteps {

	@Test
	public void emptyFieldAndVaultRefusalAreShown() throws Exception {
		LandingPageActivity landing = startAsGuest();
		signIn(landing, "demo@example.com", "demo1234");
		clickSetting(landing, "cc");
		CreditCard card = next(CreditCard.class);
		type(card, R.id.ccNum, "4111111111111112");
		type(card, R.id.month, "12");
		type(card, R.id.year, "40");
		type(card, R.id.cvv, "123");
		click(card.findViewById(R.id.updateCard));
		// Zip is the only field left empty.
		assertEquals("Required Fields: All fields on required.", alert());

		type(card, R.id.zip, "80202");
		click(card.findViewById(R.id.updateCard));
		waitFor(() -> alert().equals("Unable to save card: number is invalid"));
		assertFalse(card.isFinishing());
		assertFalse(server.user("demo@example.com").has("last_four"));

		// Once the password is changed on another device, the account refuses the saved card, and the user is told.
		AddressAndFavoriteSteps.otherDevice("users/" + AppContext.getSession().userId, "{\"password\": \"changed1\"}");
		// This is the number SaveCardTest saves successfully, so this refusal comes from the
		// account and not from the number.
		type(card, R.id.ccNum, "4111111111111111");
		click(card.findViewById(R.id.updateCard));
		waitFor(() -> alert().equals("Credit Card: Update Failed"));
		assertFalse(card.isFinishing());
		assertFalse(server.user("demo@example.com").has("last_four"));
	}
}
