/*
 * Serves the web-host routes from StubServer's memory: get_auth_token maps a random UUID to the
 * signed-in user in webTokens, which settings/charity later looks up to show or flip
 * charity_round_up; feedback shows a form, then stores posted non-blank messages with a received
 * time.
 */
package com.alrotec.stubserver;

import static com.alrotec.stubserver.StubServer.html;

import com.alrotec.stubserver.StubServer.Reply;
import com.alrotec.stubserver.StubServer.User;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** The web host (AppContext.webHostURL): the charity token, and the feedback and charity pages that WebActivity shows. */
class WebHost {

	static Reply handle(StubServer s, String method, String path, Map<String, String> q, User u) throws Exception {
		boolean post = method.equals("POST");
		if (path.equals("auth/get_auth_token")) {
			if (u == null) {
				return StubServer.unauthorized();
			}
			String token = UUID.randomUUID().toString();
			s.webTokens.put(token, u);
			return StubServer.json(200, new JSONObject().put("auth_token", token));
		}
		String back = q.containsKey("back_url") ? q.get("back_url") : "";
		// WebActivity closes when it is sent to the back_url.
		String backLink = "<p><a href=\"" + esc(back) + "\">Back to the app</a></p>";
		if (path.equals("feedback") && !post) {
			StringBuilder form = new StringBuilder("<form method=\"post\" action=\"feedback\">");
			for (String key : new String[] {"skin", "version", "device", "back_url"}) {
				form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(esc(q.containsKey(key) ? q.get(key) : "")).append("\">");
			}
			form.append("<textarea name=\"message\"></textarea><button type=\"submit\">Send</button></form>");
			return html(200, "Feedback", form + backLink);
		} else if (path.equals("feedback")) {
			if (!q.containsKey("message") || q.get("message").trim().isEmpty()) {
				return html(200, "Feedback", "<p>Please write a message.</p>" + backLink);
			}
			s.feedback.put(new JSONObject(q).put("received", StubServer.now()));
			return html(200, "Thank you", "<p>Thank you for your feedback.</p>" + backLink);
		} else if (path.equals("settings/charity")) {
			User owner = s.webTokens.get(q.get("auth_token"));
			if (owner == null) {
				return html(401, "Donations", "<p>Please sign in again.</p>" + backLink);
			}
			if (post && q.containsKey("round_up")) {
				owner.info.put("charity_round_up", q.get("round_up").equals("Y") ? "Y" : "N");
			}
			boolean on = owner.info.optString("charity_round_up", "N").equals("Y");
			return html(200, "Donations", "<p>Round up each order for charity: <b>" + (on ? "on" : "off") + "</b></p>"
					+ "<form method=\"post\" action=\"charity\"><input type=\"hidden\" name=\"auth_token\" value=\"" + esc(q.get("auth_token"))
					+ "\"><input type=\"hidden\" name=\"back_url\" value=\"" + esc(back) + "\"><input type=\"hidden\" name=\"round_up\" value=\""
					+ (on ? "N" : "Y") + "\"><button type=\"submit\">Turn " + (on ? "off" : "on") + "</button></form>" + backLink);
		}
		return html(404, "Not found", "");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
