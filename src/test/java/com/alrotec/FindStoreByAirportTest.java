/*
 * Drives the airport path from the landing screen: the airports button opens SelectAirport, a tap
 * on one airport's row opens SelectMerchant for that airport, and a tap on one store's row opens
 * its MenuListView. Each new screen is picked up with next, and each list is read only after
 * waitFor sees the expected row count.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import android.view.View;
import android.widget.ListView;

import com.alrotec.activities.MenuListView;
import com.alrotec.activities.SelectAirport;
import com.alrotec.activities.SelectMerchant;

import java.util.Arrays;

import org.junit.Test;

/** Airports lists the server's airports; choosing one lists its stores, without a map; a store's menu has no delivery, and the airport fee notice shows. */
public class FindStoreByAirportTest extends FindSteps {
	@Test
	public void airportThenItsStores() {
		click(start().findViewById(R.id.airportsButton));
		SelectAirport airports = next(SelectAirport.class);
		ListView list = list(airports);
		// Both airports must be listed before the names are compared.
		waitFor(() -> rows(list, R.id.airportName).size() == 2);
		// Each row is read as the name and code views joined, so a row gives "airport name"
		// followed by its code.
		assertEquals(Arrays.asList("Denver International Airport DEN", "Colorado Springs Airport COS"), rows(list, R.id.airportName, R.id.airportCode));

		// The click goes to the row's first child, because the whole row returned by row is not
		// the view that takes the click.
		click(row(list, R.id.airportName, "Denver International Airport").getChildAt(0));
		SelectMerchant stores = next(SelectMerchant.class);
		// A null zipCode view and an empty fragment list show that this path builds SelectMerchant
		// without the zip field and without a map fragment.
		assertNull(stores.findViewById(R.id.zipCode));
		assertEquals(0, stores.getFragmentManager().getFragments().size());
		waitFor(() -> rows(list(stores), R.id.merchantName).size() == 2);
		// The leading number comes from foregroundView, so a row reads "list position, then store
		// name".
		assertEquals(Arrays.asList("1 Concourse B Deli", "2 Concourse A Grill"), rows(list(stores), R.id.foregroundView, R.id.merchantName));

		click(row(list(stores), R.id.merchantName, "Concourse A Grill").getChildAt(0));
		MenuListView menu = next(MenuListView.class);
		// The delivery button is checked only once AppContext.selectedMenu is set, since the menu
		// is not yet loaded when the activity appears.
		waitFor(() -> AppContext.selectedMenu != null);
		assertEquals(View.GONE, menu.findViewById(R.id.delivery_menu_button).getVisibility());
		// Exactly one alert titled Notice must have been shown for the airport store.
		assertEquals(1, alerts("Notice").size());
	}
}
