/*
 * Covers the successful path of sharing an order. The test reaches SharingView through an order
 * and checks the prefilled message and location. It then authorizes Facebook, shares, and waits
 * for the screen to finish. Last, it reads the share the server recorded: message, merchant id,
 * carousel image and the networks posted to.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.alrotec.activities.SharingView;

import org.json.JSONObject;
import org.junit.Test;

public class ShareTest extends ShareSteps {
	@Test
	public void shareFromTheOrderConfirmation() throws Exception {
		SharingView sharing = toSharing();
		assertEquals("I just ordered from Concourse B Deli.", text(sharing, R.id.text_sharing));
		assertEquals("Concourse B Deli", text(sharing, R.id.text_location));

		authorize(sharing, R.id.checkbox_facebook, "success");
		assertTrue(((CheckBox) sharing.findViewById(R.id.checkbox_facebook)).isChecked());
		click(sharing.findViewById(R.id.button_share));
		waitFor(sharing::isFinishing);

		JSONObject shared = server.user("demo@example.com").getJSONArray("shares").getJSONObject(0);
		assertEquals("I just ordered from Concourse B Deli.", shared.getString("message"));
		// The share carries the ordered store's merchant id.
		assertEquals("101", shared.getString("merchant_id"));
		assertTrue(shared.getString("image_url").endsWith("carousel_1.png"));
		// Only the network that was authorized appears in posted_to.
		assertEquals("[\"facebook\"]", shared.getJSONArray("posted_to").toString());
	}
}
