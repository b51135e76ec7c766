/*
 * Orders a turkey sandwich as a guest, signs in at checkout, and then adds the cart's cookie
 * upsell for points. The points choice appears only once the user is signed in. The cart then
 * prices the cookie in points and the rest of the order in dollars.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.alrotec.activities.CheckoutListView;
import com.alrotec.activities.MenuGroupListView;
import com.alrotec.activities.MerchantModifyItemView;

import org.junit.Test;

public class PayWithPointsTest extends AppRunner {
	@Test
	public void anItemPaidWithPoints() {
		MenuGroupListView sandwiches = OrderSteps.toMenuGroup("Sandwiches");
		OrderSteps.tap(sandwiches, "Turkey Sandwich");
		MerchantModifyItemView turkey = next(MerchantModifyItemView.class);
		// A guest is offered no points.
		assertEquals(View.GONE, turkey.findViewById(R.id.pointsButton).getVisibility());
		OrderSteps.tap(turkey, "Wheat");
		click(turkey.findViewById(R.id.priceButton));
		back(sandwiches);
		OrderSteps.tap(sandwiches, "Checkout");
		CheckoutListView cart = next(CheckoutListView.class);
		click(cart.findViewById(R.id.checkoutButton));
		// Checkout by a guest opens Login; OrderSteps.signIn signs in there and returns to the
		// cart.
		OrderSteps.signIn(cart);

		// Signed in with 250 points: the upsell's item screen offers it for points.
		OrderSteps.tap(cart, "+ Add Chocolate Chip Cookie");
		MerchantModifyItemView cookie = next(MerchantModifyItemView.class);
		TextView points = cookie.findViewById(R.id.pointsButton);
		assertEquals(View.VISIBLE, points.getVisibility());
		assertEquals("12 points", points.getText().toString());
		click(points);
		// Choosing points adds the cookie and closes its screen at once.
		assertTrue(cookie.isFinishing());
		back(cart);
		assertEquals("12 points", ((TextView) OrderSteps.row(cart, "Chocolate Chip Cookie").findViewById(R.id.price)).getText().toString());
		// The $5.50 is the sandwich alone, because the cookie is paid for with its 12 points.
		assertEquals("Proceed to Checkout $5.50 + 12 points", ((TextView) cart.findViewById(R.id.checkoutButton)).getText().toString());
	}
}
