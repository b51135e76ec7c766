/*
 * Turns off both location providers on the shadow LocationManager before Order now is pressed, so
 * SelectMerchant runs with no position. Without a position the test expects the stores unsorted
 * and without distances, and a prompt to turn on location or enter a zip. It then tries a
 * three-digit zip, which is refused on the device with a toast, and a five-digit zip, which the
 * server rejects with an Error alert while the five rows stay listed.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alrotec.activities.SelectMerchant;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Without a position the stores come unsorted, without distances, with a prompt; a short zip is refused; an unknown one is the server's error. */
@Config(qualifiers = "h1600dp")
public class FindStoreRulesTest extends FindSteps {
	@Test
	public void noPositionShortZipAndUnknownZip() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both GPS and network are turned off so that neither provider can supply a position.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(start().findViewById(R.id.orderNowButton));
		SelectMerchant stores = next(SelectMerchant.class);
		ListView list = list(stores);
		waitFor(() -> rows(list, R.id.merchantName).size() == 5);
		// Number, name and address are joined into one string; with no position, no distance comes
		// before the address.
		assertEquals("1 Concourse B Deli 8500 Pena Blvd", rows(list, R.id.foregroundView, R.id.merchantName, R.id.merchantAddress).get(0));
		assertTrue(alerts("Sorry").contains("Please go to the Settings app and turn on location services or enter your zip code or so we can share nearby locations."));

		EditText zip = (EditText) stores.findViewById(R.id.zipCode);
		zip.setText("802");
		zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The toast is read right after the action with no waitFor, and AppContext.getZipCode
		// stays empty, so the three-digit zip is never taken.
		assertEquals("Please enter a valid ZIP code", ShadowToast.getTextOfLatestToast());
		assertEquals("", AppContext.getZipCode());

		zip.setText("59801");
		zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A five-digit zip passes the length check, so the refusal comes back later as an alert
		// and must be waited for.
		waitFor(() -> !alerts("Error").isEmpty());
		assertEquals(Arrays.asList("We can't find zip code 59801."), alerts("Error"));
		// The rejected zip leaves the five stores listed earlier in place.
		assertEquals(5, rows(list, R.id.merchantName).size());
	}
}
