/*
 * Shared steps for the share tests, built on the helpers of LoyaltySteps and OrderSteps. toSharing
 * walks the full order flow screen by screen, and each next(...) call picks up the screen the
 * previous tap opened, so the order of steps matters. authorize plays the network sign-in round
 * trip. It checks a box, keeps the intent started for a result, lets the sign-in web view handle
 * an address ending in "success" or "failure", and returns RESULT_OK to the sharing screen.
 */
package com.alrotec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.MenuGroupListView;
import com.alrotec.activities.MenuListView;
import com.alrotec.activities.MerchantCheckoutView;
import com.alrotec.activities.MerchantModifyItemView;
import com.alrotec.activities.CheckoutListView;
import com.alrotec.activities.OauthActivity;
import com.alrotec.activities.OrderConfirmationView;
import com.alrotec.activities.SelectAirport;
import com.alrotec.activities.SelectMerchant;
import com.alrotec.activities.SharingView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps of the share tests: an order placed from the app's start, then Share on its confirmation. */
abstract class ShareSteps extends LoyaltySteps {

	/** Signed in, Kettle Chips ordered at Concourse B Deli (cash, no tip), Share chosen on the confirmation. */
	static SharingView toSharing() {
		LandingPageActivity landing = start();
		signIn(landing, "demo@example.com", "demo1234");
		click(landing.findViewById(R.id.airportsButton));
		// The tapped row labels must match the data the server returns for airports, stores and
		// menus.
		OrderSteps.tap(next(SelectAirport.class), "Denver International Airport");
		OrderSteps.tap(next(SelectMerchant.class), "Concourse B Deli");
		OrderSteps.tap(next(MenuListView.class), "Sides");
		MenuGroupListView sides = next(MenuGroupListView.class);
		OrderSteps.tap(sides, "Kettle Chips");
		// The price button adds the item in its listed size, after which Checkout is tapped on the
		// same group screen.
		click(next(MerchantModifyItemView.class).findViewById(R.id.priceButton));
		OrderSteps.tap(sides, "Checkout");
		click(next(CheckoutListView.class).findViewById(R.id.checkoutButton));
		MerchantCheckoutView checkout = next(MerchantCheckoutView.class);
		OrderSteps.tap(checkout, "Select a Tip");
		// Choosing a tip opens a list dialog, and its first item is clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		OrderSteps.tap(checkout, "Place Order");
		// The confirmation screen opens only after the order call returns, so this waits for a
		// started activity before taking it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		OrderSteps.tap(next(OrderConfirmationView.class), "Share");
		return next(SharingView.class);
	}

	/** Checks a network's box; the sign-in page it opens reaches the given address; the result goes back to the screen. */
	static void authorize(SharingView sharing, int checkbox, String end) {
		click(sharing.findViewById(checkbox));
		// The intent is read before next() takes the activity, so the result can later be
		// delivered against this exact request.
		Intent auth = shadowOf(sharing).peekNextStartedActivityForResult().intent;
		OauthActivity oauth = next(OauthActivity.class);
		WebView page = oauth.findViewById(R.id.webview);
		// The address is built from AppContext.oathServer and OauthActivity.service, and the last
		// segment picks the outcome.
		String url = "https://" + AppContext.oathServer() + "/auth/" + OauthActivity.service + "/" + end;
		// True means the client took the address over instead of loading it, and the activity then
		// finishes.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		assertTrue(oauth.isFinishing());
		// RESULT_OK is sent for both outcomes, so the difference the tests see comes from what the
		// sign-in page did with its address.
		shadowOf(sharing).receiveResult(auth, Activity.RESULT_OK, null);
	}
}
