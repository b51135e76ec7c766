/*
 * Checks how the user session is built and updated. SiUserSession.fromJSONObject turns a user
 * object into a session, whether the object comes alone or wrapped under "data". The second test
 * starts the app, signs in through WebService.getSession and then calls updateUser through the
 * update helper. The reply is merged into the session object the app already holds. A refused
 * update reaches the delegate's failure callback and raises an alert, and the session keeps its
 * previous value.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.SiBrandLoyalty;
import com.alrotec.models.SiUserSession;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The session: parsed from the server's user, and updated from a reply by WebService's reflection copy. */
public class SessionRulesTest extends AppRunner {

	/**
	 * A complete user reply: card-on-file flag, airport-employee flag "Y", a brand_loyalty object,
	 * two delivery locations and charity info.
	 */
	private static final String USER = """
		{"user_id": "7", "uuid": "u-7", "email": "dana@example.com", "first_name": "Dana", "last_name": "Demo",
		 "contact_no": "3035550199", "loyalty_number": "7001000100", "last_four": "4242", "points_current": "120",
		 "points_lifetime": "480", "charity_active": "Y", "group_airport_employee": "Y",
		 "credit_card_saved_in_vault": true, "total_orders": 3,
		 "brand_loyalty": {"loyalty_number": "7001000100", "barcode_number": "7001000100", "loyalty_points": "120", "usd": "4.50",
		   "loyalty_attributes": [], "loyalty_transactions": []},
		 "delivery_locations": [
		   {"user_addr_id": "31", "address1": "1 Main St", "city": "Denver", "state": "CO", "zip": "80202"},
		   {"user_addr_id": "32", "address1": "9 Elm St", "city": "Boulder", "state": "CO", "zip": "80302"}],
		 "skin_charity_info": {"charity_active": "Y", "charity_nav_text": "Donations", "charity_alert_title": "Round up for charity"}}
		""";

	@Test
	public void serverUserParsesIntoTheSession() throws Exception {
		// Each reply is parsed once bare and once wrapped under "data", and both must give the
		// same fields, so the wrapper is looked through.
		for (String reply : new String[] {USER, "{\"data\": " + USER + "}"}) {
			SiUserSession session = SiUserSession.fromJSONObject(new JSONObject(reply));
			assertEquals("7", session.userId);
			assertEquals("dana@example.com", session.email);
			assertEquals("4242", session.lastFour);
			assertEquals("120", session.pointsCurrent);
			assertTrue(session.hasCardOnFile());
			assertTrue(session.isAirportStaff());
			assertEquals(3, session.getTotalOrders());
			assertEquals("4.50", session.brandLoyalty.usd);
			assertEquals("120", session.brandLoyalty.loyaltyPoints);
			assertEquals(2, session.deliveryLocations.size());
			assertEquals("32", session.deliveryLocations.get(1).userAddrId);
			assertEquals("Boulder", session.deliveryLocations.get(1).city);
			assertEquals("Donations", session.skinCharityInfo.charityNavText);
		}

		// A user with no brand_loyalty, no delivery_locations, no credit_card_saved_in_vault and
		// "N" for the airport flag. The address list comes back empty rather than null, loyalty
		// stays null, and both flags read false.
		SiUserSession bare = SiUserSession.fromJSONObject(new JSONObject("{\"user_id\": \"8\", \"email\": \"x@example.com\", \"group_airport_employee\": \"N\"}"));
		assertTrue(bare.deliveryLocations.isEmpty());
		assertNull(bare.brandLoyalty);
		assertFalse(bare.hasCardOnFile());
		assertFalse(bare.isAirportStaff());
	}

	/**
	 * Records whichever delegate callback fired; done lets waitFor stop on either outcome.
	 */
	private static class Result implements WebServiceDelegate {
		Object succeeded;
		Object failed;
		boolean done;

		public void serviceSucceededWithObject(WebService webService, Object object) {
			succeeded = object;
			done = true;
		}

		public void serviceFailedWithObject(Object object) {
			failed = object;
			done = true;
		}
	}

	/**
	 * Sends one key and value through updateUser on a fresh WebService, blocks until the delegate
	 * is called and returns what it received.
	 */
	private static Result update(String key, String value) {
		Result result = new Result();
		WebService service = new WebService();
		service.delegate = result;
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put(key, value);
		service.updateUser(properties);
		waitFor(() -> result.done);
		return result;
	}

	@Test
	public void aReplyUpdatesTheSignedInSession() throws Exception {
		start();
		// Let the guest of the app's start settle first, so that it does not replace the user signed in below.
		waitFor(() -> AppContext.getSession() != null);
		Result signIn = new Result();
		WebService service = new WebService();
		service.delegate = signIn;
		// Signing in replaces the session in AppContext, so it is read again after the call
		// finishes.
		service.getSession("demo@example.com", "demo1234");
		waitFor(() -> signIn.done);
		SiUserSession session = AppContext.getSession();
		assertEquals("demo@example.com", session.email);
		assertTrue(SiUserSession.isLoggedInWithRealUser());
		// Both are kept only to compare by identity after the update.
		SiBrandLoyalty loyalty = session.brandLoyalty;
		Object addresses = session.deliveryLocations;

		// The reply reaches the delegate as a JSONObject, and the same session object is changed
		// in place rather than replaced.
		assertTrue(update("first_name", "Dee").succeeded instanceof JSONObject);
		assertSame(session, AppContext.getSession());
		assertEquals("Dee", session.firstName);
		// Fields the reply does not change keep their parsed values.
		assertEquals("Demo", session.lastName);
		assertEquals("3035550199", session.contactNo);
		// Reply keys whose values do not fit the field (an object, an array) leave it as parsed.
		assertSame(loyalty, session.brandLoyalty);
		assertSame(addresses, session.deliveryLocations);
		// The change is also stored by the server, not only in the app's session.
		assertEquals("Dee", server.user("demo@example.com").getString("first_name"));

		// An error reply: the delegate gets it, the user sees it, the session keeps its value.
		Result refused = update("contact_no", "123");
		// "123" has three digits, so the server refuses it and the message comes back under ERROR.
		assertEquals("Please enter a 10 digit phone number.", ((JSONObject) refused.failed).getString("ERROR"));
		assertEquals("Please enter a 10 digit phone number.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("3035550199", session.contactNo);
	}
}
