/*
 * A guest's cart is changed in four steps: an upsell row adds an item, a row tap reopens an item
 * to change its size, a long press removes an item, and checkout sends the guest to Login. The
 * checkout button carries the running total, checked along the way: 5.50 + 1.25 = 6.75, then after
 * the resize and the cookie's removal 8.95.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrotec.activities.CheckoutListView;
import com.alrotec.activities.Login;
import com.alrotec.activities.MerchantModifyItemView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CartTest extends AppRunner {
	@Test
	public void editRemoveUpsellAndAGuestIsSentToLogin() {
		CheckoutListView cart = OrderSteps.turkeyInCart();
		Button checkout = cart.findViewById(R.id.checkoutButton);
		assertEquals("$5.50", text(OrderSteps.row(cart, "Turkey Sandwich - Half"), R.id.price));
		assertEquals("Wheat", text(OrderSteps.row(cart, "Turkey Sandwich - Half"), R.id.description));
		assertEquals("Login to Proceed $5.50", checkout.getText().toString());

		// The upsell row adds its item (no options: added at once).
		OrderSteps.tap(cart, "+ Add Chocolate Chip Cookie");
		// The item screen finishes at once because the cookie has no options, as the toast
		// confirms.
		assertTrue(next(MerchantModifyItemView.class).isFinishing());
		assertEquals("Chocolate Chip Cookie added to cart", ShadowToast.getTextOfLatestToast());
		// back resumes the cart so it redraws with the new row.
		back(cart);
		assertEquals("$1.25", text(OrderSteps.row(cart, "Chocolate Chip Cookie"), R.id.price));
		assertEquals("Login to Proceed $6.75", checkout.getText().toString());

		// Tapping a row edits that item.
		OrderSteps.tap(cart, "Turkey Sandwich - Half");
		MerchantModifyItemView edit = next(MerchantModifyItemView.class);
		((Spinner) edit.findViewById(R.id.sizeSpinner)).setSelection(1);
		// With real spinner selection on, the size listener runs after layout, so the new price is
		// waited for rather than read at once.
		waitFor(() -> "$8.95".equals(text(edit.getWindow().getDecorView(), R.id.priceButton)));
		click(edit.findViewById(R.id.priceButton));
		back(cart);
		// Still two items: the edit replaced the sandwich rather than adding a second one.
		assertEquals(2, AppContext.currentCart.size());
		assertEquals("$8.95", text(OrderSteps.row(cart, "Turkey Sandwich - Whole"), R.id.price));

		// A long press removes an item.
		OrderSteps.row(cart, "Chocolate Chip Cookie").performLongClick();
		AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
		click(remove.getButton(DialogInterface.BUTTON_POSITIVE));
		// The button's new total is waited for, since the removal may update it in posted work.
		waitFor(() -> checkout.getText().toString().equals("Login to Proceed $8.95"));
		assertEquals(1, AppContext.currentCart.size());

		click(checkout);
		// next checks that a guest's checkout tap started Login.
		next(Login.class);
	}

	/**
	 * Looks inside the given row, unlike AccountSteps.text, which looks inside an activity.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
