/*
 * Routes the app's v1 requests, by method and path segments, to replies built from the
 * StubServer's seed data, stores and menus, and from the signed-in User's state. Paths that need
 * no user are matched first: the guest account made with admin credentials, airports, merchant
 * lists and details, store hours, menu status, forgotten password and promo validation. Any other
 * path returns unauthorized when no user is given. The remaining branches change that User's
 * favorites, addresses, push settings and profile in place. Bad input throws Mistake with a
 * message for the user, and unmatched paths give notFound.
 */
package com.alrotec.stubserver;

import static com.alrotec.stubserver.StubServer.json;

import com.alrotec.stubserver.StubServer.Mistake;
import com.alrotec.stubserver.StubServer.Reply;
import com.alrotec.stubserver.StubServer.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's v1 calls (AppContext.webServiceURL, "app2/phone/"). */
class V1 {

	private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

	static Reply handle(StubServer s, String method, String path, Map<String, String> q, JSONObject b, User u, String auth) throws Exception {
		boolean post = method.equals("POST");
		String[] parts = path.split("/");
		if (post && path.equals("users/")) {
			// The guest account (WebService.createUser), made with the admin credentials.
			if (!StubServer.ADMIN.equals(auth)) {
				return StubServer.unauthorized();
			}
			User same = s.userFor(b.optString("email") + ":" + b.optString("password"));
			if (same != null) {
				return json(200, s.session(same));
			}
			User created = s.newUser(b.optString("email", null), b.optString("password", null));
			s.updateUser(created, b);
			return json(200, s.session(created));
		} else if (path.equals("airports")) {
			return json(200, s.seed.getJSONArray("airports"));
		} else if (path.equals("merchants2")) {
			return merchants(s, q);
		} else if (parts[0].equals("merchants") && (parts.length == 2 || parts.length == 3 && parts[2].equals("delivery")) && !post) {
			JSONObject store = s.stores.get(parts[1]);
			if (store == null) {
				return StubServer.notFound();
			}
			if (parts.length == 3 && !store.optString("delivery").equals("Y")) {
				throw new Mistake(store.getString("name") + " does not deliver.");
			}
			JSONObject merchant = merchant(s, store);
			// The menu's pictures are served by this server, at its own address.
			merchant.put("menu", new JSONObject(s.menus.get(store.getString("menu_id")).toString().replaceAll("\"url\":\"menu-photos\\\\?/", "\"url\":\"" + s.base() + "menu-photos/")));
			merchant.put("tax_rates_by_group", new JSONObject().put("1", store.getDouble("tax_rate")));
			return json(200, merchant);
		} else if (parts[0].equals("getmerchantmetadata") && parts.length == 2 && s.stores.containsKey(parts[1])) {
			JSONObject hours = s.stores.get(parts[1]).getJSONObject("hours");
			JSONArray list = new JSONArray();
			for (String day : DAYS) {
				list.put(new JSONObject().put(day, hours.getString(day)));
			}
			return json(200, new JSONObject().put("hours", list));
		} else if (parts[0].equals("menustatus") && parts.length == 2 && s.menus.containsKey(parts[1])) {
			return json(200, new JSONObject().put("menu_key", s.menus.get(parts[1]).getString("menu_key")));
		} else if (path.equals("forgotpassword")) {
			String email = q.containsKey("email") ? q.get("email") : "";
			if (!s.users.containsKey(email.toLowerCase(Locale.US))) {
				throw new Mistake("We have no account for " + email + ".");
			}
			return json(200, new JSONObject().put("user_message", "We have emailed password reset instructions to " + email + "."));
		} else if (post && (path.equals("validatepromo/") || path.equals("validateoffer/"))) {
			if (b.optString("promo_code").isEmpty()) {
				throw new Mistake("Please enter a promo code.");
			}
			Pricing.Totals t = Pricing.price(s, u, b, false);
			return json(200, new JSONObject().put("user_message", t.promo.getString("description"))
					.put("user_message_title", t.promo.getString("promo_key_word")).put("amt", StubServer.dollars(t.discount))
					.put("promo_code", t.promo.getString("promo_key_word")));
		}
		if (u == null) {
			return StubServer.unauthorized();
		}
		if (!post && parts[0].equals("favorites") && parts.length == 2) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < u.favorites.length(); i++) {
				if (u.favorites.getJSONObject(i).getString("merchant_id").equals(parts[1])) {
					list.put(u.favorites.getJSONObject(i));
				}
			}
			return json(200, new JSONObject().put("favorites", list));
		} else if (post && path.equals("favorites")) {
			if (b.optString("favorite_name").trim().isEmpty()) {
				throw new Mistake("Please name your favorite.");
			}
			if (!s.stores.containsKey(b.optString("merchant_id"))) {
				throw new Mistake("Please choose a store first.");
			}
			if (b.optJSONArray("items") == null || b.getJSONArray("items").length() == 0) {
				throw new Mistake("A favorite needs at least one item.");
			}
			JSONObject order = new JSONObject(b.toString());
			order.remove("favorite_name");
			JSONObject favorite = new JSONObject().put("favorite_id", s.newId()).put("favorite_name", b.getString("favorite_name"))
					.put("merchant_id", b.getString("merchant_id")).put("user_id", u.id()).put("favorite_order", order)
					.put("created", StubServer.now()).put("modified", StubServer.now()).put("logical_delete", "N");
			u.favorites.put(favorite);
			return json(200, favorite);
		} else if (post && path.startsWith("favorites/deletefavorite/")) {
			if (remove(u.favorites, "favorite_id", parts[2]) == null) {
				return StubServer.notFound();
			}
			return json(200, new JSONObject().put("favorite_id", parts[2]).put("deleted", true));
		} else if (post && path.equals("setuserdelivery/")) {
			for (String key : new String[] {"address1", "city", "state", "zip"}) {
				if (b.optString(key).trim().isEmpty()) {
					throw new Mistake("Please enter the " + (key.equals("address1") ? "street address" : key) + ".");
				}
			}
			JSONArray at = s.seed.getJSONObject("zips").optJSONArray(b.getString("zip").trim());
			if (at == null) {
				throw new Mistake("We can't find zip code " + b.getString("zip") + ".");
			}
			JSONObject address = new JSONObject(b.toString()).put("user_addr_id", s.newId()).put("user_id", u.id())
					.put("name", b.getString("address1")).put("business_name", "")
					.put("lat", String.valueOf(at.getDouble(0))).put("lng", String.valueOf(at.getDouble(1)));
			u.addresses.put(address);
			return json(200, address);
		} else if (post && parts[0].equals("deleteuserdelivery") && parts.length == 2) {
			if (remove(u.addresses, "user_addr_id", parts[1]) == null) {
				throw new Mistake("That address is not on your account.");
			}
			return json(200, new JSONObject().put("user_addr_id", parts[1]).put("deleted", true));
		} else if (path.equals("isindeliveryarea")) {
			JSONObject store = s.stores.get(q.get("merchant_id"));
			JSONObject address = address(u, q.get("user_addr_id"));
			if (store == null || address == null) {
				throw new Mistake("Please choose a store and an address.");
			}
			boolean in = store.optString("delivery").equals("Y") && inRange(store, address);
			JSONObject reply = new JSONObject().put("is_in_delivery_range", in);
			if (in) {
				reply.put("price", Double.parseDouble(store.getJSONObject("delivery_info").getString("delivery_cost")));
			}
			return json(200, reply);
		} else if (post && path.equals("communicationsettings/")) {
			if (b.optString("token").isEmpty()) {
				throw new Mistake("No device token was sent.");
			}
			u.push = new JSONObject().put("messaging_type", b.optString("messaging_type")).put("active", b.optString("active")).put("token", b.getString("token"));
			return json(200, u.push);
		} else if (post && parts[0].equals("users") && parts.length == 2) {
			if (!parts[1].equals(u.id())) {
				return json(403, StubServer.error(new Mistake("You can only change your own account.", 403)));
			}
			s.updateUser(u, b);
			return json(200, s.session(u));
		}
		return StubServer.notFound();
	}

	private static Reply merchants(StubServer s, Map<String, String> q) throws Exception {
		double[] from = null;
		double radius = 50;
		if (q.containsKey("zip")) {
			JSONArray at = s.seed.getJSONObject("zips").optJSONArray(q.get("zip"));
			if (at == null) {
				throw new Mistake("We can't find zip code " + q.get("zip") + ".");
			}
			from = new double[] {at.getDouble(0), at.getDouble(1)};
			radius = 30;
		} else if (q.containsKey("lat") && q.containsKey("long")) {
			from = new double[] {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("long"))};
		}
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject store : s.stores.values()) {
			JSONObject merchant = merchant(s, store);
			if (q.containsKey("airport_id")) {
				if (!store.optString("airport_id").equals(q.get("airport_id"))) {
					continue;
				}
			} else if (from != null) {
				double d = StubServer.miles(from[0], from[1], store.getDouble("lat"), store.getDouble("lng"));
				if (d > radius) {
					continue;
				}
				merchant.put("distance", String.format(Locale.US, "%.1f", d));
			}
			found.add(merchant);
		}
		found.sort((a, b) -> a.optString("distance").isEmpty() ? a.optString("merchant_id").compareTo(b.optString("merchant_id"))
				: Double.compare(a.optDouble("distance"), b.optDouble("distance")));
		JSONArray merchants = new JSONArray();
		for (JSONObject m : found.subList(0, Math.min(limit, found.size()))) {
			merchants.put(m);
		}
		JSONArray promos = new JSONArray();
		JSONArray all = s.seed.getJSONArray("promos");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("show_in_app").equals("Y")) {
				promos.put(new JSONObject(all.getJSONObject(i).toString()).put("active", "Y").put("is_public", "Y"));
			}
		}
		return json(200, new JSONObject().put("merchants", merchants).put("promos", promos));
	}

	/** A store as the merchant list shows it (no hours, no menu). */
	static JSONObject merchant(StubServer s, JSONObject store) throws JSONException {
		JSONObject m = new JSONObject(store.toString());
		m.remove("hours");
		m.put("active", "Y").put("ordering_on", "Y").put("menu_key", s.menus.get(store.getString("menu_id")).getString("menu_key"));
		JSONArray promos = s.seed.getJSONArray("promos");
		JSONArray valid = new JSONArray();
		for (int i = 0; i < promos.length(); i++) {
			valid.put(promos.getJSONObject(i).getString("promo_key_word"));
		}
		m.put("valid_promos", valid);
		if (m.has("delivery_info")) {
			m.getJSONObject("delivery_info").put("merchant_id", store.getString("merchant_id")).put("active", "Y");
		}
		return m;
	}

	static JSONObject address(User u, String id) throws JSONException {
		for (int i = 0; u != null && i < u.addresses.length(); i++) {
			if (u.addresses.getJSONObject(i).getString("user_addr_id").equals(id)) {
				return u.addresses.getJSONObject(i);
			}
		}
		return null;
	}

	static boolean inRange(JSONObject store, JSONObject address) throws JSONException {
		double d = StubServer.miles(store.getDouble("lat"), store.getDouble("lng"), address.getDouble("lat"), address.getDouble("lng"));
		return d <= store.getJSONObject("delivery_info").getDouble("max_distance");
	}

	private static JSONObject remove(JSONArray a, String key, String value) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString(key).equals(value)) {
				return (JSONObject) a.remove(i);
			}
		}
		return null;
	}
}
