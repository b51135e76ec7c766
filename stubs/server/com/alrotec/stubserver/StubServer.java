package com.alrotec.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's vendor web server, which can't be had: one local port serves every base
 * the app uses (AppContext's webServiceURL "app2/phone/", webServiceURLV2 "app2/apiv2/",
 * vioWebServiceURL "v1/", rewardrWebServiceUrl "api/", webHostURL "", and the landing carousel's
 * images under "com.alrotec.products/"). Only the calls the app makes are answered, from the
 * seed data in seed.json and what the app sends; state is kept in memory.
 */
public class StubServer {

	/** The credentials AppContext.admin_username/admin_password send for new accounts. */
	static final String ADMIN = "admin:welcome";

	private final HttpServer server;
	final JSONObject seed;
	final Map<String, JSONObject> stores = new HashMap<String, JSONObject>();
	final Map<String, JSONObject> menus = new HashMap<String, JSONObject>();
	final Map<String, User> users = new HashMap<String, User>();
	final Map<String, Cart> carts = new HashMap<String, Cart>();
	final Map<String, String> vaultTokens = new HashMap<String, String>();
	final Map<String, JSONObject> vaultCards = new HashMap<String, JSONObject>();
	final Map<String, User> webTokens = new HashMap<String, User>();
	final Map<String, User> claimedCards = new HashMap<String, User>();
	final JSONArray feedback = new JSONArray();
	int nextId = 1000;

	/** A mistake of the user's: answered in the error shape the app checks. */
	static class Mistake extends Exception {
		final int code;
		Mistake(String message) {
			this(message, 10);
		}
		Mistake(String message, int code) {
			super(message);
			this.code = code;
		}
	}

	/** A reply: status, content type and body. */
	static class Reply {
		final int status;
		final String type;
		final byte[] body;
		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static class User {
		final JSONObject info = new JSONObject();
		String password;
		String vio;
		String lastFour;
		JSONObject push;
		int points;
		int lifetime;
		int usd;
		final JSONArray addresses = new JSONArray();
		final JSONArray favorites = new JSONArray();
		final JSONArray history = new JSONArray();
		final JSONArray shares = new JSONArray();
		String id() {
			return info.optString("user_id");
		}
	}

	static class Cart {
		User user;
		Pricing.Totals totals;
		JSONObject order;
		boolean ordered;
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8321);
		System.out.println("http://127.0.0.1:" + s.port() + "/");
	}

	private StubServer(int port) throws IOException {
		try {
			seed = new JSONObject(readSeed());
			JSONArray a = seed.getJSONArray("stores");
			for (int i = 0; i < a.length(); i++) {
				stores.put(a.getJSONObject(i).getString("merchant_id"), a.getJSONObject(i));
			}
			a = seed.getJSONArray("menus");
			for (int i = 0; i < a.length(); i++) {
				menus.put(a.getJSONObject(i).getString("menu_id"), a.getJSONObject(i));
			}
			a = seed.getJSONArray("users");
			for (int i = 0; i < a.length(); i++) {
				JSONObject u = a.getJSONObject(i);
				User user = newUser(u.getString("email"), u.getString("password"));
				updateUser(user, u);
				if (u.has("card")) {
					// A card saved in the vault before; its expiry may have passed since.
					vaultCards.put(user.info.getString("uuid"), u.getJSONObject("card"));
					user.lastFour = u.getJSONObject("card").getString("last_four");
				}
			}
		} catch (JSONException | Mistake e) {
			throw new IOException("Bad seed.json: " + e.getMessage(), e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private static String readSeed() throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/seed.json");
		if (in == null) {
			in = new FileInputStream("stubs/server/seed.json");
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** This server's address, for the absolute links it hands out. */
	String base() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** For tests: a user as the server holds it (its session, "push", the push setting last sent, "shares" and "favorites"), or null. */
	public synchronized JSONObject user(String email) throws JSONException {
		User u = users.get(email.toLowerCase(Locale.US));
		return u == null ? null : session(u).put("push", u.push).put("shares", u.shares).put("favorites", u.favorites);
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			synchronized (this) {
				reply = route(ex);
			}
		} catch (Exception e) {
			// A body the server can't read is the sender's fault: 400, never a 5xx.
			e.printStackTrace();
			reply = json(400, error(new Mistake("Bad request: " + e.getMessage(), 400)));
		}
		if (reply.type != null) {
			ex.getResponseHeaders().set("Content-Type", reply.type);
		}
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
		if (!head) {
			ex.getResponseBody().write(reply.body);
		}
		ex.close();
	}

	private Reply route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject(form(text));
		if (!text.trim().startsWith("{")) {
			query.putAll(form(text));
		}
		String auth = credentials(ex);
		User user = userFor(auth);
		try {
			if (path.startsWith("/app2/phone/")) {
				return V1.handle(this, method, path.substring(12), query, body, user, auth);
			} else if (path.startsWith("/app2/apiv2/")) {
				return V2.handle(this, method, path.substring(12), body, user, auth);
			} else if (path.startsWith("/v1/")) {
				return vault(method, path.substring(4), body, auth);
			} else if (path.equals("/api/share") && method.equals("POST")) {
				return share(body, user);
			} else if (path.startsWith("/com.alrotec.products/")) {
				return carousel(path);
			} else if (path.startsWith("/menu-photos/")) {
				return menuPhoto(path);
			} else if (path.equals("/_svc/linkgenerator")) {
				// The map link generator (a third party's) the order confirmation's Directions opens.
				return json(200, new JSONObject().put("links", new JSONObject().put("main_short", "https://www.mapquest.com/?q=" + query.get("q"))));
			} else {
				return WebHost.handle(this, method, path.substring(1), query, user);
			}
		} catch (Mistake m) {
			return json(200, error(m));
		}
	}

	// ---- shared helpers ----

	static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	/** "user:password" from a Basic Authorization header, or null. */
	static String credentials(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		// The app's Base64 may wrap lines, so the MIME decoder, which skips them, is used.
		return new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
	}

	User userFor(String auth) {
		if (auth == null || auth.indexOf(':') < 0) {
			return null;
		}
		User user = users.get(auth.substring(0, auth.indexOf(':')).toLowerCase(Locale.US));
		return user != null && user.password.equals(auth.substring(auth.indexOf(':') + 1)) ? user : null;
	}

	User userById(String id) {
		for (User u : users.values()) {
			if (u.id().equals(id)) {
				return u;
			}
		}
		return null;
	}

	static Reply json(int status, Object body) {
		return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Reply html(int status, String title, String content) {
		String page = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>";
		return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject error(Mistake m) {
		try {
			return new JSONObject().put("ERROR", m.getMessage()).put("ERROR_CODE", String.valueOf(m.code)).put("TEXT_TITLE", "Error");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static Reply unauthorized() throws JSONException {
		return json(401, error(new Mistake("Please sign in.", 401)));
	}

	static Reply notFound() throws JSONException {
		return json(404, error(new Mistake("Not found.", 404)));
	}

	static int cents(String dollars) {
		return (int) Math.round(Double.parseDouble(dollars) * 100);
	}

	static String dollars(int cents) {
		return String.format(Locale.US, "%s%d.%02d", cents < 0 ? "-" : "", Math.abs(cents) / 100, Math.abs(cents) % 100);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** Miles between two points (haversine). */
	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	JSONObject promo(String code) throws JSONException {
		JSONArray promos = seed.getJSONArray("promos");
		for (int i = 0; i < promos.length(); i++) {
			if (promos.getJSONObject(i).getString("promo_key_word").equalsIgnoreCase(code.trim())) {
				return promos.getJSONObject(i);
			}
		}
		return null;
	}

	// ---- users ----

	User newUser(String email, String password) throws Mistake, JSONException {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Mistake("Please enter a valid email address.");
		}
		if (users.containsKey(email.toLowerCase(Locale.US))) {
			throw new Mistake("An account already exists for " + email + ".");
		}
		if (password == null || password.length() < 4) {
			throw new Mistake("Passwords need at least 4 characters.");
		}
		User u = new User();
		u.info.put("user_id", newId());
		u.info.put("uuid", UUID.randomUUID().toString());
		u.info.put("email", email);
		u.info.put("created", String.valueOf(System.currentTimeMillis() / 1000));
		u.password = password;
		u.vio = "vio" + u.id() + ":" + UUID.randomUUID().toString().substring(0, 12);
		users.put(email.toLowerCase(Locale.US), u);
		return u;
	}

	/**
	 * Applies the fields of a create or update body (CreateAccount, the loyalty screens, the card
	 * save). Everything is checked first, so a mistake changes nothing.
	 */
	void updateUser(User u, JSONObject b) throws Mistake, JSONException {
		String email = b.optString("email", u.info.getString("email"));
		boolean newEmail = !email.equalsIgnoreCase(u.info.getString("email"));
		if (newEmail && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Mistake("Please enter a valid email address.");
		}
		if (newEmail && users.containsKey(email.toLowerCase(Locale.US))) {
			throw new Mistake("An account already exists for " + email + ".");
		}
		if (b.has("password") && b.getString("password").length() < 4) {
			throw new Mistake("Passwords need at least 4 characters.");
		}
		if (b.has("contact_no") && b.getString("contact_no").replaceAll("\\D", "").length() != 10) {
			throw new Mistake("Please enter a 10 digit phone number.");
		}
		String number = b.optString("loyalty_number");
		JSONObject card = null;
		if (!number.isEmpty() && !number.equals(u.info.optString("loyalty_number"))) {
			// A card of the seed's loyalty program is checked by its PIN; a number sent without a PIN is just kept.
			JSONArray cards = seed.getJSONArray("loyalty_cards");
			for (int i = 0; i < cards.length(); i++) {
				if (cards.getJSONObject(i).getString("loyalty_number").equals(number)) {
					card = cards.getJSONObject(i);
				}
			}
			if (b.has("pin") && card == null) {
				throw new Mistake("We could not find loyalty card " + number + ".");
			}
			if (b.has("pin") && !card.getString("pin").equals(b.getString("pin"))) {
				throw new Mistake("That PIN does not match loyalty card " + number + ".");
			}
			if (card != null && claimedCards.containsKey(number)) {
				throw new Mistake("Loyalty card " + number + " belongs to another account.");
			}
		}
		boolean createLoyalty = b.optString("create_loyalty_account").equals("true");
		if (createLoyalty && u.info.has("loyalty_number")) {
			throw new Mistake("You already have a loyalty account.");
		}
		// The token the card vault gave this user; it is good for one use.
		String token = b.optString("credit_card_token_single_use", null);
		if (token != null && !u.info.getString("uuid").equals(vaultTokens.get(token))) {
			throw new Mistake("Your card could not be confirmed. Please enter it again.");
		}

		if (newEmail) {
			users.remove(u.info.getString("email").toLowerCase(Locale.US));
			users.put(email.toLowerCase(Locale.US), u);
			u.info.put("email", email);
		}
		if (b.has("password")) {
			u.password = b.getString("password");
		}
		for (String key : new String[] {"first_name", "last_name", "contact_no", "group_airport_employee", "marketing_email_opt_in", "birthday", "zipcode", "device_id", "loyalty_phone_number"}) {
			if (b.has(key)) {
				u.info.put(key, b.get(key).toString());
			}
		}
		if (card != null) {
			claimedCards.put(number, u);
			u.points += card.getInt("points");
			u.lifetime += card.getInt("points");
			u.usd += cents(card.getString("usd"));
			// The card's balance comes over as a transaction of the loyalty history.
			u.history.put(new JSONObject().put("transaction_date", now()).put("transaction_type", "Card")
					.put("description", "Card " + number + " linked").put("points_added", "+" + card.getInt("points"))
					.put("balance", String.valueOf(u.points)).put("amount", "+" + card.getInt("points")));
		}
		if (!number.isEmpty()) {
			u.info.put("loyalty_number", number);
		}
		if (createLoyalty) {
			u.info.put("loyalty_number", "7002" + String.format("%06d", Integer.parseInt(u.id())));
		}
		if (token != null) {
			vaultTokens.remove(token);
			u.lastFour = vaultCards.get(u.info.getString("uuid")).getString("last_four");
		}
	}

	/** The user as the app's session reads it (keys are the session's fields in snake_case). */
	JSONObject session(User u) throws JSONException {
		JSONObject s = new JSONObject(u.info.toString());
		s.remove("device_id");
		s.put("last_four", u.lastFour);
		s.put("credit_card_saved_in_vault", u.lastFour != null);
		s.put("points_current", String.valueOf(u.points));
		s.put("points_lifetime", String.valueOf(u.lifetime));
		s.put("charity_active", seed.getJSONObject("charity").getString("charity_active"));
		s.put("skin_charity_info", seed.getJSONObject("charity"));
		s.put("delivery_locations", u.addresses);
		if (u.info.has("loyalty_number")) {
			String number = u.info.getString("loyalty_number");
			s.put("brand_loyalty", new JSONObject().put("loyalty_number", number).put("barcode_number", number)
					.put("qrcode_number", number).put("loyalty_points", String.valueOf(u.points)).put("usd", dollars(u.usd))
					.put("loyalty_attributes", new JSONArray()).put("loyalty_transactions", u.history));
		}
		return s;
	}

	// ---- the card vault (v1/) ----

	private Reply vault(String method, String path, JSONObject body, String auth) throws JSONException {
		User u = null;
		for (User each : users.values()) {
			if (each.vio.equals(auth)) {
				u = each;
			}
		}
		if (u == null) {
			return json(401, new JSONObject().put("errors", new JSONObject().put("credentials", new JSONObject().put("vault", new JSONArray().put("are not valid")))));
		}
		String uuid = u.info.getString("uuid");
		boolean add = method.equals("POST") && path.equals("credit_cards");
		if (!add && !(method.equals("PUT") && path.equals("credit_cards/" + uuid))) {
			return notFound();
		}
		JSONObject card = body.optJSONObject("credit_card");
		if (card == null) {
			card = new JSONObject();
		}
		JSONObject errors = new JSONObject();
		if (!card.optString("identifier").equals(uuid)) {
			errors.put("identifier", new JSONArray().put("does not match your account"));
		} else if (add && vaultCards.containsKey(uuid)) {
			errors.put("identifier", new JSONArray().put("is already in use"));
		} else if (!add && !vaultCards.containsKey(uuid)) {
			return json(404, new JSONObject().put("errors", new JSONObject().put("credit_card", new JSONObject().put("identifier", new JSONArray().put("has no card")))));
		}
		String number = card.optString("number").replaceAll("[\\s-]", "");
		if (!luhn(number)) {
			errors.put("number", new JSONArray().put("is invalid"));
		}
		int month = card.optString("month").matches("\\d{1,2}") ? Integer.parseInt(card.optString("month")) : 0;
		int year = card.optString("year").matches("\\d{2}|\\d{4}") ? Integer.parseInt(card.optString("year")) : -1;
		year = year >= 0 && year < 100 ? 2000 + year : year;
		int thisMonth = Integer.parseInt(new SimpleDateFormat("yyyyMM", Locale.US).format(new Date()));
		if (month < 1 || month > 12) {
			errors.put("month", new JSONArray().put("is invalid"));
		} else if (year * 100 + month < thisMonth) {
			errors.put("year", new JSONArray().put("is expired"));
		}
		if (!card.optString("cvv").matches("\\d{3,4}")) {
			errors.put("cvv", new JSONArray().put("is invalid"));
		}
		if (!card.optString("zip").matches("\\d{5}")) {
			errors.put("zip", new JSONArray().put("is invalid"));
		}
		if (errors.length() > 0) {
			return json(422, new JSONObject().put("errors", new JSONObject().put("credit_card", errors)));
		}
		String token = UUID.randomUUID().toString();
		vaultTokens.put(token, uuid);
		JSONObject saved = new JSONObject().put("identifier", uuid).put("last_four", number.substring(number.length() - 4))
				.put("month", month).put("year", year).put("credit_card_token_single_use", token);
		vaultCards.put(uuid, saved);
		return json(add ? 201 : 200, new JSONObject().put("data", new JSONObject().put("credit_card", saved)));
	}

	static boolean luhn(String number) {
		if (!number.matches("\\d{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	// ---- rewardr (api/) ----

	private Reply share(JSONObject body, User u) throws JSONException {
		if (u == null) {
			return unauthorized();
		}
		if (body.optString("message").trim().isEmpty()) {
			return json(422, error(new Mistake("Please write something to share.", 422)));
		}
		JSONArray to = new JSONArray();
		if (body.optString("post_to_facebook").equals("true")) {
			to.put("facebook");
		}
		if (body.optString("post_to_twitter").equals("true")) {
			to.put("twitter");
		}
		JSONObject shared = new JSONObject().put("share_id", newId()).put("message", body.getString("message"))
				.put("merchant_id", body.opt("merchant_id")).put("image_url", body.opt("image_url")).put("posted_to", to);
		u.shares.put(shared);
		return json(200, shared);
	}

	// ---- the menu's pictures: menu-photos/<item id>-<width>.png, a plain square of that width ----

	private Reply menuPhoto(String path) throws IOException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("/menu-photos/\\d+-(\\d{1,3})\\.png").matcher(path);
		if (!m.matches()) {
			return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
		int width = Integer.parseInt(m.group(1));
		BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	// ---- the landing carousel ----

	private Reply carousel(String path) throws IOException, JSONException {
		JSONArray colors = seed.getJSONArray("carousel_colors");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(".*/carousel_(\\d+)\\.png").matcher(path);
		if (!m.matches() || Integer.parseInt(m.group(1)) < 1 || Integer.parseInt(m.group(1)) > colors.length()) {
			return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
		BufferedImage image = new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(colors.getString(Integer.parseInt(m.group(1)) - 1)));
		g.fillRect(0, 0, 640, 320);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}
}
