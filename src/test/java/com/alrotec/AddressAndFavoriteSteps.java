/*
 * Helpers that reach a store's menu as the seeded account, then find views by text. row builds
 * fresh row views from the list's adapter instead of reading the laid-out children, so rows off
 * screen are found too. otherDevice changes the account on the server directly, outside the app,
 * to set up state the app then has to pick up.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.MenuListView;
import com.alrotec.activities.SelectMerchant;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Predicate;

/** Steps of the address and favorite tests: signed in as the seeded user at a store's menu; rows and texts shown. */
final class AddressAndFavoriteSteps {
	private AddressAndFavoriteSteps() {
	}

	/** From the app's start: Login as demo@example.com, then Order now and the store's row. */
	static MenuListView signedInAtStore(String store) {
		LandingPageActivity landing = AppRunner.start();
		AppRunner.signIn(landing, "demo@example.com", "demo1234");
		AppRunner.click(landing.findViewById(R.id.orderNowButton));
		SelectMerchant stores = AppRunner.next(SelectMerchant.class);
		// The store list fills after a background request, so the wait repeats until some adapter
		// row shows the store's name.
		AppRunner.waitFor(() -> row(list(stores), store) != null);
		// The row found is not attached to the list, so the click goes to the nearest view in it
		// that has a click listener.
		AppRunner.click(clickable(find(row(list(stores), store), store)));
		MenuListView menu = AppRunner.next(MenuListView.class);
		// Waits for the menu request to set AppContext.selectedMenu.
		AppRunner.waitFor(() -> AppContext.selectedMenu != null);
		return menu;
	}

	static ListView list(Activity screen) {
		// The search is depth-first, so with two lists in a window the first one met in child
		// order is returned.
		return (ListView) find(screen.getWindow().getDecorView(), v -> v instanceof ListView);
	}

	/** The list's row showing the text, as its adapter draws it (a short screen may lay out none), or null. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a new row on every call, and that row
			// is not attached to the list.
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, text) != null) {
				return row;
			}
		}
		return null;
	}

	/** Taps the list's row showing the text. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, text) != null) {
				// performItemClick calls the list's item listener with this position and id.
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				// Even a condition that already holds runs the looper once for 100 ms, which lets
				// work posted by the click run.
				AppRunner.waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The view whose text starts with the given text, or null. */
	static View find(View root, String text) {
		// The match is on a prefix, so "Add" finds a view showing "Add a New Address"; depth-first
		// order means the first match among the children wins.
		return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
	}

	static View find(View root, Predicate<View> test) {
		if (test.test(root)) {
			return root;
		}
		// The instanceof test in the loop condition ends the loop at once for a view that is not a
		// ViewGroup.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view itself or its nearest parent that takes clicks. */
	static View clickable(View view) {
		assertNotNull(view);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The seeded user's request to the server from elsewhere (v1, JSON body). */
	static void otherDevice(String path, String body) throws Exception {
		otherDevice("demo@example.com:demo1234", path, body);
	}

	/** A user's ("email:password") request to the server from elsewhere (v1, JSON body). */
	static void otherDevice(String user, String path, String body) throws Exception {
		// The port comes from AppRunner.server and path is appended to /app2/phone/, so
		// "setuserdelivery/" posts to .../app2/phone/setuserdelivery/.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRunner.server.port() + "/app2/phone/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Basic auth carries "email:password" in base64, so the server sees these credentials
		// rather than the app's session.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// getResponseCode sends the request and waits for the reply; any status but 200 fails the
		// test.
		assertEquals(200, c.getResponseCode());
	}
}
