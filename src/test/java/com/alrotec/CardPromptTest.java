/*
 * One test walks a guest from a menu group through cart and checkout, signs in as an account whose
 * stored card has expired, and places the order; the server's refusal has to send the app to the
 * card screen with an alert explaining why.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.alrotec.activities.CheckoutListView;
import com.alrotec.activities.CreditCard;
import com.alrotec.activities.MenuGroupListView;
import com.alrotec.activities.MerchantCheckoutView;
import com.alrotec.activities.MerchantModifyItemView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server refuses the card on file (an expired one): the screen that placed the order opens the card screen. */
public class CardPromptTest extends AppRunner {
	@Test
	public void aRefusedCardOpensTheCardScreen() {
		MenuGroupListView sides = OrderSteps.toMenuGroup("Sides");
		OrderSteps.tap(sides, "Kettle Chips");
		next(MerchantModifyItemView.class);
		// back resumes the group list after the item screen so Checkout can be tapped there.
		back(sides);
		OrderSteps.tap(sides, "Checkout");
		CheckoutListView cart = next(CheckoutListView.class);
		click(cart.findViewById(R.id.checkoutButton));
		// The first checkout tap sends the guest to sign in; the second, after sign-in, opens
		// checkout.
		OrderSteps.signIn(cart, "kim@example.com", "kim12345");
		click(cart.findViewById(R.id.checkoutButton));
		MerchantCheckoutView checkout = next(MerchantCheckoutView.class);
		// scrollTo brings the order button into view and returns it for the final click.
		TextView button = OrderSteps.scrollTo(checkout, "Select a Tip");
		assertEquals("Card ending in 1111", ((TextView) checkout.findViewById(R.id.selectPaymentCardText)).getText().toString());
		click(OrderSteps.field(checkout, R.id.checkoutTip).findViewById(R.id.selector));
		// Picks the first entry of the list the tip selector opened.
		OrderSteps.choose(0);
		click(button);
		// The card screen starts only after the server replies, so the wait polls for any started
		// screen before next checks its class.
		waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		next(CreditCard.class);
		assertEquals("Your card ending in 1111 has expired. Please update your card.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
