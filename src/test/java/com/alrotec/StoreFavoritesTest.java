/*
 * Saves three favorites through AddressAndFavoriteSteps.otherDevice, then signs in at a store and
 * opens its Favorites group. Only the two favorites saved for that store's merchant id (103) are
 * listed; the one for 104 is filtered out. Tapping a favorite loads its items into the cart and
 * opens checkout. Tapping one whose item id is no longer on the menu shows an alert and leaves the
 * cart as it was.
 */
package com.alrotec;

import static com.alrotec.AddressAndFavoriteSteps.list;
import static com.alrotec.AddressAndFavoriteSteps.otherDevice;
import static com.alrotec.AddressAndFavoriteSteps.row;
import static com.alrotec.AddressAndFavoriteSteps.signedInAtStore;
import static com.alrotec.AddressAndFavoriteSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.alrotec.activities.CheckoutListView;
import com.alrotec.activities.MenuGroupListView;
import com.alrotec.activities.MenuListView;
import com.alrotec.models.OrderedItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Favorites saved before (here from another device): the menu lists the store's own; one whose item left the menu is refused. */
public class StoreFavoritesTest extends AppRunner {

	@Test
	public void theStoresFavoritesAndOneNoLongerOnTheMenu() throws Exception {
		favorite("Lunch", "103", "501", "602");
		favorite("Boulder", "104", "503", "605");
		favorite("Old", "103", "599", "699");
		MenuListView menu = signedInAtStore("Larimer Square Deli");
		// The Favorites row appears only after the favorites load, so the test waits for it before
		// tapping.
		waitFor(() -> row(list(menu), "Favorites") != null);
		tapRow(list(menu), "Favorites");
		MenuGroupListView favorites = next(MenuGroupListView.class);
		ListView list = list(favorites);
		// Two rows: "Lunch" and "Old" share the store's id, and "Boulder" belongs to merchant 104.
		assertEquals(2, list.getAdapter().getCount());
		assertNull(row(list, "Boulder"));

		// Its items go to the cart as saved: a whole turkey sandwich.
		tapRow(list, "Lunch");
		next(CheckoutListView.class);
		assertEquals(1, AppContext.currentCart.size());
		OrderedItem lunch = AppContext.currentCart.get(0);
		// The saved sizeprice 602 is resolved against the menu's sizes, so the item is in the cart
		// in that size.
		assertEquals("Turkey Sandwich 602", lunch.item.itemName + " " + lunch.getSizePrice().itemSizeId);

		// An item no longer on the menu is left out, and the user is told.
		tapRow(list, "Old");
		assertEquals("Sorry, this favorite is no longer available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The cart still holds only the earlier item: the stale favorite adds nothing and removes
		// nothing.
		assertEquals(1, AppContext.currentCart.size());
	}

	/**
	 * Builds a favorite with one item, quantity 1, no mods and totals of 1.00. The arguments are
	 * concatenated unescaped, so they must not contain quotes or backslashes.
	 */
	static void favorite(String name, String store, String item, String sizePrice) throws Exception {
		otherDevice("favorites", "{\"favorite_name\": \"" + name + "\", \"merchant_id\": \"" + store + "\", \"user_id\": \"1000\", \"sub_total\": \"1.00\", \"grand_total\": \"1.00\", "
				+ "\"items\": [{\"item_id\": \"" + item + "\", \"sizeprice_id\": \"" + sizePrice + "\", \"quantity\": 1, \"mods\": []}]}");
	}
}
