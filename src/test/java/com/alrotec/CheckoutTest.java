/*
 * Drives checkout end to end against the test server, and checks three narrower pieces on their
 * own. checkOutAndOrder goes from a cart through sign-in, notes, a refused promo and then an
 * accepted one, loyalty payment, pickup time and tip. It places the order, then checks the
 * receipt, the links it starts and the user's loyalty record on the server, and reopens the
 * receipt under a German default locale to check the directions link. The other tests build the
 * promo picker, the delivery receipt card and the pickup time wheel directly. Each sets AppContext
 * or the default locale by hand, and the receipt card test restores them in a finally block so the
 * change does not outlast it.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.activities.ChangeCheckoutPayment;
import com.alrotec.activities.CheckoutListView;
import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.MenuListView;
import com.alrotec.activities.MerchantCheckoutView;
import com.alrotec.activities.OrderConfirmationView;
import com.alrotec.activities.SetpickupTimeActivity;
import com.alrotec.models.SiDeliveryLocation;
import com.alrotec.models.SiMerchant;
import com.alrotec.models.SiPromo;
import com.alrotec.widget.ConfirmationReceiptView;
import com.alrotec.widget.PromoPickerDialog;
import com.alrotec.widget.WebImageView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class CheckoutTest extends AppRunner {
	@Test
	public void checkOutAndOrder() throws Exception {
		CheckoutListView cart = OrderSteps.turkeyInCart();
		// A guest's first tap on Checkout leads to signing in; only the second tap, made signed
		// in, opens the checkout screen.
		click(cart.findViewById(R.id.checkoutButton));
		OrderSteps.signIn(cart);

		click(cart.findViewById(R.id.checkoutButton));
		MerchantCheckoutView checkout = next(MerchantCheckoutView.class);
		// The checkout data comes from the server: pickup times, tips, payment types.
		TextView button = OrderSteps.scrollTo(checkout, "Select a Tip");

		OrderSteps.tap(checkout, "Notes");
		// The notes dialog is the alert shown last, so the text goes into it; the note then
		// appears as a row on the checkout screen.
		OrderSteps.enter(ShadowAlertDialog.getLatestAlertDialog(), "Extra napkins");
		OrderSteps.scrollTo(checkout, "Extra napkins");

		OrderSteps.tap(checkout, "Add Promo");
		OrderSteps.enter(ShadowAlertDialog.getLatestAlertDialog(), "BOGUS");
		// The promo is checked by the server asynchronously, so the refusal alert is polled for;
		// String.valueOf turns a missing message into "null" rather than throwing while the alert
		// is not up yet.
		waitFor(() -> "BOGUS is not a valid promo code.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(OrderSteps.field(checkout, R.id.selectPaymentCard));
		ChangeCheckoutPayment payment = next(ChangeCheckoutPayment.class);
		// Tapping the loyalty row picks that payment and finishes the screen at once.
		click(payment.findViewById(R.id.loyaltyCardRow));
		assertTrue(payment.isFinishing());
		// Robolectric does not pass an activity result back by itself, so the payment screen's
		// result intent is handed to checkout with the request intent checkout started it with.
		shadowOf(checkout).receiveResult(shadowOf(checkout).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(payment).getResultIntent());
		back(checkout);
		assertEquals("Snarfs Rewards", ((TextView) checkout.findViewById(R.id.selectPaymentCardText)).getText().toString());
		// Coming back, the checkout data is fetched again; it is in once the pickup times are.
		waitFor(() -> checkout.findViewById(R.id.leadTimeIndicator).getVisibility() == View.GONE);

		// A promo entered here reaches the server's cart: the tax shown is then that of the cart with the promo.
		OrderSteps.tap(checkout, "Add Promo");
		OrderSteps.enter(ShadowAlertDialog.getLatestAlertDialog(), "TENOFF");
		// An accepted code answers with the promo's description instead of a refusal.
		waitFor(() -> "10% off your order".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The tax row is a generic field whose price sits in its textPrice child.
		TextView taxes = OrderSteps.<View>field(checkout, R.id.checkoutTaxes).findViewById(R.id.textPrice);
		// The tax is recomputed after the promo reaches the server, so the new amount is waited
		// for.
		waitFor(() -> "$0.65".equals(taxes.getText().toString()));

		click(OrderSteps.field(checkout, R.id.checkoutTime).findViewById(R.id.selector));
		// choose returns the text of the option it picks, and the time field must then show that
		// same text.
		String time = OrderSteps.choose(1);
		assertEquals(time, ((TextView) checkout.findViewById(R.id.checkoutTime).findViewById(R.id.textValue)).getText().toString());

		// Paid from the loyalty balance, a tip applies (on the subtotal before the promo).
		click(OrderSteps.field(checkout, R.id.checkoutTip).findViewById(R.id.selector));
		// The asserted figures add up: a 5.50 subtotal less the 0.55 promo (10%) plus 0.65 tax and
		// a 0.83 tip (15% of 5.50, which is 0.825 rounded up) gives 6.43.
		assertEquals("15% - $0.83", OrderSteps.choose(2));
		// The button found earlier by its Select a Tip label is the same view, now showing the
		// total.
		assertEquals("Place Order $6.43", button.getText().toString());

		// The balance is read before ordering so the deduction can be checked afterwards.
		double balance = server.user("demo@example.com").getJSONObject("brand_loyalty").getDouble("usd");

		click(button);
		// Placing the order waits for the server, so the test polls until checkout has started its
		// next screen.
		waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		OrderConfirmationView receipt = next(OrderConfirmationView.class);
		// The receipt gets the server's order response as JSON in the EXTRA_STREAM extra, with the
		// order under "data".
		JSONObject order = new JSONObject(receipt.getIntent().getStringExtra(Intent.EXTRA_STREAM)).getJSONObject("data");
		String orderId = order.getString("order_id");
		assertEquals("0.55", order.getString("promo_amt"));
		assertEquals("6.43", order.getString("grand_total"));
		assertEquals("Extra napkins", order.getString("note"));
		// The order is recorded twice: the loyalty transactions name its id, and the balance drops
		// by exactly the grand total, with a 0.001 tolerance for double arithmetic.
		assertTrue(server.user("demo@example.com").getJSONObject("brand_loyalty").getJSONArray("loyalty_transactions").toString().contains("Order " + orderId));
		assertEquals(balance - 6.43, server.user("demo@example.com").getJSONObject("brand_loyalty").getDouble("usd"), 0.001);
		assertEquals("Pickup Ready @ " + time, ((TextView) receipt.findViewById(R.id.text_pickuptime)).getText().toString());
		OrderSteps.scrollTo(receipt, "Turkey Sandwich - Half");
		OrderSteps.scrollTo(receipt, "$6.43");

		OrderSteps.tap(receipt, "Call Store");
		// Call Store starts its intent straight away, with the store's number as a tel: URI.
		Intent call = shadowOf(receipt).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:3035550101", call.getDataString());
		// The Directions tap is repeated until it starts an activity, so a tap made before the
		// receipt can open directions does not fail the test.
		waitFor(() -> {
			OrderSteps.tap(receipt, "Directions");
			return shadowOf(receipt).peekNextStartedActivity() != null;
		});
		assertTrue(shadowOf(receipt).getNextStartedActivity().getDataString().startsWith("https://www.mapquest.com/?q=39.86"));
		// The same receipt on a phone set to German (a comma before decimals): the link keeps the coordinates.
		Locale locale = Locale.getDefault();
		// The locale is German only while the second receipt is built and set up, and the finally
		// block restores it even if setup throws.
		Locale.setDefault(Locale.GERMANY);
		OrderConfirmationView german;
		try {
			german = Robolectric.buildActivity(OrderConfirmationView.class, receipt.getIntent()).setup().get();
		} finally {
			Locale.setDefault(locale);
		}
		waitFor(() -> {
			OrderSteps.tap(german, "Directions");
			return shadowOf(german).peekNextStartedActivity() != null;
		});
		// The pattern requires a dot before the decimals of both coordinates and a comma only
		// between them.
		assertTrue(shadowOf(german).getNextStartedActivity().getDataString().matches("https://www\\.mapquest\\.com/\\?q=39\\.86\\d*,-104\\.\\d+"));

		// Done leads back to the menu and leaves no items in the current cart.
		OrderSteps.tap(receipt, "Done");
		next(MenuListView.class);
		assertTrue(AppContext.currentCart.isEmpty());
	}

	/** The promo picker's Save with nothing chosen sends the code typed. */
	@Test
	public void promoPickerSendsTheTypedCode() {
		LandingPageActivity landing = start();
		PromoPickerDialog picker = new PromoPickerDialog(landing);
		// A one-element array lets the anonymous listener store its result, because captured
		// locals must be effectively final.
		String[] chosen = new String[1];
		picker.setOnPromoSelectedListener(new PromoPickerDialog.OnPromoSelectedListener() {
			public void onExistingPromoSelected(SiPromo promo) {
				chosen[0] = "offer " + promo;
			}

			public void onPromoCodeSelected(String promoCode) {
				chosen[0] = promoCode;
			}
		});
		// The dialog is given null and the code; Save must then report the code through
		// onPromoCodeSelected, since the other callback would prefix "offer ".
		picker.show(null, "TENOFF");
		click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("TENOFF", chosen[0]);
	}

	/** The receipt card of a delivery order on a dense screen in a locale that writes 0,5: its map asked for with 0.5, its time at the text size. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void deliveryReceiptCard() throws Exception {
		LandingPageActivity landing = start();
		Locale locale = Locale.getDefault();
		// The German locale writes 0,5, and it is set before the card is built because the card
		// forms its URLs when it is constructed.
		Locale.setDefault(Locale.GERMANY);
		SiDeliveryLocation home = new SiDeliveryLocation();
		home.lat = "39.5";
		home.lng = "-104.75";
		AppContext.selectedMerchant = new SiMerchant();
		AppContext.setDelivery(true);
		// Delivery mode with a chosen location is set up by hand, and the finally block undoes
		// each piece in reverse.
		AppContext.setSelectedDeliveryLocation(home);
		try {
			ConfirmationReceiptView card = new ConfirmationReceiptView(landing);
			List<ShadowLog.LogItem> asked = ShadowLog.getLogsForTag("Generating URL");
			// The last entry under the "Generating URL" log tag is the card's request; six
			// decimals with dots means 39.5 must appear as 39.500000 even in German.
			assertTrue(asked.get(asked.size() - 1).msg, asked.get(asked.size() - 1).msg.contains("linkgenerator?q=39.500000,-104.750000&"));
			card.layout(0, 0, 480, 400);
			// WebImageView keeps its address in the private field imageUrl, which is read by
			// reflection.
			Field map = WebImageView.class.getDeclaredField("imageUrl");
			map.setAccessible(true);
			String mapUrl = (String) map.get(card.findViewById(R.id.image_map));
			assertTrue(mapUrl, mapUrl.contains("center=39.500000,-104.750000&") && mapUrl.endsWith("vias=red-circle,39.500000,-104.750000"));

			card.updateConfirmationData(new JSONObject().put("delivery_time_string", "6:30 PM"));
			TextView time = card.findViewById(R.id.text_pickuptime);
			// Under the xhdpi qualifier, getDimension already returns pixels scaled for density,
			// so equality with getTextSize shows the time kept the textsize dimension unchanged.
			assertEquals(landing.getResources().getDimension(R.dimen.textsize), time.getTextSize(), 0.01f);
		} finally {
			AppContext.setSelectedDeliveryLocation(null);
			AppContext.setDelivery(false);
			AppContext.selectedMerchant = null;
			Locale.setDefault(locale);
		}
	}

	@Test
	public void thePickupTimeWheelGivesBackTheChosenTime() {
		start();
		AppContext.selectedMerchant = new SiMerchant();
		// The merchant and its lead time are set before the activity is built, so its setup sees
		// them.
		AppContext.selectedMerchant.leadTime = "10";
		SetpickupTimeActivity wheel = Robolectric.buildActivity(SetpickupTimeActivity.class).setup().get();
		ListView times = wheel.findViewById(R.id.pickupTime);
		// The third listed time is tapped by its own text rather than by position.
		OrderSteps.tap(wheel, times.getItemAtPosition(2).toString());
		click(wheel.findViewById(R.id.setPickupTime));
		assertTrue(wheel.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wheel).getResultCode());
		// The chosen time comes back as string extras in the result intent; "month" is one of
		// them.
		assertEquals("3", shadowOf(wheel).getResultIntent().getStringExtra("month"));
	}
}
