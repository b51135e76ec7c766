/*
 * Routes the app's v2 requests. Account creation answers 422 with the Mistake's message, and
 * removes the new user again if updateUser fails. Sign-in only succeeds when the email in the path
 * matches the authenticated user. Signed-in calls then run in a fixed order. POST cart prices the
 * order and keeps a Cart under a random ucid. GET cart/{ucid}/checkout offers pickup times,
 * rounded up to five-minute steps, plus tip and payment choices from the stored totals. POST
 * orders accepts each cart once, checks the payment type, card expiry and loyalty balance, then
 * updates points and history and builds the receipt.
 */
package com.alrotec.stubserver;

import static com.alrotec.stubserver.StubServer.dollars;
import static com.alrotec.stubserver.StubServer.json;

import com.alrotec.stubserver.StubServer.Cart;
import com.alrotec.stubserver.StubServer.Mistake;
import com.alrotec.stubserver.StubServer.Reply;
import com.alrotec.stubserver.StubServer.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's v2 calls (AppContext.webServiceURLV2, "app2/apiv2/"). */
class V2 {

	static Reply handle(StubServer s, String method, String path, JSONObject b, User u, String auth) throws Exception {
		boolean post = method.equals("POST");
		String[] parts = path.split("/");
		if (post && path.equals("users")) {
			// A new account (WebService.createUserV2, admin credentials); CreateAccount reads a 422 body.
			if (!StubServer.ADMIN.equals(auth)) {
				return json(401, new JSONObject().put("http_code", 401).put("error", new JSONObject().put("error", "Not allowed.")));
			}
			try {
				if (b.optString("first_name").trim().isEmpty() || b.optString("last_name").trim().isEmpty()) {
					throw new Mistake("Please enter your first and last name.");
				}
				User created = s.newUser(b.optString("email", null), b.optString("password", null));
				try {
					s.updateUser(created, b);
				} catch (Mistake m) {
					s.users.remove(b.getString("email").toLowerCase(Locale.US));
					throw m;
				}
				return json(200, new JSONObject().put("data", s.session(created)));
			} catch (Mistake m) {
				return json(422, new JSONObject().put("http_code", 422).put("error", new JSONObject().put("error", m.getMessage())));
			}
		} else if (!post && path.startsWith("users/") && !path.startsWith("users/credit_card/") && !path.endsWith("/loyalty_history")) {
			// Sign-in: WebService.getSession asks for "users/" + the URL-encoded email.
			String email = path.substring(6);
			if (u == null || !u.info.getString("email").equalsIgnoreCase(email)) {
				return json(401, StubServer.error(new Mistake("Incorrect email or password.", 401)));
			}
			return json(200, s.session(u));
		}
		if (u == null) {
			return StubServer.unauthorized();
		}
		if (!post && path.equals("users/credit_card/getviowritecredentials")) {
			return json(200, new JSONObject().put("data", new JSONObject().put("vio_write_credentials", u.vio)));
		} else if (!post && parts.length == 3 && parts[0].equals("users") && parts[2].equals("loyalty_history")) {
			if (!parts[1].equals(u.info.getString("uuid"))) {
				return json(403, StubServer.error(new Mistake("That is not your loyalty history.", 403)));
			}
			return json(200, new JSONObject().put("data", u.history));
		} else if (post && path.equals("cart")) {
			Cart cart = new Cart();
			cart.user = u;
			cart.order = b;
			cart.totals = Pricing.price(s, u, b, true);
			String ucid = UUID.randomUUID().toString();
			s.carts.put(ucid, cart);
			return json(200, new JSONObject().put("data", new JSONObject().put("ucid", ucid)
					.put("sub_total", dollars(cart.totals.sub)).put("grand_total", dollars(cart.totals.total(0)))));
		} else if (!post && parts.length == 3 && parts[0].equals("cart") && parts[2].equals("checkout")) {
			Cart cart = s.carts.get(parts[1]);
			if (cart == null || cart.user != u) {
				return StubServer.notFound();
			}
			return json(200, new JSONObject().put("data", checkout(parts[1], cart, u)));
		} else if (post && path.equals("orders")) {
			return json(200, new JSONObject().put("data", order(s, u, b)));
		}
		return StubServer.notFound();
	}

	private static JSONObject checkout(String ucid, Cart cart, User u) throws JSONException {
		Pricing.Totals t = cart.totals;
		int lead = t.userAddrId != null ? t.store.getJSONObject("delivery_info").getInt("minimum_delivery_time") : t.store.getInt("lead_time");
		long now = System.currentTimeMillis() / 1000;
		long first = (now + lead * 60 + 299) / 300 * 300;
		JSONArray times = new JSONArray();
		for (long time = first; time <= Math.max(first, now + t.store.getInt("max_lead") * 60); time += 300) {
			times.put(time);
		}
		JSONArray tips = new JSONArray().put(new JSONObject().put("No Tip", "0.00"));
		for (int percent : new int[] {10, 15, 20}) {
			tips.put(new JSONObject().put(percent + "%", dollars((int) Math.round(t.sub * percent / 100.0))));
		}
		return new JSONObject().put("cart_ucid", ucid).put("total_tax_amt", t.tax / 100.0).put("convenience_fee", dollars(t.fee))
				.put("discount_amt", dollars(t.discount)).put("delivery_amt", dollars(t.delivery)).put("sub_total", dollars(t.sub))
				.put("lead_times_array", times).put("tip_array", tips).put("accepted_payment_types", paymentTypes(t.store, u));
	}

	private static JSONArray paymentTypes(JSONObject store, User u) throws JSONException {
		JSONArray types = new JSONArray();
		JSONArray kinds = store.getJSONArray("payment_types");
		for (int i = 0; i < kinds.length(); i++) {
			boolean cash = kinds.getString(i).equals("cash");
			types.put(paymentType(store, cash ? "1000" : "2000", cash ? "Cash" : "Credit Card"));
		}
		if (u.info.has("loyalty_number")) {
			types.put(paymentType(store, "3000", "Loyalty Balance"));
		}
		return types;
	}

	private static JSONObject paymentType(JSONObject store, String code, String name) throws JSONException {
		return new JSONObject().put("billing_entity_id", store.getString("merchant_id")).put("name", name)
				.put("merchant_payment_type_map_id", store.getString("merchant_id") + "-" + code).put("alrotec_accepted_payment_type_id", code);
	}

	private static JSONObject order(StubServer s, User u, JSONObject b) throws Exception {
		Cart cart = s.carts.get(b.optString("cart_ucid"));
		if (cart == null || cart.user != u) {
			throw new Mistake("Your cart has expired. Please check out again.");
		}
		if (cart.ordered) {
			throw new Mistake("This order has already been placed.");
		}
		Pricing.Totals t = cart.totals;
		String kind = null;
		JSONArray types = paymentTypes(t.store, u);
		for (int i = 0; i < types.length(); i++) {
			JSONObject type = types.getJSONObject(i);
			String code = type.getString("alrotec_accepted_payment_type_id");
			if (type.getString("merchant_payment_type_map_id").equals(b.optString("merchant_payment_type_map_id"))
					|| code.equals("1000") && b.optString("cash").equals("Y")) {
				kind = code;
			}
		}
		if (kind == null) {
			throw new Mistake("Please choose how you will pay.");
		}
		int tip = StubServer.cents(b.optString("tip", "0"));
		if (tip < 0) {
			throw new Mistake("The tip can't be negative.");
		}
		int total = t.total(tip);
		// Codes 101-199: the app opens its card screen.
		if (kind.equals("2000") && u.lastFour == null) {
			throw new Mistake("Please add a credit card before paying by card.", 101);
		}
		JSONObject card = s.vaultCards.get(u.info.getString("uuid"));
		int thisMonth = Integer.parseInt(new SimpleDateFormat("yyyyMM", Locale.US).format(new Date()));
		if (kind.equals("2000") && card.getInt("year") * 100 + card.getInt("month") < thisMonth) {
			throw new Mistake("Your card ending in " + u.lastFour + " has expired. Please update your card.", 102);
		}
		if (kind.equals("3000") && u.usd < total) {
			throw new Mistake("Your loyalty balance of $" + dollars(u.usd) + " does not cover $" + dollars(total) + ".", 31);
		}
		if (kind.equals("3000")) {
			u.usd -= total;
		}
		cart.ordered = true;
		String orderId = s.newId();
		String storeName = t.store.getString("name");
		int earned = (t.sub - t.discount) / 100 * s.seed.getInt("points_per_dollar");
		u.points += earned - t.points;
		u.lifetime += earned;
		if (t.points > 0) {
			history(u, "Redeem", -t.points, "Points for order " + orderId + " at " + storeName, t);
		}
		if (earned > 0) {
			history(u, "Order", earned, "Order " + orderId + " at " + storeName, t);
		}
		long ready = Math.max(b.optLong("requested_time"), System.currentTimeMillis() / 1000 + t.store.getInt("lead_time") * 60);
		String when = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(ready * 1000));
		JSONArray receipt = new JSONArray();
		String[] titles = {"Subtotal", "Promo", "Tax", "Convenience Fee", "Delivery", "Tip", "Total"};
		int[] amounts = {t.sub, -t.discount, t.tax, t.fee, t.delivery, tip, total};
		for (int i = 0; i < titles.length; i++) {
			receipt.put(new JSONObject().put("title", titles[i]).put("amount", (amounts[i] < 0 ? "-$" : "$") + dollars(Math.abs(amounts[i]))));
		}
		return new JSONObject().put("order_id", orderId).put("merchant_id", t.store.getString("merchant_id"))
				.put("points_earned", earned).put("points_current", String.valueOf(u.points)).put("points_lifetime", String.valueOf(u.lifetime))
				.put(t.userAddrId != null ? "delivery_time_string" : "pickup_time_string", when)
				.put("receipt_items", receipt).put("total_tax_amt", dollars(t.tax)).put("tip_amt", dollars(tip))
				.put("promo_amt", dollars(t.discount)).put("grand_total", dollars(total)).put("note", b.optString("note"))
				.put("facebook", new JSONObject().put("facebook_caption", "I just ordered from " + storeName + ".")
						.put("facebook_thumbnail_url", s.base() + "com.alrotec.products/com.alrotec/mobile/carousel-images/android/carousel_1.png"));
	}

	private static void history(User u, String type, int points, String description, Pricing.Totals t) throws JSONException {
		u.history.put(new JSONObject().put("transaction_date", StubServer.now()).put("transaction_type", type)
				.put("description", description).put("points_added", (points > 0 ? "+" : "") + points)
				.put("balance", String.valueOf(u.points)).put("store_number", t.store.getString("merchant_id"))
				.put("amount", (points > 0 ? "+" : "") + points));
	}
}
