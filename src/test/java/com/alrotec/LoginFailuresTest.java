/*
 * Fills Login with a wrong password and checks the failure alert, that the screen stays open and
 * that no real user is signed in. It then uses the forgot-password dialog twice. With no email the
 * app refuses at once without waitFor; with an email the server's reply comes back as an alert
 * whose title is empty.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.alrotec.activities.Login;
import com.alrotec.models.SiUserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginFailuresTest extends AccountSteps {

	/**
	 * Opens the dialog from the forgotPassword link, types into its one custom view and presses
	 * the positive button; the caller reads the result with alert.
	 */
	static void forgotPassword(Login login, String email) {
		click(login.findViewById(R.id.forgotPassword));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void wrongPasswordFailsAndForgotPasswordAsksTheServer() {
		Login login = fillLogin(startAsGuest(), "demo@example.com", "wrong");
		click(login.findViewById(R.id.loginButton));
		waitFor(() -> alert().equals("Error: Login Failed"));
		// A failed login leaves the Login screen open.
		assertFalse(login.isFinishing());
		assertFalse(SiUserSession.isLoggedInWithRealUser());

		forgotPassword(login, "");
		// No waitFor here: the empty email is refused on the device, so the alert is already up.
		assertEquals("Error: Enter your email address to reset your password.", alert());
		forgotPassword(login, "demo@example.com");
		waitFor(() -> alert().equals(": We have emailed password reset instructions to demo@example.com."));
	}
}
