/*
 * Opens a store's menu with a GPS fix set, taps the merchant header and checks MerchantDetail. It
 * checks the name, address, phone and each day's hours, then the map pin and camera. It also
 * checks the intents started by the call and directions buttons. The test runs in a 1600dp-tall
 * screen configuration.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alrotec.activities.MenuListView;
import com.alrotec.activities.MerchantDetail;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** From a store's menu header: its details, with each day's hours and a pin; call and directions. */
@Config(qualifiers = "h1600dp")
public class StoreDetailsTest extends FindSteps {
	@Test
	public void nameAddressPhoneHoursPinCallAndDirections() {
		// The device location is fixed before the store list is opened.
		gpsFix(39.7525, -104.9995);
		MenuListView menu = openStore("Larimer Square Deli");
		click(menu.findViewById(R.id.merchant_detail_container));
		MerchantDetail detail = next(MerchantDetail.class);
		assertEquals("Larimer Square", text(detail, R.id.displayName));
		assertEquals("1420 Larimer St", text(detail, R.id.text_address1));
		assertEquals("Denver, CO 80202", text(detail, R.id.text_address2));
		assertEquals("303-555-0103", text(detail, R.id.callStore));
		assertEquals("11:00 AM - 8:00 PM", text(detail, R.id.sunday));
		assertEquals("10:00 AM - 9:00 PM", text(detail, R.id.monday));
		assertEquals("10:00 AM - 10:00 PM", text(detail, R.id.saturday));

		// The first marker on the detail map is the store's pin. The latitude is compared with a
		// 1e-9 tolerance, and the camera is centred on it.
		GoogleMap map = ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.map)).getMap();
		Marker pin = map.markers.get(0);
		assertEquals("1420 Larimer St", pin.getTitle());
		assertEquals(39.7480, pin.getPosition().latitude, 1e-9);
		assertEquals(R.drawable.marker0, pin.getIcon().resourceId);
		assertTrue(pin.isInfoWindowShown());
		assertEquals(39.7480, map.getCameraPosition().target.latitude, 1e-9);

		click(detail.findViewById(R.id.call_merchant_button));
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number is the displayed one without dashes: "303-555-0103" becomes
		// "tel:3035550103".
		assertEquals("tel:3035550103", call.getDataString());
		click(detail.findViewById(R.id.get_directions_button));
		Intent directions = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The destination joins address1, city and state with spaces.
		assertEquals("google.navigation:q=1420 Larimer St Denver CO", directions.getDataString());

		// A suite number's '#' stays in the destination.
		AppContext.selectedMerchant.address1 = "1420 Larimer St #2";
		click(detail.findViewById(R.id.get_directions_button));
		// Reading the scheme-specific part shows that the '#' was not taken as the start of a URI
		// fragment.
		assertEquals("q=1420 Larimer St #2 Denver CO", shadowOf(detail).getNextStartedActivity().getData().getSchemeSpecificPart());
	}
}
