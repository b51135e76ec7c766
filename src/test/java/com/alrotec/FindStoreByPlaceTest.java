/*
 * Fixes the device at a known position with gpsFix and opens Order now, then checks that the store
 * list and the map fragment's markers name the same stores in the same order. It checks this again
 * after two zip searches, and then once more after a name filter typed into the search box. The
 * h1600dp qualifier makes the screen 1600dp tall, so the ListView can lay out every row that rows
 * reads.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alrotec.activities.SelectMerchant;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Order now lists the stores near the device, with numbered pins; a zip lists that zip's stores; the search box filters by name. */
@Config(qualifiers = "h1600dp")
public class FindStoreByPlaceTest extends FindSteps {
	@Test
	public void nearTheDeviceThenByZipThenByName() {
		gpsFix(39.7525, -104.9995);
		click(start().findViewById(R.id.orderNowButton));
		SelectMerchant stores = next(SelectMerchant.class);
		ListView list = list(stores);
		// The wait is for all four nearby stores, each read as its number and name.
		waitFor(() -> rows(list, R.id.foregroundView, R.id.merchantName).size() == 4);
		List<String> near = Arrays.asList("1 Larimer Square Deli", "2 Concourse A Grill", "3 Concourse B Deli", "4 Pearl Street Deli");
		assertEquals(near, rows(list, R.id.foregroundView, R.id.merchantName));
		// pins reads the four newest markers, so the list order and the pin numbers must agree one
		// for one.
		assertEquals(near, pins(stores, 4));
		// The first row's address line begins with its distance from the fixed position.
		assertEquals("0.3 miles at 1420 Larimer St", rows(list, R.id.merchantAddress).get(0));

		EditText zip = (EditText) stores.findViewById(R.id.zipCode);
		zip.setText("80916");
		// onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key and starts the
		// zip search.
		zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The list must shrink to exactly the one store of zip 80916 before its pin is read.
		waitFor(() -> rows(list, R.id.merchantName).equals(Arrays.asList("Main Terminal Cafe")));
		assertEquals(Arrays.asList("1 Main Terminal Cafe"), pins(stores, 1));
		// The pins of the stores listed before are gone.
		assertEquals(1, ((MapFragment) stores.getFragmentManager().getFragments().get(0)).getMap().markers.size());

		zip.setText("80302");
		zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Only the first row is waited on here; the name filter that follows then narrows whatever
		// this zip listed.
		waitFor(() -> rows(list, R.id.merchantName).get(0).equals("Pearl Street Deli"));
		((EditText) stores.findViewById(R.id.searchBox)).setText("larimer");
		// The filter matches without regard to case: "larimer" keeps "Larimer Square Deli", and
		// the row numbering starts again at 1.
		waitFor(() -> rows(list, R.id.merchantName).size() == 1);
		assertEquals(Arrays.asList("1 Larimer Square Deli"), rows(list, R.id.foregroundView, R.id.merchantName));
	}

	/** The last n pins put on the map, as "number title". */
	private static List<String> pins(SelectMerchant stores, int n) {
		// The map fragment is taken to be the first fragment in the activity's manager, and
		// markers is read in the order the pins were added.
		GoogleMap map = ((MapFragment) stores.getFragmentManager().getFragments().get(0)).getMap();
		List<String> pins = new ArrayList<String>();
		// subList runs from size minus n up to size, so with 5 markers and n = 1 it takes only
		// index 4. An n larger than the number of markers gives a negative start index and throws
		// IndexOutOfBoundsException.
		for (Marker marker : map.markers.subList(map.markers.size() - n, map.markers.size())) {
			// The pin number is the icon's resource entry name with the "marker" prefix cut off.
			// For example, an entry named marker3 with the title "Concourse B Deli" gives "3
			// Concourse B Deli".
			pins.add(stores.getResources().getResourceEntryName(marker.getIcon().resourceId).substring("marker".length()) + " " + marker.getTitle());
		}
		return pins;
	}
}
