/*
 * Saves the cart as a favorite, orders from it, and deletes it, with each step checked in the app
 * and in the user's favorites on the server. The first Save with no name is refused, and the name
 * dialog comes back. The favorite then lists under the menu's Favorites group, adds its item after
 * what is already in the cart, and is deleted by a long press.
 */
package com.alrotec;

import static com.alrotec.AddressAndFavoriteSteps.clickable;
import static com.alrotec.AddressAndFavoriteSteps.find;
import static com.alrotec.AddressAndFavoriteSteps.list;
import static com.alrotec.AddressAndFavoriteSteps.signedInAtStore;
import static com.alrotec.AddressAndFavoriteSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.alrotec.activities.CheckoutListView;
import com.alrotec.activities.MenuGroupListView;
import com.alrotec.activities.MenuListView;
import com.alrotec.activities.MerchantModifyItemView;
import com.alrotec.widget.IcomoonBackgroundTextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavoritesTest extends AppRunner {

	@Test
	public void saveUseAndDeleteAFavorite() throws Exception {
		MenuListView menu = signedInAtStore("Larimer Square Deli");
		// The store's favorites, fetched as its menu shows, are in once the status clears.
		waitFor(() -> "".equals(AppContext.currentStatus));
		tapRow(list(menu), "Sides");
		MenuGroupListView sides = next(MenuGroupListView.class);
		tapRow(list(sides), "Kettle Chips");
		click(next(MerchantModifyItemView.class).findViewById(R.id.priceButton));
		// The Checkout control is found by its label on the group screen.
		click(clickable(find(sides.getWindow().getDecorView(), "Checkout")));
		CheckoutListView cart = next(CheckoutListView.class);

		// The cart's favorite action asks for a name, refuses none, asks again, then saves the cart.
		click(((IcomoonBackgroundTextView) shadowOf(cart).getOptionsMenu().findItem(R.id.action_favorite_layout).getActionView()).backgroundView);
		// The first Save is made with the name left empty, which brings up the refusal.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Favorite must have a name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Accepting the refusal brings the name dialog back.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Name Your Favorite", shadowOf(name).getTitle().toString());
		((EditText) find(name.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Chips");
		click(name.getButton(AlertDialog.BUTTON_POSITIVE));
		JSONArray saved = server.user("demo@example.com").getJSONArray("favorites");
		// The server list is checked, and so is the id the app's own copy receives once the save
		// is answered.
		waitFor(() -> saved.length() == 1 && AppContext.getFavorites().get(0).favoriteId != null);
		// Name, store id and first item id are joined with spaces so that a single assertion
		// checks all three.
		assertEquals("Chips 103 503", saved.getJSONObject(0).getString("favorite_name") + " " + saved.getJSONObject(0).getString("merchant_id") + " "
				+ saved.getJSONObject(0).getJSONObject("favorite_order").getJSONArray("items").getJSONObject(0).getString("item_id"));

		// Back at the menu, its Favorites group lists it; choosing it adds its items to the cart.
		back(menu);
		tapRow(list(menu), "Favorites");
		MenuGroupListView favorites = next(MenuGroupListView.class);
		tapRow(list(favorites), "Chips");
		next(CheckoutListView.class);
		// The kettle chips put in the cart earlier stay at index 0, and the favorite's item is
		// added after them.
		assertEquals(2, AppContext.currentCart.size());
		assertEquals("Kettle Chips", AppContext.currentCart.get(1).item.itemName);

		// A long press deletes it, on the server too.
		ListView list = list(favorites);
		// Because the listener is called directly, a fresh row view for position 0 is built with
		// getView.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("Delete Favorite", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> saved.length() == 0);
		// String.valueOf copes with the moment before the confirmation alert exists.
		waitFor(() -> "Successfully deleted favorite".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The deleted favorite is gone from the adapter behind the list.
		assertEquals(0, list.getAdapter().getCount());
	}
}
