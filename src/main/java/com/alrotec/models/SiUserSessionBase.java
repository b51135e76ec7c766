/*
 * Holds the user record and builds it from a server reply one key at a time, tolerating missing or
 * wrongly typed entries. fromJSONObject returns the subclass SiUserSession, so callers get its
 * query methods straight from the parse. String fields take each value's text form whatever its
 * JSON type, the flag and the count use optBoolean and optInt, and nested objects go to their own
 * model parsers.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user, parsed from the server's user reply. The fields are public, non-final and
 * declared here because WebService copies reply keys onto them by reflection on this class.
 */
public class SiUserSessionBase extends BaseModel
{
	private static final long serialVersionUID = 1L;

	public String userId;
	public String uuid;
	public String firstName;
	public String lastName;
	public String email;
	public String contactNo;
	public String loyaltyNumber;
	public String lastFour;
	public String pointsCurrent;
	public String pointsLifetime;
	public String charityActive;
	public String created;
	public String groupAirportEmployee;
	public boolean creditCardSavedInVault;
	public int totalOrders;
	public SiBrandLoyalty brandLoyalty;
	/**
	 * Starts empty, so when delivery_locations is missing or is not an array the field is an empty
	 * list rather than null.
	 */
	public ArrayList<SiDeliveryLocation> deliveryLocations = new ArrayList<SiDeliveryLocation>();
	public SiSkinCharityInfo skinCharityInfo;

	/**
	 * Reads the user from the reply's "data" object, or from the reply itself when it has none.
	 * Each key is read in its own try, so a missing key leaves only that field unset. A JSON null
	 * is stored as the text "null".
	 */
	static public SiUserSession fromJSONObject(JSONObject jsonObject)
	{
		Log.w("SiUserSessionBase", "JSONObject");

		SiUserSession object = new SiUserSession();
		// optJSONObject gives null when "data" is absent or is not an object, so a reply such as
		// {"user_id": 7} is read as the user itself.
		JSONObject user = jsonObject.optJSONObject("data");
		if (user == null) {
			user = jsonObject;
		}

		try {
			// get throws for a missing key, and toString turns any value into text, so a numeric
			// id 42 is stored as "42".
			object.userId = user.get("user_id").toString();
		} catch (Exception ignore) { }

		try {
			object.uuid = user.get("uuid").toString();
		} catch (Exception ignore) { }

		try {
			object.firstName = user.get("first_name").toString();
		} catch (Exception ignore) { }

		try {
			object.lastName = user.get("last_name").toString();
		} catch (Exception ignore) { }

		try {
			// SiUserSession decides from email whether this is a guest; when the key is missing
			// the field stays null and the session counts as a real user.
			object.email = user.get("email").toString();
		} catch (Exception ignore) { }

		try {
			object.contactNo = user.get("contact_no").toString();
		} catch (Exception ignore) { }

		try {
			object.loyaltyNumber = user.get("loyalty_number").toString();
		} catch (Exception ignore) { }

		try {
			object.lastFour = user.get("last_four").toString();
		} catch (Exception ignore) { }

		try {
			object.pointsCurrent = user.get("points_current").toString();
		} catch (Exception ignore) { }

		try {
			object.pointsLifetime = user.get("points_lifetime").toString();
		} catch (Exception ignore) { }

		try {
			object.charityActive = user.get("charity_active").toString();
		} catch (Exception ignore) { }

		try {
			object.created = user.get("created").toString();
		} catch (Exception ignore) { }

		try {
			object.groupAirportEmployee = user.get("group_airport_employee").toString();
		} catch (Exception ignore) { }

		// Booleans and counts keep the JSON types, so that the reflection copy in WebService can
		// set them from a reply too.
		object.creditCardSavedInVault = user.optBoolean("credit_card_saved_in_vault");
		// optInt gives 0 when the key is missing or cannot be read as a number.
		object.totalOrders = user.optInt("total_orders");

		try {
			// The cast throws when brand_loyalty is not an object, JSON null included, so the
			// field stays null; an exception inside the nested parser is swallowed the same way.
			object.brandLoyalty = SiBrandLoyalty.fromJSONObject((JSONObject) user.get("brand_loyalty"));
		} catch (Exception ignore) { }

		try {
			// When the cast or the parse throws, the list keeps its empty initial value rather
			// than becoming null.
			object.deliveryLocations = SiDeliveryLocation.fromJSONArray((JSONArray) user.get("delivery_locations"));
		} catch (Exception ignore) { }

		try {
			object.skinCharityInfo = SiSkinCharityInfo.fromJSONObject((JSONObject) user.get("skin_charity_info"));
		} catch (Exception ignore) { }

		// Every per-key failure is swallowed, so a non-null reply always yields a session, perhaps
		// with most fields unset.
		return object;
	}
}
