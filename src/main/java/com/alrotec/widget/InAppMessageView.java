/*
 * A message banner with a title, text and either a local or a remote image. Each setInfo overload
 * switches which image view is visible before filling the text. When enabled by
 * setShowRewardOnClick, a tap on the message area asks the hosting activity to toggle its reward
 * view.
 */
package com.alrotec.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotec.R;
import com.alrotec.activities.BaseActivity;

public class InAppMessageView extends FrameLayout {

	private TextView titleText, messageText;
	private WebImageView webImageView;
	private ImageView imageView;
	
	private boolean showRewardOnClick = false;
	
	private static final String TAG = "InAppMessageView";

	public InAppMessageView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.in_app_message, this);
		titleText = (TextView) findViewById(R.id.title);
		messageText = (TextView) findViewById(R.id.message);
		webImageView = (WebImageView) findViewById(R.id.webImage);
		imageView = (ImageView) findViewById(R.id.image);

		View messageContainer = findViewById(R.id.messageContainer);
		messageContainer.setClickable(true);
		messageContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cast requires the view's context to be a BaseActivity. The flag starts
				// false, so taps do nothing until it is enabled.
				if (showRewardOnClick) {
					((BaseActivity) getContext()).toggleRewardrView(false);
				}
			}
		});
	}
	
	public void setShowRewardOnClick(boolean aShouldOpen) {
		showRewardOnClick = aShouldOpen;
	}

	private void toggleImageViews(boolean aUseWebImg) {
		// After each call exactly one of the two image views is visible.
		imageView.setVisibility(aUseWebImg ? View.GONE : View.VISIBLE);
		webImageView.setVisibility(!aUseWebImg ? View.GONE : View.VISIBLE);
	}

	public void setInfo(String title, String message, int drawableId) {
		toggleImageViews(false);
		titleText.setText(title);
		messageText.setText(message);
		imageView.setImageResource(drawableId);
	}

	public void setInfo(String title, String message, String logoUrl) {
		toggleImageViews(true);
		
		titleText.setText(title);
		messageText.setText(message);
		// An empty or null URL is logged, and the remote image view stays visible without a new
		// URL being set here.
		if (!TextUtils.isEmpty(logoUrl)) {
			webImageView.setImageUrl(logoUrl);
		} else {
			Log.e(TAG, "Can't have an empty/null url!");
		}
	}

}
