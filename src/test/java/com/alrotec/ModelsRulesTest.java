/*
 * Tests the model classes directly, without screens. duplicate must keep the fields parsed from
 * JSON, and fromJSONObject must tolerate null lists and odd values. AppContext.howFarInWords must
 * turn milliseconds into words, and SiFavorite must read a private favorites file and build its
 * order JSON the same way under a German locale. The last test swaps AppContext.baseContext and
 * the default locale, which are both process-wide, and puts them back in finally.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alrotec.models.SiFavorite;
import com.alrotec.models.SiMenu;
import com.alrotec.models.SiMenuItem;
import com.alrotec.models.SiMerchant;
import com.alrotec.models.SiModifierItem;
import com.alrotec.models.SiPromo;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The models as the server and the device's files give them: parsed, copied, read back. */
@RunWith(RobolectricTestRunner.class)
public class ModelsRulesTest {

	@Test
	public void copiesKeepWhatWasParsed() throws Exception {
		// The string "1" for charge_modifiers_loyalty_purchase is read as true, and the copy keeps
		// it.
		SiMenu menu = SiMenu.fromJSONObject(new JSONObject("{\"menu_id\": \"1\", \"charge_modifiers_loyalty_purchase\": \"1\"}"));
		assertTrue(menu.duplicate().shouldChargeForModifierItemsWhenUsingPoints());

		// payment_types given as names become the takes-cash and takes-credit-card flags, and
		// valid_promos stays a list of strings in order.
		SiMerchant merchant = SiMerchant.fromJSONObject(new JSONObject(
			"{\"merchant_id\": \"1\", \"payment_types\": [\"cash\", \"creditcard\"], \"valid_promos\": [\"7\", \"9\"]}"));
		SiMerchant copy = merchant.duplicate();
		assertTrue(copy.takesCashPayments());
		assertTrue(copy.takesCreditCardPayments());
		assertEquals(Arrays.asList("7", "9"), copy.validPromos);
	}

	@Test
	public void nullOrOddValuesLeaveTheRestParsed() throws Exception {
		// Explicit JSON nulls for list fields give empty lists rather than null, and menu_id is
		// still read.
		SiMenu menu = SiMenu.fromJSONObject(new JSONObject("{\"menu_id\": \"1\", \"menu_types\": null, \"modifier_groups\": null}"));
		assertEquals("1", menu.menuId);
		assertEquals(0, menu.menuTypes.size());
		assertEquals(0, menu.modifierGroups.size());

		SiMenuItem item = SiMenuItem.fromJSONObject(new JSONObject("{\"item_id\": \"i1\", \"item_name\": \"Burger\", \"photos\": null}"));
		assertEquals("Burger", item.itemName);
		assertEquals(0, item.photos.size());

		// A modifier item name is split at '=': "Bread=" gives the parent name Bread and an empty
		// child name.
		SiModifierItem bread = SiModifierItem.fromJSONObject(new JSONObject("{\"modifier_item_id\": \"m1\", \"modifier_item_name\": \"Bread=\"}"));
		assertEquals("Bread", bread.parentModifierName);
		assertEquals("", bread.childModifierName);

		// Runs once with the count fields absent and once with each of them set to JSON null; both
		// passes must leave getDetails empty.
		for (String counts : new String[] {"", ", \"max_redemptions\": null, \"current_number_of_redemptions\": null, \"max_dollars_to_spend\": null"}) {
			SiPromo promo = SiPromo.fromJSONObject(new JSONObject("{\"promo_id\": \"1\", \"end_date\": \"2099-12-31\"" + counts + "}"));
			assertEquals("", promo.getDetails());
		}
	}

	@Test
	public void anExpiryAMonthAwayIsToldInDays() {
		// 30 days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is past the int range,
		// hence the long literal 30L.
		assertEquals("30 days", AppContext.howFarInWords(30L * 24 * 60 * 60 * 1000));
	}

	@Test
	public void favoritesReadAndBuildWhateverTheirOrderAndLocale() throws Exception {
		// A bare Activity gives a Context with private file storage for openFileOutput.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Activity before = AppContext.baseContext;
		Locale locale = Locale.getDefault();
		AppContext.baseContext = activity;
		try {
			// The file name carries the same 7 and 12 as the user_id and merchant_id inside, and
			// the accented name checks that the file is read back as UTF-8.
			try (FileOutputStream out = activity.openFileOutput("favorites_7_12", Activity.MODE_PRIVATE)) {
				out.write("[{\"custom_name\": \"Crème brûlée\", \"user_id\": \"7\", \"merchant_id\": \"12\", \"items\": []}]".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals("Crème brûlée", SiFavorite.allLocalFavorites().get(0).favoriteName);

			// A German default locale formats decimals with a comma, so 12.5 would become "12,50".
			// The asserts require "12.50" and "10.00", so the amounts must be formatted
			// independently of the default locale.
			Locale.setDefault(Locale.GERMANY);
			SiFavorite favorite = new SiFavorite();
			favorite.favoriteName = "Lunch";
			favorite.favoriteOrder = "{\"user_id\": \"7\", \"items\": [], \"grand_total\": 12.5, \"sub_total\": 10}";
			assertEquals("12.50", favorite.favOrderObject().getString("grand_total"));
			assertEquals("10.00", favorite.toDictionary().getString("sub_total"));

			// An order with no items and a string that is not JSON must both still give a
			// dictionary holding the name and an empty item list, and must put up an alert. reset
			// clears the latest dialog so that each pass checks its own alert.
			for (String order : new String[] {"{\"user_id\": \"7\"}", "not an order"}) {
				favorite.favoriteOrder = order;
				assertEquals("Lunch", favorite.toDictionary().getString("favorite_name"));
				assertEquals(new ArrayList<Object>(), favorite.getOrderedItems());
				assertNotNull("the user is told", ShadowAlertDialog.getLatestAlertDialog());
				ShadowAlertDialog.reset();
			}
		} finally {
			// Both process-wide values are restored even when an assert fails, so later tests see
			// the usual context and locale.
			AppContext.baseContext = before;
			Locale.setDefault(locale);
		}
	}
}
