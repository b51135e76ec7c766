/*
 * Covers delivery addresses at a store: the address list that opens by itself, adding addresses in
 * and out of the delivery range, choosing one, and deleting one. Each step is checked in the app's
 * state, in the views and in the user's record on the server. add fills the address form and waits
 * for it to close, so each address is saved before the next step.
 */
package com.alrotec;

import static com.alrotec.AddressAndFavoriteSteps.find;
import static com.alrotec.AddressAndFavoriteSteps.list;
import static com.alrotec.AddressAndFavoriteSteps.row;
import static com.alrotec.AddressAndFavoriteSteps.signedInAtStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.activities.AddressActivity;
import com.alrotec.activities.AddressesActivity;
import com.alrotec.activities.MenuListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeliveryAddressesTest extends AppRunner {
	/**
	 * The list's out-of-range warning is found by this text, because the test has no view id for
	 * it.
	 */
	static final String WARNING = "The selected address is outside the delivery area of this store.";

	@Test
	public void addChooseAndDeleteAddresses() throws Exception {
		MenuListView menu = signedInAtStore("Larimer Square Deli");
		click(menu.findViewById(R.id.delivery_menu_button));
		// Delivery with no address on the account: the address list opens by itself.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		AddressesActivity addresses = next(AddressesActivity.class);
		View warning = find(addresses.getWindow().getDecorView(), WARNING);
		assertEquals(View.GONE, warning.getVisibility());

		// Saved, then selected and checked against the store's range: 80203 is in it, Boulder's 80302 is not.
		add(addresses, "1600 Pearl St", "Denver", "CO", "80203");
		// A saved address becomes the selected one, and its range check answers later.
		waitFor(() -> AppContext.getSelectedDeliveryLocation().isInDeliveryRange);
		assertEquals("1600 Pearl St", AppContext.getSelectedDeliveryLocation().address1);
		assertEquals(View.GONE, warning.getVisibility());
		add(addresses, "2000 Broadway", "Boulder", "CO", "80302");
		// An out-of-range address shows the list's warning and also raises an alert titled Outside
		// Delivery Area.
		waitFor(() -> warning.getVisibility() == View.VISIBLE);
		assertEquals("2000 Broadway", AppContext.getSelectedDeliveryLocation().address1);
		assertEquals("Outside Delivery Area", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		JSONArray saved = server.user("demo@example.com").getJSONArray("delivery_locations");
		// The server keeps the addresses in the order they were added.
		assertEquals("1600 Pearl St 2000 Broadway", saved.getJSONObject(0).getString("address1") + " " + saved.getJSONObject(1).getString("address1"));

		// Choosing the first closes the list; its range check clears the menu's out-of-range icon.
		View alertIcon = menu.findViewById(R.id.alertIcon);
		// The menu shows its alert icon while the selected address is outside the range.
		assertEquals(View.VISIBLE, alertIcon.getVisibility());
		ListView list = list(addresses);
		list.performItemClick(row(list, "1600 Pearl St"), 0, 0);
		// Choosing a row closes the list straight away; the range check that clears the icon
		// completes afterwards.
		assertTrue(addresses.isFinishing());
		waitFor(() -> alertIcon.getVisibility() == View.GONE);
		back(menu);
		assertEquals("1600 Pearl St, Denver 80203", ((TextView) menu.findViewById(R.id.deliverAddress)).getText().toString());

		// From the menu's address row: a long press on the selected address does nothing, on the other it deletes it.
		click(menu.findViewById(R.id.delivery));
		addresses = next(AddressesActivity.class);
		list = list(addresses);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, "1600 Pearl St"), 0, 0);
		// A long press on the selected address shows no dialog, so the latest alert is still the
		// very same object.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, "2000 Broadway"), 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Address", shadowOf(dialog).getTitle());
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// Deleting is asynchronous; once the session holds one address, the server record and the
		// list adapter must match it.
		waitFor(() -> AppContext.getSession().deliveryLocations.size() == 1);
		assertEquals(1, server.user("demo@example.com").getJSONArray("delivery_locations").length());
		assertEquals(1, list.getAdapter().getCount());
	}

	/** The list's Add button, then the form filled in and saved. */
	static void add(AddressesActivity addresses, String street, String city, String state, String zip) {
		// The Add row is found by its label; the form is then awaited until it finishes, so the
		// caller continues only after the save.
		click(AddressAndFavoriteSteps.clickable(find(addresses.getWindow().getDecorView(), "Add a New Address")));
		AddressActivity form = next(AddressActivity.class);
		((TextView) form.findViewById(R.id.address1)).setText(street);
		((TextView) form.findViewById(R.id.city)).setText(city);
		((TextView) form.findViewById(R.id.state)).setText(state);
		((TextView) form.findViewById(R.id.zip)).setText(zip);
		((TextView) form.findViewById(R.id.phoneNo)).setText("3035550199");
		click(form.findViewById(R.id.saveAddressButton));
		waitFor(form::isFinishing);
	}
}
