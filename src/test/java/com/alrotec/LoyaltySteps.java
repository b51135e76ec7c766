/*
 * Helpers for the loyalty tests. openLoyalty goes from the landing activity's drawer to whatever
 * fragment Loyalty puts in fragment_container, alert reads and closes the newest alert, and text
 * reads a TextView. openLoyalty waits for the Loyalty entry to become visible, so it must follow a
 * sign-in.
 */
package com.alrotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps of the loyalty tests: choosing the drawer's Loyalty, the alert shown. */
abstract class LoyaltySteps extends AppRunner {

	/** Opens the drawer, chooses Loyalty and waits for the screen it puts up. */
	static Fragment openLoyalty(LandingPageActivity landing) {
		((DrawerLayout) landing.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		// The drawer shows the signed-in user's items once it is open.
		waitFor(() -> landing.findViewById(R.id.loyaltyButton).getVisibility() == View.VISIBLE);
		click(landing.findViewById(R.id.loyaltyButton));
		// The fragment is read right after the click, and then its view is waited for.
		Fragment shown = landing.getFragmentManager().findFragmentById(R.id.fragment_container);
		// A fragment's view stays null until it is created, so callers always receive a fragment
		// whose views they can look up.
		waitFor(() -> shown.getView() != null);
		return shown;
	}

	/** The alert last put up, as "title: message", dismissed; a progress dialog is waited out. */
	static String alert() {
		// ProgressDialog extends AlertDialog, so without the instanceof check a running request's
		// progress dialog could be returned as the alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
		// Dismissing matters because the wait above needs a showing dialog: a second alert() call
		// cannot read the same dialog again, and instead waits for a new one.
		dialog.dismiss();
		return text;
	}

	static String text(android.app.Activity a, int id) {
		// Throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
