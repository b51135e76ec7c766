/*
 * Holds shared steps for tests that find a store. They fake a GPS fix, locate a screen's ListView,
 * read the shown rows as text, tap a row the way the list would, open a store's menu from the
 * landing page, and collect alert messages by title. openStore chains list, rows and row, waiting
 * first for the store list and then for the menu to load. text reads a TextView's text by id.
 */
package com.alrotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.activities.MenuListView;
import com.alrotec.activities.SelectMerchant;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps of finding a store and opening its menu. */
abstract class FindSteps extends AppRunner {

	/** Turns the GPS on with the device at the given place. */
	static void gpsFix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The provider is both enabled and given a last known location, so code reading either one
		// sees the fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The screen's list. */
	static ListView list(Activity screen) {
		return find(screen.getWindow().getDecorView());
	}

	/**
	 * The search is depth-first in child order and returns the first ListView found, or null if
	 * there is none.
	 */
	private static ListView find(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		// The ViewGroup test is repeated on every loop pass, so a leaf view ends the loop without
		// a cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The rows the list shows that have the first view, each as the texts of the views, joined by spaces. */
	static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		// getChildCount counts only the row views currently laid out, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(ids[0]) != null) {
				StringBuilder row = new StringBuilder();
				for (int id : ids) {
					// Every id must be a TextView in a row that has the first id; for example, ids
					// merchantName and another text view give "Name Other".
					row.append(row.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** The shown row whose view holds the text. */
	static ViewGroup row(ListView list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View label = list.getChildAt(i).findViewById(id);
			if (label != null && ((TextView) label).getText().toString().equals(text)) {
				return (ViewGroup) list.getChildAt(i);
			}
		}
		// The AssertionError makes a missing row fail the test, with the text in its message.
		throw new AssertionError("no row " + text);
	}

	/** A tap on the row, handled by the list. */
	static void tap(ListView list, View row) {
		list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
		// Idling the main looper runs the work the click posted before the step returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** From the landing page: Order now, then the store's row; its menu once loaded. */
	static MenuListView openStore(String name) {
		click(start().findViewById(R.id.orderNowButton));
		SelectMerchant stores = next(SelectMerchant.class);
		// The store list loads asynchronously, so its shown rows are polled until the name
		// appears.
		waitFor(() -> rows(list(stores), R.id.merchantName).contains(name));
		// The tap goes to the row's first child rather than to the row itself.
		click(row(list(stores), R.id.merchantName, name).getChildAt(0));
		MenuListView menu = next(MenuListView.class);
		// The menu counts as loaded once selectedMenu is set and the hours text begins with "Open
		// Today".
		waitFor(() -> AppContext.selectedMenu != null && text(menu, R.id.merchant_detail_hours).startsWith("Open Today"));
		return menu;
	}

	/** The messages of the alerts shown so far with the title. */
	static List<String> alerts(String title) {
		List<String> messages = new ArrayList<String>();
		// Every dialog shown so far counts, dismissed ones included, in the order they were shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle())) {
				messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		return messages;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
