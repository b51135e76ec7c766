/*
 * Loads the URL from the intent's data in a JavaScript-enabled WebView. It closes itself when a
 * navigation targets a URL containing the back URL passed as EXTRA_STREAM, or two seconds after a
 * page whose URL contains "thank_you" finishes loading. While a page loads, AppContext shows a
 * loading status. If either the data or the back URL is missing, a toast is shown and the activity
 * finishes.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alrotec.AppContext;

public class WebActivity extends Activity {

	private WebView mWebView;
	private String mBackUrl;

	private WebViewClient mClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL. Returning false lets it load
			// as normal.
			boolean success = false;
			// This is a substring match, so any URL that contains the back URL anywhere closes the
			// screen. mBackUrl is non-null here because onCreate only loads a page when it was
			// supplied.
			if (url.contains(mBackUrl)) {
				finish();
				success = true;
			}
			return success;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			AppContext.setCurrentStatus("Loading Page", WebActivity.this);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// An empty status clears the loading message set in onPageStarted.
			AppContext.setCurrentStatus("", WebActivity.this);

			if (url.contains("thank_you")) {
				// onPageFinished runs on the UI thread, so the Handler posts back to that thread.
				// The page stays on screen for 2000 ms before the activity closes.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the web view.
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The client is attached before loadUrl, so redirects on the very first load are
		// intercepted too.
		mWebView.setWebViewClient(mClient);

		// Process intent and start up the web view.
		Intent callingIntent = this.getIntent();
		mBackUrl = callingIntent.getStringExtra(Intent.EXTRA_STREAM);
		Uri content = callingIntent.getData();

		if (content != null && mBackUrl != null) {
			mWebView.loadUrl(content.toString());
		} else {
			Toast.makeText(this, "Invalid Web Request", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}
}
