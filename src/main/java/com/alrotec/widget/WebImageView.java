/*
 * Starts one background task per setImageUrl call and applies its bitmap on the main thread only
 * if the view still wants that URL. No task is cancelled, so earlier downloads run to the end and
 * their results are discarded.
 */
package com.alrotec.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that loads its picture from a URL off the main thread.
 */
public class WebImageView extends ImageView {

	/**
	 * The URL last asked for. A load that finishes after another URL or a placeholder was set is
	 * dropped, so a reused list row shows its own picture.
	 */
	private String imageUrl;

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shown until a picture loads.
	 */
	public void setPlaceholderImage(int resId) {
		// Clearing the URL makes any download still running fail the check in onPostExecute.
		imageUrl = null;
		setImageResource(resId);
	}

	/**
	 * The current picture stays when the URL cannot be read or decoded.
	 */
	public void setImageUrl(final String url) {
		imageUrl = url;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						// decodeStream gives null for data that is not an image, which
						// onPostExecute treats like a failed read.
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// Only IOException is caught; a malformed URL lands here too, as
					// MalformedURLException extends IOException.
					Log.w("WebImageView", "Could not load " + url + ": " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// If a view is given URL A then URL B and A finishes last, A no longer equals
				// imageUrl and its bitmap is dropped.
				if (bitmap != null && url.equals(imageUrl)) {
					setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
