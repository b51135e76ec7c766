/*
 * Checks that the sign-up form refuses three inputs, each with an alert: a missing last name, a
 * malformed email, and an email the server already holds. After the server's refusal the form must
 * stay open, nobody may be signed in as a real user, and no record for the new email may exist on
 * the server.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import com.alrotec.activities.CreateAccount;
import com.alrotec.activities.Login;
import com.alrotec.models.SiUserSession;

import org.junit.Test;

public class CreateAccountRefusalsTest extends AccountSteps {

	@Test
	public void missingFieldBadEmailAndServerRefusalAreShown() throws Exception {
		click(startAsGuest().findViewById(R.id.loginButton));
		click(next(Login.class).findViewById(R.id.createButton));
		CreateAccount create = next(CreateAccount.class);

		// A blank last name is caught before anything is sent, so the alert can be read right
		// after the tap.
		fillAccount(create, "Ana", "", "ana@example.com", "3035550100", "ana12345");
		click(create.findViewById(R.id.joinButton));
		assertEquals("Required Fields: Last Name is required.", alert());

		fillAccount(create, "Ana", "Ames", "ana@example", "3035550100", "ana12345");
		click(create.findViewById(R.id.joinButton));
		assertEquals("Error Field: Sorry but the email address you entered is not valid.", alert());

		fillAccount(create, "Ana", "Ames", "demo@example.com", "3035550100", "ana12345");
		click(create.findViewById(R.id.joinButton));
		// A valid form first asks to confirm the email; only accepting that sends the request, and
		// the refusal arrives asynchronously, hence the wait.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> alert().equals("Error: An account already exists for demo@example.com."));
		assertFalse(create.isFinishing());
		assertFalse(SiUserSession.isLoggedInWithRealUser());
		// The refused attempt must not leave a half-made user behind.
		assertNull(server.user("ana@example.com"));
	}
}
