/*
 * Checks the landing page the launcher opens. It asserts the landing fragment, a carousel with all
 * server images and one loaded, the order, airport and loyalty buttons, and the drawer's visible
 * entries. The drawer helper opens the drawer and reads the labels of the entries that are
 * VISIBLE. It does this twice: on the first launch and on a second start, after the guest session
 * has arrived.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.LandingPageFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppRunner {
	@Test
	public void launcherOpensTheLandingPage() {
		LandingPageActivity landing = start();
		// The landing page is a fragment placed in fragment_container.
		assertTrue(landing.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof LandingPageFragment);

		// The carousel shows every image the server has (carousel_1 to carousel_5), and loads them.
		ViewPager carousel = landing.findViewById(R.id.images);
		// Waits until the adapter is set, a page exists and that page's ImageView has a drawable,
		// so at least one image has actually loaded.
		waitFor(() -> carousel.getAdapter() != null && carousel.getChildCount() > 0
				&& ((ImageView) carousel.getChildAt(0)).getDrawable() != null);
		assertEquals(5, carousel.getAdapter().getCount());
		assertEquals(View.VISIBLE, landing.findViewById(R.id.orderNowButton).getVisibility());
		assertEquals(View.VISIBLE, landing.findViewById(R.id.airportsButton).getVisibility());
		// The app has full loyalty (not lite), and the page offers it.
		assertEquals(View.VISIBLE, landing.findViewById(R.id.loyaltyNowButton).getVisibility());

		// A guest's drawer: the page was made before the session (its charity on) came, so no Donations.
		assertEquals("[Home, Login, Feedback, About Us, Contact]", drawer(landing));

		// The app opened again, with the guest's session (charity active) already there.
		assertEquals("[Home, Login, Feedback, Donations, About Us, Contact]", drawer(start()));
	}

	/** Opens the drawer and gives the labels of its visible items, in order. */
	static String drawer(LandingPageActivity landing) {
		((DrawerLayout) landing.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		// Two seconds of looper time let the drawer finish opening before its entries are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		List<String> shown = new ArrayList<String>();
		// Every drawer entry in display order. Each must exist in the layout, and only VISIBLE
		// ones are counted, so the result lists what the user sees, in order.
		for (int id : new int[] {R.id.homeButton, R.id.orderButton, R.id.loginButton, R.id.loyaltyButton, R.id.settingsButton,
				R.id.feedback, R.id.donations, R.id.navLink1, R.id.navLink2, R.id.navLink3, R.id.logoutButton}) {
			View item = landing.findViewById(id);
			assertNotNull(item);
			if (item.getVisibility() == View.VISIBLE) {
				// An entry's label is read from its theText child, not from the entry view itself.
				shown.add(((TextView) item.findViewById(R.id.theText)).getText().toString());
			}
		}
		return shown.toString();
	}
}
