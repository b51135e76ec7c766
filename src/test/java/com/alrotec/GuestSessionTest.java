/*
 * Starts the app with no stored user and waits for AppContext to hold a session, then checks that
 * this session is a guest. The guest's email is the device id followed by the guest suffix, and
 * usernameIsTempUser tells that email apart from an ordinary one. The fake server must hold an
 * account for the guest with the same user id.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alrotec.models.SiUserSession;

import org.junit.Test;

/** The guest: with no stored user, the app's start ends with a guest session that is no real user. */
public class GuestSessionTest extends AppRunner {

	@Test
	public void startWithNoStoredUserEndsWithAGuest() throws Exception {
		start();
		waitFor(() -> AppContext.getSession() != null);
		SiUserSession guest = AppContext.getSession();
		assertEquals(AppContext.getDeviceId() + "@guest.tempuser", guest.email);
		assertTrue(SiUserSession.usernameIsTempUser(guest.email));
		assertFalse(SiUserSession.usernameIsTempUser("demo@example.com"));
		assertFalse(SiUserSession.isLoggedInWithRealUser());
		assertNotNull("the server holds the guest's account", server.user(guest.email));
		assertEquals(guest.userId, server.user(guest.email).getString("user_id"));
	}
}
