package com.alrotec.stubserver;

import com.alrotec.stubserver.StubServer.Mistake;
import com.alrotec.stubserver.StubServer.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prices a v1 order body (WebService.createOrderJsonString) from the store's menu the way
 * OrderedItem.totalPricePennies does (size price, each allowed group's modifiers less its
 * price_override and capped at price_max, times the quantity; points pay the size price), then
 * takes off the promo and adds the store's tax, fee and delivery charge. Amounts are in cents.
 */
class Pricing {

	static class Totals {
		JSONObject store;
		JSONObject promo;
		int sub;
		int discount;
		int tax;
		int fee;
		int delivery;
		int points;
		String userAddrId;

		int total(int tip) {
			return sub - discount + tax + fee + delivery + tip;
		}
	}

	/** forOrder adds the checks a cart must pass: items, delivery address and range, minimum, points. */
	static Totals price(StubServer s, User u, JSONObject order, boolean forOrder) throws Mistake, JSONException {
		Totals t = new Totals();
		t.store = s.stores.get(order.optString("merchant_id"));
		if (t.store == null) {
			throw new Mistake("Please choose a store first.");
		}
		JSONObject menu = s.menus.get(t.store.getString("menu_id"));
		JSONArray items = order.optJSONArray("items");
		if (items == null) {
			items = new JSONArray();
		}
		if (forOrder && items.length() == 0) {
			throw new Mistake("Your cart is empty.");
		}
		for (int i = 0; i < items.length(); i++) {
			t.sub += item(menu, items.getJSONObject(i), t);
		}
		t.discount = discount(s, menu, order.optString("promo_code"), t, items);
		t.tax = (int) Math.round((t.sub - t.discount) * t.store.getDouble("tax_rate"));
		t.fee = items.length() > 0 ? StubServer.cents(t.store.getString("trans_fee_rate")) : 0;
		if (forOrder && order.optString("delivery").equals("yes")) {
			String name = t.store.getString("name");
			if (!t.store.optString("delivery").equals("Y")) {
				throw new Mistake(name + " does not deliver.");
			}
			JSONObject address = V1.address(u, order.optString("user_addr_id"));
			if (address == null) {
				throw new Mistake("Please choose a delivery address.");
			}
			if (!V1.inRange(t.store, address)) {
				throw new Mistake("That address is outside " + name + "'s delivery area.");
			}
			JSONObject info = t.store.getJSONObject("delivery_info");
			if (t.sub < StubServer.cents(info.getString("minimum_order"))) {
				throw new Mistake("Delivery orders need a subtotal of at least $" + info.getString("minimum_order") + ".");
			}
			t.delivery = StubServer.cents(info.getString("delivery_cost"));
			t.userAddrId = address.getString("user_addr_id");
		}
		if (forOrder && t.points > u.points) {
			throw new Mistake("These items need " + t.points + " points; you have " + u.points + ".");
		}
		return t;
	}

	static JSONObject menuItem(JSONObject menu, String itemId) throws JSONException {
		JSONArray types = menu.getJSONArray("menu_types");
		for (int i = 0; i < types.length(); i++) {
			JSONArray items = types.getJSONObject(i).getJSONArray("menu_items");
			for (int j = 0; j < items.length(); j++) {
				if (items.getJSONObject(j).getString("item_id").equals(itemId)) {
					return items.getJSONObject(j);
				}
			}
		}
		return null;
	}

	private static JSONObject withKey(JSONArray a, String key, String value) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString(key).equals(value)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	private static int item(JSONObject menu, JSONObject line, Totals t) throws Mistake, JSONException {
		JSONObject item = menuItem(menu, line.optString("item_id"));
		if (item == null) {
			throw new Mistake("An item in your cart is no longer on the menu.");
		}
		String name = item.getString("item_name");
		JSONObject size = withKey(item.getJSONArray("size_prices"), "item_size_id", line.optString("sizeprice_id"));
		if (size == null) {
			throw new Mistake("Please choose a size for " + name + ".");
		}
		int quantity = line.optInt("quantity", 1);
		if (quantity < 1) {
			throw new Mistake("Please choose how many " + name + " you want.");
		}
		boolean points = line.has("points_used");
		if (points && line.optInt("points_used") != size.getInt("points")) {
			throw new Mistake(name + " costs " + size.getString("points") + " points.");
		}
		if (points) {
			t.points += size.getInt("points");
		}
		int price = points ? 0 : StubServer.cents(size.getString("price"));
		boolean chargeMods = !points || menu.optString("charge_modifiers_loyalty_purchase").equals("1");
		JSONArray mods = line.optJSONArray("mods");
		JSONArray allowed = item.getJSONArray("allowed_modifier_groups");
		int[] count = new int[allowed.length()];
		int[] cost = new int[allowed.length()];
		for (int m = 0; mods != null && m < mods.length(); m++) {
			JSONObject mod = mods.getJSONObject(m);
			String modId = mod.has("mod_item_id") ? mod.getString("mod_item_id") : mod.optString("modifier_item_id");
			int q = mod.optInt("mod_quantity", 1);
			boolean found = false;
			for (int g = 0; g < allowed.length(); g++) {
				JSONObject group = withKey(menu.getJSONArray("modifier_groups"), "modifier_group_id", allowed.getJSONObject(g).getString("modifier_group_id"));
				JSONObject mi = withKey(group.getJSONArray("modifier_items"), "modifier_item_id", modId);
				if (mi == null) {
					continue;
				}
				String modName = mi.getString("modifier_item_name").replace('=', ' ');
				JSONObject map = withKey(mi.getJSONArray("modifier_size_maps"), "size_id", size.getString("size_id"));
				if (map == null) {
					map = withKey(mi.getJSONArray("modifier_size_maps"), "size_id", "0");
				}
				if (map == null) {
					throw new Mistake(modName + " can't be added to a " + size.getString("size_name") + " " + name + ".");
				}
				if (q > mi.getInt("modifier_item_max")) {
					throw new Mistake("You can add " + modName + " at most " + mi.getString("modifier_item_max") + " times.");
				}
				count[g] += q;
				cost[g] += StubServer.cents(map.getString("modifier_price")) * q;
				found = true;
			}
			if (!found) {
				throw new Mistake("A choice in your " + name + " is not available.");
			}
		}
		for (int g = 0; g < allowed.length(); g++) {
			JSONObject group = allowed.getJSONObject(g);
			if (count[g] < group.getInt("min")) {
				throw new Mistake("Please choose a " + group.getString("display_name") + " for " + name + ".");
			}
			if (count[g] > group.getInt("max")) {
				throw new Mistake("Choose at most " + group.getString("max") + " " + group.getString("display_name") + " for " + name + ".");
			}
			if (chargeMods) {
				int groupCost = Math.max(cost[g] - StubServer.cents(group.getString("price_override")), 0);
				price += Math.min(groupCost, StubServer.cents(group.getString("price_max")));
			}
		}
		return price * quantity;
	}

	private static int discount(StubServer s, JSONObject menu, String code, Totals t, JSONArray items) throws Mistake, JSONException {
		if (code.isEmpty()) {
			return 0;
		}
		t.promo = s.promo(code);
		if (t.promo == null) {
			throw new Mistake(code + " is not a valid promo code.");
		}
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		if (today.compareTo(t.promo.getString("start_date")) < 0 || today.compareTo(t.promo.getString("end_date")) > 0) {
			throw new Mistake(code + " has expired.");
		}
		int minimum = StubServer.cents(t.promo.getString("minimum"));
		if (t.sub < minimum) {
			throw new Mistake(code + " needs an order of at least $" + StubServer.dollars(minimum) + ".");
		}
		String type = t.promo.getString("promo_type");
		if (type.equals("dollars")) {
			return Math.min(StubServer.cents(t.promo.getString("amount")), t.sub);
		} else if (type.equals("percent")) {
			return (int) Math.round(t.sub * Double.parseDouble(t.promo.getString("amount")) / 100);
		}
		// free_item: the price of one such item paid with money
		JSONObject free = menuItem(menu, t.promo.getString("item_id"));
		for (int i = 0; free != null && i < items.length(); i++) {
			JSONObject line = items.getJSONObject(i);
			JSONObject size = withKey(free.getJSONArray("size_prices"), "item_size_id", line.optString("sizeprice_id"));
			if (line.optString("item_id").equals(free.getString("item_id")) && size != null && !line.has("points_used")) {
				return StubServer.cents(size.getString("price"));
			}
		}
		throw new Mistake("Add a " + (free == null ? "qualifying item" : free.getString("item_name")) + " to your cart to use " + code + ".");
	}
}
