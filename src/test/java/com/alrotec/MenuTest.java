/*
 * From a fixed GPS position, opens a store's MenuListView and checks its header, the takeout and
 * delivery switch, and the group list. It then opens two MenuGroupListView screens from the same
 * menu list: Sandwiches, whose pictures load later, and Sides, which has none. It adds an item
 * from Sides and checks the cart count, total and action-bar badge once that screen is resumed.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alrotec.activities.MenuGroupListView;
import com.alrotec.activities.MenuListView;
import com.alrotec.activities.MerchantModifyItemView;
import com.alrotec.widget.IcomoonBackgroundTextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

import androidx.test.platform.app.InstrumentationRegistry;

/** A store's menu: header, takeout and delivery, groups; a group's items with pictures and prices; the cart button. */
@Config(qualifiers = "h1600dp")
public class MenuTest extends FindSteps {
	@Test
	public void headerSwitchesGroupsItemsAndCart() {
		gpsFix(39.7525, -104.9995);
		MenuListView menu = openStore("Larimer Square Deli");
		assertEquals("Larimer Square", menu.getActionBar().getTitle().toString());
		assertEquals("1420 Larimer St", text(menu, R.id.merchant_detail_address));
		// The expected hours depend on today's weekday, named in US English so the match does not
		// depend on the device locale. For example, on a Friday the expected text is "Open Today
		// 10:00 AM - 10:00 PM".
		String today = new java.text.SimpleDateFormat("EEEE", java.util.Locale.US).format(new java.util.Date());
		String hours = today.equals("Sunday") ? "11:00 AM - 8:00 PM" : today.matches("Friday|Saturday") ? "10:00 AM - 10:00 PM" : "10:00 AM - 9:00 PM";
		assertEquals("Open Today " + hours, text(menu, R.id.merchant_detail_hours));
		assertEquals(Arrays.asList("Sandwiches", "Sides", "Drinks"), rows(list(menu), R.id.label));
		View takeout = menu.findViewById(R.id.takeout_menu_button);
		View delivery = menu.findViewById(R.id.delivery_menu_button);
		// Takeout is selected on arrival, and the delivery address row stays hidden while it is.
		assertTrue(takeout.isSelected());
		assertEquals(View.VISIBLE, delivery.getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.delivery).getVisibility());

		click(delivery);
		// The wait needs both the delivery button selected and a menu set before the address row
		// is read.
		waitFor(() -> AppContext.selectedMenu != null && delivery.isSelected());
		assertEquals("Choose a delivery address", text(menu, R.id.deliverAddress));
		click(takeout);
		// Going back to takeout hides the address row again.
		waitFor(() -> AppContext.selectedMenu != null && takeout.isSelected());
		assertEquals(View.GONE, menu.findViewById(R.id.delivery).getVisibility());

		ListView groups = list(menu);
		// tap acts on the menu's group list, which stays in place under each group screen; Sides
		// is later tapped on the same list.
		tap(groups, row(groups, R.id.label, "Sandwiches"));
		MenuGroupListView sandwiches = next(MenuGroupListView.class);
		assertEquals("Sandwiches", sandwiches.getActionBar().getTitle().toString());
		ListView items = list(sandwiches);
		assertEquals(Arrays.asList("Turkey Sandwich $5.50", "Veggie Sandwich $5.25"), rows(items, R.id.name, R.id.price));
		ImageView picture = (ImageView) items.getChildAt(0).findViewById(R.id.thumbnailImageView);
		// The thumbnail arrives after the row is shown, so the test waits for the loaded bitmap,
		// 155 pixels wide.
		waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 155);

		tap(groups, row(groups, R.id.label, "Sides"));
		MenuGroupListView sides = next(MenuGroupListView.class);
		assertEquals(View.GONE, list(sides).getChildAt(0).findViewById(R.id.thumbnailImageView).getVisibility());
		// The cart count stays hidden while the cart is empty.
		assertEquals(View.GONE, sides.findViewById(R.id.cartCount).getVisibility());
		tap(list(sides), row(list(sides), R.id.name, "Kettle Chips"));
		MerchantModifyItemView item = next(MerchantModifyItemView.class);
		// Kettle Chips have no required group, so the first click adds them.
		click(item.findViewById(R.id.priceButton));
		// The group screen is resumed by hand, as returning from the item screen would resume it,
		// so that its cart count and total refresh.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(sides);
		assertEquals("1", text(sides, R.id.cartCount));
		assertEquals("$1.50", text(sides, R.id.priceBox));
		// The options menu's cart item is an IcomoonBackgroundTextView, whose foregroundView
		// carries the count.
		IcomoonBackgroundTextView cart = (IcomoonBackgroundTextView) shadowOf(sides).getOptionsMenu().findItem(R.id.action_cart).getActionView();
		assertEquals("1", cart.foregroundView.getText().toString());
	}
}
