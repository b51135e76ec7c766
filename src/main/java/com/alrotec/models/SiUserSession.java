/*
 * Adds queries over the parsed user fields: who counts as a real user, the card and staff flags,
 * an order counter, and a reply-key to field-name mapping.
 */
package com.alrotec.models;

import com.alrotec.AppContext;

/**
 * The signed-in user's session. A guest session (see SiTempUser) counts as not logged in.
 */
public class SiUserSession extends SiUserSessionBase
{
	public SiUserSession()
	{
		super();
	}

	/**
	 * Maps a snake_case reply key to the camelCase field name, e.g. "last_four" to "lastFour".
	 */
	public static String fieldNameFromJSONKey(String key)
	{
		StringBuilder name = new StringBuilder();
		boolean upper = false;
		// Underscores are dropped and only raise the next character, so a leading, trailing or
		// doubled underscore adds nothing, e.g. "_a__b_" gives "AB".
		for (char c : key.toCharArray()) {
			if (c == '_') {
				upper = true;
			} else {
				name.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return name.toString();
	}

	public static boolean isLoggedInWithRealUser()
	{
		SiUserSession session = AppContext.getSession();
		// A null session or an email ending in the guest domain counts as not logged in, while a
		// session whose email is null counts as a real user.
		return session != null && !usernameIsTempUser(session.email);
	}

	public static boolean usernameIsTempUser(String username)
	{
		return username != null && username.endsWith(SiTempUser.TEMP_USER_DOMAIN);
	}

	public boolean hasCardOnFile()
	{
		return creditCardSavedInVault;
	}

	public boolean isAirportStaff()
	{
		// Only the exact text "Y" counts; "y" or "yes" do not.
		return "Y".equals(groupAirportEmployee);
	}

	public int getTotalOrders()
	{
		return totalOrders;
	}

	public void incrementTotalOrders()
	{
		// Changes only this in-memory copy; nothing here sends the count to the server.
		totalOrders++;
	}
}
