/*
 * A cell showing one unlocked flair from a JSON object, with a share button. populate fills the
 * title, unlock date, description and remote image. The share button starts SharingView with a
 * message built from the title currently shown, so it reflects the last populate call.
 */
package com.alrotec.widget;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotec.R;
import com.alrotec.activities.SharingView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FlairCell extends RelativeLayout {
	
	/**
	 * One static formatter shared by every cell, producing month/day/year text.
	 */
	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("MM/dd/yyyy");

	private WebImageView webImage;
	private TextView title, unlockedOn, description;

	private OnClickListener onShareClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Context context = getContext();
			Intent sharingIntent = new Intent(context, SharingView.class);

			sharingIntent.putExtra("ShowLocation", false);
			// Location is turned off for this share, and the message embeds the current title
			// text.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, "I just unlocked " + title.getText().toString() + " flair in the @ExampleOrders Android app");
			context.startActivity(sharingIntent);
		}
	};

	public FlairCell(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.flair_cell, this);
		webImage = (WebImageView) findViewById(R.id.webImage);
		title = (TextView) findViewById(R.id.title);
		unlockedOn = (TextView) findViewById(R.id.unlockedOn);
		description = (TextView) findViewById(R.id.description);
		
		findViewById(R.id.shareButton).setOnClickListener(onShareClickListener);
	}

	public void populate(JSONObject flair) {
		// optLong and optString return 0 and an empty string for missing keys, so a missing
		// created time shows the epoch date rather than failing. The seconds value is scaled to
		// milliseconds; for example, 90 becomes 90,000.
		long date = flair.optLong("created");
		// "created" is in seconds
		Date unlockedDate = new Date(date * DateUtils.SECOND_IN_MILLIS);
		title.setText(flair.optString("get_badge_name"));
		unlockedOn.setText("Unlocked on " + DateFormat.format(unlockedDate));
		description.setText(flair.optString("unlocked_flair_description"));
		webImage.setImageUrl(flair.optString("high_res_url"));
	}

}
