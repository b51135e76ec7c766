/*
 * Checks price arithmetic, in pennies for one ordered item and in dollars for the whole cart,
 * against a fixed one-store menu parsed from JSON. The burger has small and large sizes, and both
 * size-specific and flat modifier prices. It also has a sauces group with a 0.50 allowance and a
 * 1.00 cap, a quantity group and a fries-and-drink combo. Each test builds OrderedItems from that
 * burger and adds modifiers through canIncrementModifierItem and incrementModifierItem. It then
 * reads totalPricePennies, pricingWordsWithCaching or AppContext's totals.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiCombo;
import com.alrotec.models.SiMenuItem;
import com.alrotec.models.SiMerchant;
import com.alrotec.models.SiModifierItem;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An ordered item's price (OrderedItem) and the cart's totals (AppContext), from a store's menu as the server sends it. */
@RunWith(RobolectricTestRunner.class)
public class PricesTest {

	private static final String MERCHANT = """
		{"merchant_id": "1", "name": "Test Grill", "trans_fee_rate": "0.35", "menu": {
		  "menu_id": "1", "charge_modifiers_loyalty_purchase": "0", "upsell_item_ids": [],
		  "combos": [{"combo_id": "1", "combo_name": "Fries and a drink", "price": "3.00", "modifier_item_lists": [["m8"], ["m9"]]}],
		  "menu_types": [{"menu_type_id": "t1", "menu_type_name": "Burgers",
		    "sizes": [{"size_id": "s1", "size_name": "Small"}, {"size_id": "s2", "size_name": "Large"}],
		    "menu_items": [{"item_id": "i1", "menu_type_id": "t1", "item_name": "Burger",
		      "size_prices": [
		        {"item_size_id": "p1", "size_id": "s1", "price": "5.00", "points": "50", "brand_points_id": "b1"},
		        {"item_size_id": "p2", "size_id": "s2", "price": "7.50", "points": "75", "brand_points_id": "b2"}],
		      "allowed_modifier_groups": [
		        {"modifier_group_id": "g1", "display_name": "Toppings", "min": "0", "max": "5", "price_override": "0.00", "price_max": "99.99"},
		        {"modifier_group_id": "g2", "display_name": "Sauces", "min": "0", "max": "3", "price_override": "0.50", "price_max": "1.00"},
		        {"modifier_group_id": "g3", "display_name": "How many", "min": "0", "max": "10", "price_override": "0.00", "price_max": "99.99"},
		        {"modifier_group_id": "g4", "display_name": "Sides", "min": "0", "max": "2", "price_override": "0.00", "price_max": "99.99"}],
		      "comes_with_modifier_items": [{"modifier_item_id": "m2"}]}]}],
		  "modifier_groups": [
		    {"modifier_group_id": "g1", "modifier_type": "S", "modifier_items": [
		      {"modifier_item_id": "m1", "modifier_item_name": "Bacon", "modifier_item_max": "2", "modifier_size_maps": [
		        {"size_id": "s1", "modifier_price": "1.00"}, {"size_id": "s2", "modifier_price": "1.50"}]},
		      {"modifier_item_id": "m2", "modifier_item_name": "Cheese", "modifier_item_max": "1", "modifier_size_maps": [{"size_id": "0", "modifier_price": "0.50"}]},
		      {"modifier_item_id": "m3", "modifier_item_name": "Truffle", "modifier_item_max": "1", "modifier_size_maps": [{"size_id": "s2", "modifier_price": "2.00"}]}]},
		    {"modifier_group_id": "g2", "modifier_type": "S", "modifier_items": [
		      {"modifier_item_id": "m4", "modifier_item_name": "Aioli", "modifier_item_max": "1", "modifier_size_maps": [{"size_id": "0", "modifier_price": "0.40"}]},
		      {"modifier_item_id": "m5", "modifier_item_name": "Pesto", "modifier_item_max": "1", "modifier_size_maps": [{"size_id": "0", "modifier_price": "0.60"}]},
		      {"modifier_item_id": "m6", "modifier_item_name": "Chili", "modifier_item_max": "1", "modifier_size_maps": [{"size_id": "0", "modifier_price": "0.70"}]}]},
		    {"modifier_group_id": "g3", "modifier_type": "Q", "modifier_items": [
		      {"modifier_item_id": "m7", "modifier_item_name": "Quantity", "modifier_item_max": "10", "modifier_size_maps": [{"size_id": "0", "modifier_price": "0.00"}]}]},
		    {"modifier_group_id": "g4", "modifier_type": "S", "modifier_items": [
		      {"modifier_item_id": "m8", "modifier_item_name": "Fries", "modifier_item_max": "1", "modifier_size_maps": [{"size_id": "0", "modifier_price": "2.00"}]},
		      {"modifier_item_id": "m9", "modifier_item_name": "Drink", "modifier_item_max": "1", "modifier_size_maps": [{"size_id": "0", "modifier_price": "1.50"}]}]}]}}
		""";

	/**
	 * Menu item i1, looked up afresh from the parsed menu before each test.
	 */
	private SiMenuItem burger;

	@Before
	public void selectTheStore() throws Exception {
		// AppContext keeps the store, cart, tax, tip, promo, discount and fee in static fields
		// that every test shares. Each one is reset here so that one test's cart or checkout
		// values cannot leak into the next.
		AppContext.selectedMerchant = SiMerchant.fromJSONObject(new JSONObject(MERCHANT));
		burger = AppContext.selectedMerchant.menu.findMenuItemForId("i1");
		AppContext.currentCart = new ArrayList<OrderedItem>();
		AppContext.taxFromApi = 0;
		AppContext.setTip(null);
		AppContext.promoDetails = null;
		AppContext.cartDiscount = null;
		AppContext.cartFee = null;
	}

	/**
	 * Finds the item's modifier by id; an unknown id fails the test instead of returning null.
	 */
	private static SiModifierItem mod(OrderedItem item, String id) {
		for (SiModifierItem m : item.modifierItems) {
			if (m.modifierItemId.equals(id)) {
				return m;
			}
		}
		throw new AssertionError("no modifier " + id);
	}

	private static void add(OrderedItem item, String id, int times) {
		for (int i = 0; i < times; i++) {
			// Every single increment must be allowed, so a limit hit before `times` is reached
			// fails the test, with the modifier's id in the message.
			assertTrue(id + " refused", item.canIncrementModifierItem(mod(item, id)));
			item.incrementModifierItem(mod(item, id));
		}
	}

	@Test
	public void sizePriceAndSizeDependentModifierPrices() {
		OrderedItem item = new OrderedItem(burger);
		// The first size, and the cheese it comes with is free.
		assertEquals(500, item.totalPricePennies());
		assertEquals(1, mod(item, "m2").getQuantity());
		assertFalse(item.canIncrementModifierItem(mod(item, "m2")));

		add(item, "m1", 2);
		// Two bacon at the small price of 1.00 each: 500 + 200 = 700.
		assertEquals(700, item.totalPricePennies());
		assertFalse("bacon's max is 2", item.canIncrementModifierItem(mod(item, "m1")));
		assertFalse("truffle has no small price", item.canIncrementModifierItem(mod(item, "m3")));

		item.setSizePrice(burger.sizePrices.get(1));
		// Switching to large re-prices the bacon at 1.50 each: 750 + 300 = 1050.
		assertEquals(750 + 2 * 150, item.totalPricePennies());
		add(item, "m3", 1);
		// Truffle is priced only for large and adds 2.00: 1050 + 200 = 1250, shown as $12.50.
		assertEquals(1250, item.totalPricePennies());
		assertEquals("$12.50", item.pricingWordsWithCaching(false));

		// Back to small: the truffle, which small has no price for, is dropped.
		item.setSizePrice(burger.sizePrices.get(0));
		assertEquals(0, mod(item, "m3").getQuantity());
		// 500 + 2 × 100 for bacon at the small price again.
		assertEquals(700, item.totalPricePennies());
	}

	@Test
	public void groupOverrideComesOffFirstThenTheCap() {
		OrderedItem item = new OrderedItem(burger);
		// Sauces are charged together: their sum, less the group's 0.50 price_override and never
		// below zero, is then capped at price_max 1.00.
		add(item, "m4", 1);
		assertEquals("0.40 is under the group's 0.50 allowance", 500, item.totalPricePennies());
		add(item, "m5", 1);
		// Aioli and pesto cost 0.40 + 0.60 = 1.00; less 0.50, that leaves 50 pennies, for 550.
		assertEquals(550, item.totalPricePennies());
		add(item, "m6", 1);
		assertEquals("1.70 less 0.50 is capped at 1.00", 600, item.totalPricePennies());
	}

	@Test
	public void quantityModifierMultipliesAndComboReplacesItsModifiers() {
		OrderedItem item = new OrderedItem(burger);
		add(item, "m1", 1);
		add(item, "m7", 3);
		// The Q group's quantity of 3 multiplies the whole item, modifiers included: (500 + 100) ×
		// 3 = 1800.
		assertEquals((500 + 100) * 3, item.totalPricePennies());
		assertEquals(3, item.getItemQuantity());

		OrderedItem meal = new OrderedItem(burger);
		add(meal, "m8", 1);
		// Fries alone cost their own 2.00: 700.
		assertEquals(700, meal.totalPricePennies());
		add(meal, "m9", 1);
		assertEquals("fries 2.00 and drink 1.50 become the 3.00 combo", 800, meal.totalPricePennies());
	}

	@Test
	public void aComboWhoseSlotsTakeTheSameModifierNeedsAUnitForEachSlot() throws Exception {
		// A second combo whose two slots each accept either sauce, priced at 0.80.
		AppContext.selectedMerchant.menu.combos.add(SiCombo.fromJSONObject(new JSONObject(
			"{\"combo_id\": \"2\", \"combo_name\": \"Two sauces\", \"price\": \"0.80\", \"modifier_item_lists\": [[\"m4\", \"m5\"], [\"m4\", \"m5\"]]}")));
		OrderedItem item = new OrderedItem(burger);
		add(item, "m4", 1);
		// Aioli fills one slot and leaves the other empty, so no combo applies; the 0.40 also
		// falls within the sauce allowance, giving 500.
		assertEquals("one sauce fills one slot only", 500, item.totalPricePennies());
		add(item, "m5", 1);
		// Aioli and pesto fill both slots, and the combo's 0.80 replaces them. That gives 580, not
		// the 550 the sauce allowance alone would give.
		assertEquals("two sauces make the 0.80 combo", 580, item.totalPricePennies());
	}

	@Test
	public void anItemFromAFavoriteCanBeChangedAndChecked() throws Exception {
		// The favorite picks size price p2, the large size, with one bacon.
		OrderedItem item = new OrderedItem().setupWithFavoriteDictionary(new JSONObject(
			"{\"item_id\": \"i1\", \"sizeprice_id\": \"p2\", \"quantity\": 1, \"mods\": [{\"modifier_item_id\": \"m1\", \"mod_quantity\": 1}]}"));
		assertEquals(750 + 150, item.totalPricePennies());
		// Bacon at 1 of its max of 2 can still be incremented, so the favorite's modifiers count
		// against the item's limits.
		assertTrue(item.canIncrementModifierItem(mod(item, "m1")));
		// Null means the Toppings group holds a valid selection.
		assertEquals(null, item.validationErrorMessageForAllowedModifierGroup(burger.allowedModifierGroups.get(0)));
	}

	@Test
	public void payingWithPointsLeavesOutTheSizePrice() {
		OrderedItem item = new OrderedItem(burger);
		add(item, "m1", 1);
		item.setUsingPoints(true);
		// On points, with the menu's charge flag at "0", both the small size price and the bacon
		// are left out. That gives 0 pennies and the small size's "50 points".
		assertEquals(0, item.totalPricePennies());
		assertEquals("50 points", item.pricingWordsWithCaching(false));

		// A menu that charges for modifiers on a points purchase.
		AppContext.selectedMerchant.menu.chargeModifiersLoyaltyPurchase = "1";
		OrderedItem large = new OrderedItem(burger);
		large.setSizePrice(burger.sizePrices.get(1));
		add(large, "m1", 1);
		large.setUsingPoints(true);
		// With the flag at "1", only the large size's 7.50 is left out. The bacon's 1.50 is still
		// charged, beside the size's 75 points.
		assertEquals(150, large.totalPricePennies());
		assertEquals("$1.50 + 75 points", large.pricingWordsWithCaching(false));
	}

	@Test
	public void cartTotals() throws Exception {
		OrderedItem small = new OrderedItem(burger);
		add(small, "m1", 1);
		OrderedItem large = new OrderedItem(burger);
		large.setSizePrice(burger.sizePrices.get(1));
		AppContext.currentCart.add(small);
		AppContext.currentCart.add(large);
		// Small with bacon at 6.00, plus large at 7.50, gives 13.50.
		assertEquals(13.50f, AppContext.getSubTotal(), 0.001f);
		// The merchant's transaction fee applies until the checkout reply gives a convenience fee.
		assertEquals(0.35f, AppContext.getFeeTotal(), 0.001f);
		// 13.50 + the 0.35 fee = 13.85.
		assertEquals(13.85f, AppContext.getCartTotal(), 0.001f);

		// The checkout reply: tax at the store's rate, its fee; the tip in cents; a promo of 2.10.
		AppContext.taxFromApi = 0.8966f;
		AppContext.cartFee = "0.25";
		AppContext.setTip("200");
		AppContext.promoDetails = new JSONObject().put("amt", "2.10");
		// Tax is rounded to the cent: 0.8966 becomes 0.90.
		assertEquals(0.90f, AppContext.getTaxTotal(), 0.001f);
		assertEquals(-2.10f, AppContext.getDiscount(), 0.001f);
		// 13.50 − 2.10 = 11.40. The tip "200" is in cents and adds 2.00, and the 0.25 fee replaces
		// the 0.35 rate, so the total is 14.55.
		assertEquals(11.40f, AppContext.getSubTotalWithDiscount(), 0.001f);
		assertEquals(13.50f + 0.90f - 2.10f + 2.00f + 0.25f, AppContext.getCartTotal(), 0.001f);
		assertEquals("$14.55", AppContext.getCartTotalWords());

		// Without a promo, the checkout reply's discount counts.
		AppContext.promoDetails = null;
		AppContext.cartDiscount = "1.05";
		// The cartDiscount of 1.05 takes the promo's place, for a total of 15.60.
		assertEquals(13.50f + 0.90f - 1.05f + 2.00f + 0.25f, AppContext.getCartTotal(), 0.001f);

		large.setUsingPoints(true);
		// The large item on points drops out of the dollar subtotal, leaving the small's 6.00. The
		// total keeps the 0.90 tax, the −1.05 discount, the 2.00 tip and the 0.25 fee, giving 8.10
		// plus the large item's 75 points.
		assertEquals(6.00f, AppContext.getSubTotal(), 0.001f);
		assertEquals("$8.10 + 75 points", AppContext.getCartTotalWords());
	}
}
