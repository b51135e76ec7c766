/*
 * One scenario runs through the address flow against a server holding two addresses posted before
 * sign-in: automatic selection on delivery, a refused zip code, key handling in the instructions
 * field, and a delete that fails after the account's password changes elsewhere. Each step relies
 * on the state the one before left: the form is reused after its refusal, and the addresses screen
 * opened early is the one whose list is checked at the end.
 */
package com.alrotec;

import static com.alrotec.AddressAndFavoriteSteps.clickable;
import static com.alrotec.AddressAndFavoriteSteps.find;
import static com.alrotec.AddressAndFavoriteSteps.list;
import static com.alrotec.AddressAndFavoriteSteps.otherDevice;
import static com.alrotec.AddressAndFavoriteSteps.row;
import static com.alrotec.AddressAndFavoriteSteps.signedInAtStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.activities.AddressActivity;
import com.alrotec.activities.AddressesActivity;
import com.alrotec.activities.MenuListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AddressRefusalsTest extends AppRunner {

	@Test
	public void defaultAddressRefusedFormAndFailedDelete() throws Exception {
		// Two addresses saved on another device come with the session; delivery selects the first, with no list.
		otherDevice("setuserdelivery/", "{\"address1\": \"1420 Wynkoop St\", \"city\": \"Denver\", \"state\": \"CO\", \"zip\": \"80202\"}");
		// A second post adds a second address, so the session read at sign-in carries two.
		otherDevice("setuserdelivery/", "{\"address1\": \"2500 W 32nd Ave\", \"city\": \"Denver\", \"state\": \"CO\", \"zip\": \"80211\"}");
		MenuListView menu = signedInAtStore("Larimer Square Deli");
		click(menu.findViewById(R.id.delivery_menu_button));
		waitFor(AppContext::withinRadius);
		assertEquals("1420 Wynkoop St", AppContext.getSelectedDeliveryLocation().address1);
		// Nothing was started, so picking the first address opened no screen such as the address
		// list.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		// A zip the server does not know is refused with its message; the form stays open.
		click(menu.findViewById(R.id.delivery));
		AddressesActivity addresses = next(AddressesActivity.class);
		// The add row is found by its text prefix and clicked through its nearest clickable
		// parent.
		click(clickable(find(addresses.getWindow().getDecorView(), "Add a New Address")));
		AddressActivity form = next(AddressActivity.class);
		((TextView) form.findViewById(R.id.address1)).setText("1600 Pearl St");
		((TextView) form.findViewById(R.id.city)).setText("Denver");
		((TextView) form.findViewById(R.id.state)).setText("CO");
		((TextView) form.findViewById(R.id.zip)).setText("99999");
		click(form.findViewById(R.id.saveAddressButton));
		// String.valueOf turns a null message into "null", so the comparison stays false until the
		// refusal text appears.
		waitFor(() -> "We can't find zip code 99999.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The refusal must leave the form open, since its fields are filled again below.
		assertFalse(form.isFinishing());

		// In the instructions field the "9" key is typed, not sent; Enter sends the form.
		((TextView) form.findViewById(R.id.zip)).setText("80203");
		View instructions = form.findViewById(R.id.instructions);
		// The latest dialog is kept so the check after the key can show no new one appeared, as
		// one would if "9" had sent the form.
		Dialog before = ShadowDialog.getLatestDialog();
		press(instructions, KeyEvent.KEYCODE_9);
		assertSame(before, ShadowDialog.getLatestDialog());
		press(instructions, KeyEvent.KEYCODE_ENTER);
		waitFor(form::isFinishing);
		// Three addresses on the server: the two posted at the start plus the one just saved, read
		// from the account's stored delivery_locations.
		assertEquals(3, server.user("demo@example.com").getJSONArray("delivery_locations").length());

		// Once the password is changed on another device, a delete fails and the address stays.
		otherDevice("users/" + AppContext.getSession().userId, "{\"password\": \"changed1\"}");
		// The addresses screen opened earlier is read again.
		ListView list = list(addresses);
		// The listener is called directly with the row built by row, and position 1 is the second
		// address.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, "2500 W 32nd Ave"), 1, 1);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// After the password change the delete is refused, and the wait ends only on the exact
		// failure text.
		waitFor(() -> "Failed to delete location.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The adapter still holds three rows, so the failed delete left the list as it was.
		assertEquals(3, list.getAdapter().getCount());
	}

	static void press(View field, int key) {
		// Down then up matches a real key press, so handlers listening for either event see it.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}
}
