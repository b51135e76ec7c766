/*
 * Registers a per-device guest account and signs it in by chaining two WebService calls, the
 * second started from the first's delegate.
 */
package com.alrotec.models;

import com.alrotec.AppContext;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;

/**
 * The guest account of this device: created on the server with admin credentials, then signed
 * in, so that AppContext.getSession() holds a guest session. Its user name ends in
 * TEMP_USER_DOMAIN, which SiUserSession.usernameIsTempUser recognises.
 */
public class SiTempUser
{
	public static final String TEMP_USER_DOMAIN = "@guest.tempuser";

	/**
	 * Asynchronous. The sign-in follows the create call whatever its outcome, since the account
	 * may already exist from an earlier start.
	 */
	public static void setupTempUser()
	{
		String deviceId = AppContext.getDeviceId();
		// For device id d the account is d + TEMP_USER_DOMAIN with password d, so every start on
		// the same device targets the same account.
		final String username = deviceId + TEMP_USER_DOMAIN;
		final String password = deviceId;

		WebService createService = new WebService();
		createService.beQuiet = true;
		createService.delegate = new WebServiceDelegate() {
			public void serviceSucceededWithObject(WebService service, Object object) {
				signIn(username, password);
			}

			public void serviceFailedWithObject(Object object) {
				signIn(username, password);
			}
		};
		createService.createUser(username, password, "Guest", "User");
	}

	/**
	 * No delegate is assigned here, so nothing in this class reacts to the session reply.
	 */
	private static void signIn(String username, String password)
	{
		WebService sessionService = new WebService();
		sessionService.beQuiet = true;
		sessionService.getSession(username, password);
	}
}
