/*
 * Shared helpers for ordering tests that act on what a screen shows rather than on view ids.
 * toMenuGroup and turkeyInCart chain AppRunner's start, click and next to walk from the landing
 * screen, through the airport and store lists, to a menu group or a filled cart. tap, row and
 * scrollTo find a view by the start of its text, selecting list positions one by one until it
 * appears, and then click it where a finger would land. choose and enter act on the latest alert
 * dialog.
 */
package com.alrotec;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alrotec.activities.CheckoutListView;
import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.Login;
import com.alrotec.activities.MenuGroupListView;
import com.alrotec.activities.MenuListView;
import com.alrotec.activities.MerchantModifyItemView;
import com.alrotec.activities.SelectAirport;
import com.alrotec.activities.SelectMerchant;

/** Steps the ordering jobs share: the way to a store's menu, and taps on what a screen shows. */
final class OrderSteps {
	private OrderSteps() {
	}

	/** From the app's start: airport DEN, store 101, then the menu group with the given name. */
	static MenuGroupListView toMenuGroup(String group) {
		// Each next call expects the screen that the previous tap opened, so these steps must run
		// in this order.
		LandingPageActivity landing = AppRunner.start();
		AppRunner.click(landing.findViewById(R.id.airportsButton));
		SelectAirport airports = AppRunner.next(SelectAirport.class);
		tap(airports, "Denver International Airport");
		SelectMerchant stores = AppRunner.next(SelectMerchant.class);
		tap(stores, "Concourse B Deli");
		MenuListView menu = AppRunner.next(MenuListView.class);
		tap(menu, group);
		return AppRunner.next(MenuGroupListView.class);
	}

	/** A half Turkey Sandwich on wheat added from the Sandwiches group, then the cart opened. */
	static CheckoutListView turkeyInCart() {
		MenuGroupListView sandwiches = toMenuGroup("Sandwiches");
		tap(sandwiches, "Turkey Sandwich");
		MerchantModifyItemView item = AppRunner.next(MerchantModifyItemView.class);
		tap(item, "Wheat");
		// The price button adds the configured item; back then returns to the group list before
		// the checkout row is tapped.
		AppRunner.click(item.findViewById(R.id.priceButton));
		AppRunner.back(sandwiches);
		tap(sandwiches, "Checkout");
		return AppRunner.next(CheckoutListView.class);
	}

	/** From a screen that sends a guest to Login: signs in the seeded user there and comes back. */
	static void signIn(Activity from) {
		signIn(from, "demo@example.com", "demo1234");
	}

	static void signIn(Activity from, String email, String password) {
		// Login must be the next activity started from `from`; after signing in, back resumes
		// `from`.
		AppRunner.signIn(AppRunner.next(Login.class), email, password);
		AppRunner.back(from);
	}

	/** Picks an entry of the list the last dialog shows; gives the entry's text. */
	static String choose(int index) {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The entry's text is read before the click so that it can be returned afterwards.
		String text = dialog.getListView().getAdapter().getItem(index).toString();
		org.robolectric.Shadows.shadowOf(dialog).clickOnItem(index);
		AppRunner.waitFor(() -> true);
		return text;
	}

	/** Types into a dialog's text field and confirms it. */
	static void enter(android.app.AlertDialog dialog, String text) {
		editText(dialog.getWindow().getDecorView()).setText(text);
		AppRunner.click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
	}

	/**
	 * Depth-first search of the view tree that returns the first EditText in child order, or null
	 * when the tree has none.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown view whose text starts with the given text, or null. */
	static TextView find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	static TextView find(View view, String text) {
		// EditText is skipped so that text a test typed never counts as a match, and views that
		// are not shown are skipped too. Matching is by prefix, so a view whose text runs past the
		// search text still matches. The first match in depth-first child order wins.
		if (view instanceof TextView && !(view instanceof EditText) && view.isShown()
				&& ((TextView) view).getText().toString().startsWith(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Scrolls the screen's lists, as a user would, until a row shows the text. */
	static TextView scrollTo(Activity activity, String text) {
		// waitFor retries this condition; each try either finds the text already shown or walks
		// every list once.
		AppRunner.waitFor(() -> find(activity, text) != null || scroll(activity.getWindow().getDecorView(), text));
		return find(activity, text);
	}

	private static boolean scroll(View view, String text) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				// Selecting each position in turn brings that row into view, and the check after
				// each one stops at the first list that shows the text. Inside an AdapterView only
				// find is used, so lists nested in its rows are not scrolled.
				list.setSelection(i);
				AppRunner.waitFor(() -> true);
				if (find(list, text) != null) {
					return true;
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (scroll(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The list row (scrolled to) that shows the text. */
	static View row(Activity activity, String text) {
		View view = scrollTo(activity, text);
		// Climbs from the matched text view to the ancestor whose parent is the list; that
		// ancestor is the row itself.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The view with the id, scrolling the screen's lists down to it (e.g. a list footer). */
	static <T extends View> T field(Activity activity, int id) {
		// Uses the same retry as scrollTo, but matches on a view id instead of on text.
		AppRunner.waitFor(() -> activity.findViewById(id) != null || scrollDown(activity.getWindow().getDecorView(), id));
		return activity.findViewById(id);
	}

	private static boolean scrollDown(View view, int id) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				list.setSelection(i);
				AppRunner.waitFor(() -> true);
				if (list.findViewById(id) != null) {
					return true;
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (scrollDown(((ViewGroup) view).getChildAt(i), id)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps what shows the text as a user would: the nearest clickable view, or the list row holding it. */
	static void tap(Activity activity, String text) {
		View view = scrollTo(activity, text);
		assertNotNull(text, view);
		while (true) {
			ViewParent parent = view.getParent();
			// The clickable check comes before the list check, so a button inside a row takes the
			// tap instead of the row.
			if (view.hasOnClickListeners()) {
				AppRunner.click(view);
				return;
			}
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				// When nothing up to the row is clickable, the row is clicked as a list item at
				// its adapter position, with that position's item id.
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				AppRunner.waitFor(() -> true);
				return;
			}
			view = (View) parent;
		}
	}
}
