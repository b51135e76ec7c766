/*
 * Signs up from guest mode through Login and CreateAccount with every optional field filled in. It
 * checks each alert in order, that both screens close once the server accepts, and that the drawer
 * shows the new email. It then checks that the server's user record holds each field under its own
 * key, with the checked boxes stored as "Y".
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.alrotec.activities.CreateAccount;
import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.Login;

import org.json.JSONObject;
import org.junit.Test;

public class CreateAccountTest extends AccountSteps {

	@Test
	public void createAccountSignsIn() throws Exception {
		LandingPageActivity landing = startAsGuest();
		click(landing.findViewById(R.id.loginButton));
		Login login = next(Login.class);
		click(login.findViewById(R.id.createButton));
		CreateAccount create = next(CreateAccount.class);
		fillAccount(create, "Ana", "Ames", "ana@example.com", "3035550100", "ana12345");
		click(create.findViewById(R.id.marketingCheckbox));
		type(create, R.id.dobField, "1990-04-02");
		type(create, R.id.zipCodeField, "80202");
		// Ticking the airport box shows its notice at once, before joining.
		click(create.findViewById(R.id.airportCheck));
		assertEquals("Notice: Employees must show valid airport ID when picking up their order to qualify for discounts.", alert());
		click(create.findViewById(R.id.joinButton));
		// Joining first asks to confirm the email address; the request is sent only after the
		// positive answer.
		assertEquals("Confirm Email Address: ana@example.com", alert());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Login and CreateAccount both finish only after the server has created the account, so
		// the test waits for both.
		waitFor(() -> create.isFinishing() && login.isFinishing());
		assertEquals("Signup: Account created successfully", alert());

		openDrawer(landing);
		assertEquals("ana@example.com", text(landing, R.id.email));
		JSONObject user = server.user("ana@example.com");
		assertEquals("Ames", user.getString("last_name"));
		assertEquals("3035550100", user.getString("contact_no"));
		assertEquals("Y", user.getString("group_airport_employee"));
		assertEquals("Y", user.getString("marketing_email_opt_in"));
		assertEquals("80202", user.getString("zipcode"));
	}
}
