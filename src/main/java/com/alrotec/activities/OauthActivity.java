/*
 * Runs an OAuth sign-in inside a WebView at AppContext.oathServer() under /auth/<service>. URL
 * loads and page starts are passed through checkResult, which watches the last path segment for
 * "success" or "failure". On success the service is marked active, and either outcome closes the
 * activity. HTTP auth challenges from the sign-in host are answered with the stored username and
 * password.
 */
package com.alrotec.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrotec.AppContext;
import com.alrotec.R;

public class OauthActivity extends BaseActivity {
	
	/**
	 * Static, so the caller must set it before starting this activity. onCreate and checkResult
	 * both read it.
	 */
	public static String service;
	
	/**
	 * Set once a result URL is seen, so that a page finishing afterwards does not make the WebView
	 * visible again.
	 */
	private boolean done;

	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.webview);
		
		final WebView myWebView = (WebView) findViewById(R.id.webview);
		myWebView.savePassword(AppContext.oathServer(), AppContext.username, AppContext.getPassword());
		
		String webBase = "https://" +  AppContext.oathServer() + "/auth/" + service;
		final String authHost = Uri.parse(webBase).getHost();
		myWebView.loadUrl(webBase);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setWebViewClient(new WebViewClient() {
		    

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("Alrotec Oauth", url);
				// Returning true for a result URL stops the WebView from loading it, since the
				// activity is already finishing.
				return checkResult(url);
			}

			@Override
		    public void onLoadResource(WebView view, String url) {
		    	Log.e("Alrotec Oauth" , "Loading " + url);
		    }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e("Alrotec Oauth", "Starting " + url );
				// Also checked at page start, because the first loadUrl and some redirects never
				// reach shouldOverrideUrlLoading.
				checkResult(url);
			}

			
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				Log.e( "Alrotec Oauth", "Handling " + host + "**" + realm );
				// Credentials are given only to the host of the sign-in URL. Any other host falls
				// through to the default handler.
				if (host != null && host.equalsIgnoreCase(authHost)) {
					handler.proceed(AppContext.username, AppContext.getPassword());
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("Alrotec Oauth", "On Page Finished " + url );
				if (!OauthActivity.this.done) {
					Log.e("Alrotec Oauth", "Setting web view visible" );
					myWebView.setVisibility(View.VISIBLE);
				}
			}

		    
		});
		
	}
	

	private boolean checkResult(String url) {
		
		Uri result = Uri.parse(url);
		// Example: a path ending in "/auth/twitter/success" has the last segment "success". Any
		// other segment returns false and loading continues.
		if ("success".equals(result.getLastPathSegment())) {
			AppContext.setServiceActive(service);
			done = true;
			finish();
			return true;
		} else if ("failure".equals(result.getLastPathSegment())) {
			done = true;
			AppContext.simpleAlertWithTitleAndMessage("Error", "Failed to authenticate");
			finish();
			return true;
		}
		return false;
	}
}
