/*
 * Shows one unlockable reward as a list row with a title, description, points label, icons and
 * completion text. setReward fills these from a reward JSON object. A drawer view holds the
 * details, and setReward hides it. expand and collapse toggle the drawer, and isCollapsed reports
 * whether it is shown.
 */
package com.alrotec.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrotec.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlockableRewardCell extends LinearLayout {
	private TextView title, message, completed, points;
	private View drawer, offerIcon, flairIcon, socialIcon;
	
	public UnlockableRewardCell(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.unlockable_reward_cell, this);
		title = (TextView) findViewById(R.id.title);
		message = (TextView) findViewById(R.id.message);
		completed = (TextView) findViewById(R.id.completed);
		points = (TextView) findViewById(R.id.points);
		
		offerIcon = findViewById(R.id.offerIcon);
		flairIcon = findViewById(R.id.flairIcon);
		socialIcon = findViewById(R.id.socialIcon);
		
		drawer = findViewById(R.id.drawer);
	}
	
	public void setReward(JSONObject reward) {
		try {
			Log.i("TAG", reward.toString(2));
		} catch (JSONException e) {}
		// Each call first collapses the drawer and hides every optional view, so nothing from an
		// earlier reward stays visible; only what this reward needs is turned back on.
		collapse();
		points.setVisibility(View.GONE);
		offerIcon.setVisibility(View.GONE);
		flairIcon.setVisibility(View.GONE);
		socialIcon.setVisibility(View.GONE);
		
		// optInt returns 0 for a missing key, so the points label stays hidden; 50 shows "50pts".
		int pts = reward.optInt("get_these_points");
		if (pts > 0) {
			points.setText(String.valueOf(pts) + "pts");
			points.setVisibility(View.VISIBLE);
		}
		if (reward.optBoolean("social_offer")) {
			socialIcon.setVisibility(View.VISIBLE);
		}
		
		String badgeName = reward.optString("get_badge_name");
		
		// An offer takes precedence over a badge, and a badge over plain points; with neither, and
		// no points, the title reads "0 points!".
		if (reward.optInt("offer_id") > 0) {
			title.setText(reward.optString("offer_name"));
			offerIcon.setVisibility(View.VISIBLE);
		} else if (!TextUtils.isEmpty(badgeName)) {
			title.setText(badgeName);
			flairIcon.setVisibility(View.VISIBLE);
		} else {
			title.setText(String.valueOf(pts) + " points!");
		}
		
		message.setText(reward.optString("description"));
		
		JSONArray unlockDescriptionArray = reward.optJSONArray("unlock_description");
		// Only the first entry's "text" is shown; when the array is missing or empty, the
		// completed text is left as it was.
		if (unlockDescriptionArray != null && unlockDescriptionArray.length() != 0) {
			JSONObject unlockDescription = unlockDescriptionArray.optJSONObject(0);
			if (unlockDescription != null) {
				completed.setText(unlockDescription.optString("text"));
			}
		}
	}
	
	public boolean isCollapsed() {
		// isShown is also false when an ancestor is hidden or the view is detached, so the cell
		// then reports itself collapsed.
		return !drawer.isShown();
	}
	
	public void collapse() {
		drawer.setVisibility(View.GONE);
	}
	
	public void expand() {
		drawer.setVisibility(View.VISIBLE);
	}
}
