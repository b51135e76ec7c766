/*
 * Checks when SharingView's share button is enabled, and how failed sign-ins and failed shares
 * appear. The button stays disabled until a network is authorized and the text is non-empty. A
 * failed network sign-in unchecks its box and shows an alert. Whitespace-only text enables the
 * button, yet the share fails with a toast, the screen stays open and the server records no share.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alrotec.activities.SharingView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShareRulesTest extends ShareSteps {
	@Test
	public void shareNeedsTextAndANetworkAndShowsFailures() throws Exception {
		SharingView sharing = toSharing();
		View share = sharing.findViewById(R.id.button_share);
		TextView text = sharing.findViewById(R.id.text_sharing);
		assertFalse(share.isEnabled());

		// The "failure" end of the network's sign-in page leaves the box unchecked, so the button
		// stays disabled.
		authorize(sharing, R.id.checkbox_twitter, "failure");
		assertEquals("Error: Failed to authenticate", alert());
		assertFalse(((CheckBox) sharing.findViewById(R.id.checkbox_twitter)).isChecked());
		assertFalse(share.isEnabled());

		authorize(sharing, R.id.checkbox_facebook, "success");
		assertTrue(share.isEnabled());
		// Clearing the text disables the button again, even with a network authorized.
		text.setText("");
		assertFalse(share.isEnabled());

		text.setText("   ");
		click(share);
		waitFor(() -> "Unable to share.  Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(sharing.isFinishing());
		assertEquals(0, server.user("demo@example.com").getJSONArray("shares").length());
	}
}
