/*
 * Signs in, opens the profile setting and finds the CreateAccount screen reused with an Update
 * button, filled from the session. The test edits the first name and phone, confirms the dialog
 * and waits for the screen to finish. It then checks both values on the server and opens the
 * profile again to see them in the app.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.alrotec.activities.CreateAccount;
import com.alrotec.activities.LandingPageActivity;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateProfileTest extends AccountSteps {

	@Test
	public void profileUpdateReachesTheServerAndTheSession() throws Exception {
		LandingPageActivity landing = startAsGuest();
		signIn(landing, "demo@example.com", "demo1234");
		clickSetting(landing, "profile");
		CreateAccount profile = next(CreateAccount.class);
		assertEquals("Update", text(profile, R.id.joinButton));
		assertEquals("Dana", text(profile, R.id.firstNameField));
		assertEquals("demo@example.com", text(profile, R.id.usernameField));
		assertEquals("3035550199", text(profile, R.id.phoneNumberField));

		type(profile, R.id.firstNameField, "Danielle");
		type(profile, R.id.phoneNumberField, "3035550111");
		click(profile.findViewById(R.id.joinButton));
		// Update asks for confirmation, and the positive button sends it.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(profile::isFinishing);
		JSONObject user = server.user("demo@example.com");
		assertEquals("Danielle", user.getString("first_name"));
		assertEquals("3035550111", user.getString("contact_no"));

		// Opening the profile again shows that the app's session, not only the server, holds the
		// new values.
		clickSetting(landing, "profile");
		CreateAccount again = next(CreateAccount.class);
		assertEquals("Danielle", text(again, R.id.firstNameField));
		assertEquals("3035550111", text(again, R.id.phoneNumberField));
	}
}
