/*
 * Tests how WebService decides a reply is an error and what it shows, and which
 * WebServiceResponseProcessor method each HTTP status reaches through WebServiceController.
 * Outcome records the method reached. A small local HttpServer answers with whatever status and
 * body answer() last set, to produce replies the app's server never gives. Order refusals with
 * non-numeric codes or bare strings are checked for both the v1 and v2 purchase calls. The last
 * test checks what a failing call hands its delegate and which alert the user sees.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceController;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.api.WebServiceResponse;
import com.alrotec.api.WebServiceResponseProcessor;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiMerchant;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** How WebService reads a reply (isError, checkMessage) and where the controller sends each status. */
public class WebServiceRulesTest extends AppRunner {

	/**
	 * The app is launched before every test, so AppContext's URLs and the alerts the service
	 * raises run inside a started app.
	 */
	@Before
	public void startTheApp() {
		start();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * True only when the latest dialog's message equals text exactly; before any dialog exists
	 * this is false, so waitFor can poll it.
	 */
	private static boolean shows(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && text.equals(message(dialog));
	}

	@Test
	public void isErrorAndCheckMessage() throws Exception {
		WebService service = new WebService();
		// With a null list and quiet off: null and a non-JSON string count as errors, and a JSON
		// array or an object without ERROR does not.
		assertTrue(service.isError(null, false, null));
		assertTrue(service.isError("<html>Bad gateway</html>", false, null));
		assertFalse(service.isError(new JSONArray(), false, null));
		assertFalse(service.isError(new JSONObject().put("user_id", "1"), false, null));

		ArrayList<String> titled = new ArrayList<String>();
		// The list receives the title first and then the message.
		assertTrue(service.isError(new JSONObject().put("ERROR", "Card declined").put("ERROR_CODE", "10").put("TEXT_TITLE", "Payment"), false, titled));
		assertEquals(Arrays.asList("Payment", "Card declined"), titled);
		ArrayList<String> untitled = new ArrayList<String>();
		// A numeric ERROR_CODE is accepted too, and a JSON null TEXT_TITLE falls back to "Error".
		assertTrue(service.isError(new JSONObject().put("ERROR", "Sold out").put("ERROR_CODE", 12).put("TEXT_TITLE", JSONObject.NULL), false, untitled));
		assertEquals(Arrays.asList("Error", "Sold out"), untitled);
		ArrayList<String> upgrade = new ArrayList<String>();
		// The upgrade keys URL, TEXT_FOR_BUTTON and FATAL do not change what goes into the list.
		assertTrue(service.isError(new JSONObject().put("ERROR", "Please update the app").put("ERROR_CODE", "90").put("TEXT_TITLE", "Update")
				.put("URL", "market://details").put("TEXT_FOR_BUTTON", "Update").put("FATAL", "true"), false, upgrade));
		assertEquals(Arrays.asList("Update", "Please update the app"), upgrade);

		// Shown to the user unless the service is quiet; a raw body is cut to 200 characters.
		String page = "x".repeat(250);
		// The one-argument form raises the alert itself. A raw body of 250 characters shows only
		// its first 200 after the prefix.
		assertTrue(service.isError(page));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", title(shown));
		assertEquals("Unexpected server error: " + page.substring(0, 200), message(shown));
		service.beQuiet = true;
		assertTrue(service.isError(new JSONObject().put("ERROR", "Hidden").put("ERROR_CODE", "10")));
		service.checkMessage(new JSONObject().put("user_message", "Hidden too"));
		// The same dialog object is still the latest, so neither quiet call raised a new one.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

		service.beQuiet = false;
		service.checkMessage(new JSONObject().put("user_message", "Your order is on its way"));
		// A user_message alone is shown under the default title "User Message"; user_message_title
		// replaces that title.
		assertEquals("User Message", title(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("Your order is on its way", message(ShadowAlertDialog.getLatestAlertDialog()));
		service.checkMessage(new JSONObject().put("user_message", "10% off today").put("user_message_title", "Welcome"));
		assertEquals("Welcome", title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	/** Records which of the processor's methods a reply reached. */
	private static class Outcome extends WebServiceResponseProcessor {
		String reached;
		WebServiceResponse response;

		@Override
		public void processResults(WebServiceResponse response) {
			reached = "results";
			this.response = response;
		}

		@Override
		public void processFailedResponse(WebServiceResponse response) {
			reached = "failed";
			this.response = response;
		}
	}

	/** A server answering every request with the status and body set here, which the stand-in never sends. */
	private static HttpServer other;
	/**
	 * Written by the test thread and read by the server's handler thread, so volatile makes each
	 * new answer visible to the next request.
	 */
	private static volatile int otherStatus;
	private static volatile String otherBody;

	/**
	 * Sets the next reply and starts the server on the first call only, binding port 0 so the
	 * system picks a free port. The server is static, so later calls and tests reuse it. Returns
	 * its base URL.
	 */
	private static String answer(int status, String body) throws IOException {
		otherStatus = status;
		otherBody = body;
		if (other == null) {
			other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			other.createContext("/", ex -> {
				// Each request reads the current status and body, so a call to answer between
				// requests changes only the replies that follow.
				byte[] bytes = otherBody.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(otherStatus, bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			});
			other.start();
		}
		return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
	}

	/**
	 * Issues a GET through the controller and blocks until one of the processor's methods has been
	 * reached.
	 */
	private static Outcome get(WebServiceController controller, String method) {
		Outcome outcome = new Outcome();
		controller.getWithRESTMethod(method, outcome);
		waitFor(() -> outcome.reached != null);
		return outcome;
	}

	@Test
	public void statusesReachResultsOrFailure() throws Exception {
		// The controller is pointed at the app's configured v1 URL; quiet mode keeps the isError
		// checks from raising alerts.
		WebServiceController v1 = new WebServiceController(AppContext.webServiceURL());
		WebService service = new WebService();
		service.beQuiet = true;

		Outcome airports = get(v1, "airports");
		assertEquals("results", airports.reached);
		assertEquals(200, airports.response.status_code);
		// The airports reply is a JSON array, so isError returns false.
		assertFalse(service.isError(new JSONArray(airports.response.response_string)));

		// An error body sent with 200 reaches processResults, where isError catches it.
		Outcome unknown = get(v1, "forgotpassword?email=nobody@example.com");
		assertEquals("results", unknown.reached);
		ArrayList<String> said = new ArrayList<String>();
		assertTrue(service.isError(new JSONObject(unknown.response.response_string), false, said));
		// Index 1 holds the message, because index 0 holds the title.
		assertEquals("We have no account for nobody@example.com.", said.get(1));

		// 4xx reaches processFailedResponse, with the server's body.
		Outcome missing = get(v1, "merchants/99999");
		assertEquals("failed", missing.reached);
		assertEquals(404, missing.response.status_code);
		assertEquals("Not found.", new JSONObject(missing.response.response_string).getString("ERROR"));

		Outcome refused = new Outcome();
		// An empty user object posted to v2 users is refused with 422.
		new WebServiceController(AppContext.webServiceURLV2()).postWithRESTMethod("users", new JSONObject(), true, refused);
		waitFor(() -> refused.reached != null);
		assertEquals("failed", refused.reached);
		assertEquals(422, refused.response.status_code);

		// A 5xx, and a request that fails with no reply (status 0, the exception's message), reach processFailedResponse.
		Outcome broken = get(new WebServiceController(answer(500, "<html>Internal Server Error</html>")), "airports");
		assertEquals("failed", broken.reached);
		assertEquals(500, broken.response.status_code);
		// Nothing listens on local port 1, so the connection fails and the processor gets status
		// 0.
		Outcome unreachable = get(new WebServiceController("http://127.0.0.1:1/"), "airports");
		assertEquals("failed", unreachable.reached);
		assertEquals(0, unreachable.response.status_code);
	}

	/** An order refused with a code that is not a number, or with a bare string, is shown to the user, v1 and v2 alike. */
	@Test
	public void oddOrderRefusalsAreShown() throws Exception {
		// The server is started first so its URL is known. The initializer then points both the v1
		// and v2 controllers at it.
		String url = answer(200, "");
		WebService service = new WebService() {
			{
				webServiceController = new WebServiceController(url);
				webServiceControllerV2 = new WebServiceController(url);
			}
		};
		// The orders run with a selected merchant set, and finally clears it so later tests start
		// without one.
		AppContext.selectedMerchant = new SiMerchant();
		AppContext.selectedMerchant.merchantId = "1001";
		try {
			// ERROR_CODE "E12" is not a number, yet the message and its title still reach the
			// user.
			answer(200, new JSONObject().put("ERROR", "Card declined").put("ERROR_CODE", "E12").put("TEXT_TITLE", "Payment").toString());
			service.purchaseOrder(new ArrayList<OrderedItem>(), "15", "", "cash");
			waitFor(() -> shows("Card declined"));
			assertEquals("Payment", title(ShadowAlertDialog.getLatestAlertDialog()));

			answer(200, new JSONObject().put("ERROR", "Card expired").put("ERROR_CODE", "E13").put("TEXT_TITLE", "Payment").toString());
			service.purchaseOrderApiv2("c1", "1700000000", "", "cash");
			waitFor(() -> shows("Card expired"));

			// A body that is a bare JSON string is shown with the "Unexpected server error: "
			// prefix.
			answer(200, "\"Orders are paused\"");
			service.purchaseOrder(new ArrayList<OrderedItem>(), "15", "", "cash");
			waitFor(() -> shows("Unexpected server error: Orders are paused"));

			answer(200, "\"Try again later\"");
			service.purchaseOrderApiv2("c1", "1700000000", "", "cash");
			waitFor(() -> shows("Unexpected server error: Try again later"));
		} finally {
			AppContext.selectedMerchant = null;
		}
	}

	@Test
	public void aFailedCallTellsItsDelegateAndTheUser() {
		// Single-element arrays let the anonymous delegate store values the test reads afterwards.
		final Object[] failed = new Object[1];
		final boolean[] told = new boolean[1];
		WebService service = new WebService();
		service.delegate = new WebServiceDelegate() {
			public void serviceSucceededWithObject(WebService webService, Object object) {
				// A success callback from either call fails the test.
				throw new AssertionError("succeeded with " + object);
			}

			public void serviceFailedWithObject(Object object) {
				failed[0] = object;
				told[0] = true;
			}
		};

		// An error body: the delegate gets it, the user sees its message.
		service.createUser("not-an-email", "secret", "Guest", "User");
		waitFor(() -> told[0]);
		assertEquals("Please enter a valid email address.", ((JSONObject) failed[0]).optString("ERROR"));
		assertEquals("Please enter a valid email address.", message(ShadowAlertDialog.getLatestAlertDialog()));

		// A refused sign-in (401): the delegate gets nothing, the user sees that it failed.
		told[0] = false;
		service.getSession("demo@example.com", "wrong");
		waitFor(() -> told[0]);
		assertNull(failed[0]);
		assertEquals("Login Failed", message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
