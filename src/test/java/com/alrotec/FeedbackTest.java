/*
 * Covers the drawer's feedback dialog and its web links. Maybe later closes the dialog without
 * recording a response. Rate records a response even though no store app can be opened. Problem
 * opens the server's feedback page, and loading the app's back URL on that page finishes it. A nav
 * link loads its own address. The feedback method reopens the dialog each time, and webView and
 * get are shared with other tests to read a WebActivity's page and fetch a URL.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.WebActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class FeedbackTest extends AppRunner {
	@Test
	public void feedbackDialogAndLinks() throws Exception {
		LandingPageActivity landing = start();

		// Maybe later only closes the dialog; the drawer's dialog has no "No thanks".
		Dialog dialog = feedback(landing);
		assertEquals(View.GONE, dialog.findViewById(R.id.nothanksButton).getVisibility());
		click(dialog.findViewById(R.id.maybeButton));
		assertFalse(dialog.isShowing());
		// Only a real answer sets HAS_RESPONDED_TO_REVIEW_DIALOG; Maybe later leaves it false.
		assertFalse(AppContext.getBoolean("HAS_RESPONDED_TO_REVIEW_DIALOG"));

		// Rate, with no store app on the device, opens nothing but counts as an answer.
		dialog = feedback(landing);
		click(dialog.findViewById(R.id.rateButton));
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertTrue(AppContext.getBoolean("HAS_RESPONDED_TO_REVIEW_DIALOG"));

		// A problem opens the server's feedback page, which leads back to the app.
		click(feedback(landing).findViewById(R.id.problemButton));
		WebActivity page = next(WebActivity.class);
		String url = shadowOf(webView(page)).getLastLoadedUrl();
		// The server base comes from the alrotec.server system property, and the page is asked for
		// with the app's skin and version.
		assertTrue(url, url.startsWith(System.getProperty("alrotec.server") + "feedback?skin=com.alrotec.snarfs&version="));
		assertTrue(url, url.endsWith("&back_url=snarfs://snarfs"));
		assertTrue(get(url).contains("<textarea name=\"message\">"));
		// The page's way back is simulated by passing the back URL to the web view client, which
		// must finish the activity.
		shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "snarfs://snarfs");
		assertTrue(page.isFinishing());

		// A nav link opens its address.
		StartTest.drawer(landing);
		click(landing.findViewById(R.id.navLink1));
		assertEquals("https://snarfs.vendor.example/about", shadowOf(webView(next(WebActivity.class))).getLastLoadedUrl());
	}

	private static Dialog feedback(LandingPageActivity landing) {
		StartTest.drawer(landing);
		click(landing.findViewById(R.id.feedback));
		Dialog feedback = null;
		// Dismissed dialogs stay in getShownDialogs, so only ones still showing with a maybeButton
		// count, and the last match found wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.maybeButton) != null) {
				feedback = dialog;
			}
		}
		assertNotNull(feedback);
		return feedback;
	}

	/** The web view of a WebActivity. */
	static WebView webView(Activity page) {
		// WebActivity's web view is the first child of its content view.
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page at url, which must answer 200. */
	static String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// A status other than 200 fails the test before the body is read.
		assertEquals(200, con.getResponseCode());
		// The whole body is read and decoded as UTF-8, and try-with-resources closes the stream.
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
