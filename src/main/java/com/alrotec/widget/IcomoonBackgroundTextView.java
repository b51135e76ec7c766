/*
 * Inflates a two-text-view layout into this frame and exposes both views publicly so callers set
 * each layer's text and style directly.
 */
package com.alrotec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrotec.R;

/**
 * This is a convenience layout that draws layered text.
 */
public class IcomoonBackgroundTextView extends FrameLayout {

	/**
	 * Assigned in the two-argument constructor, which the one-argument constructor delegates to
	 * with null attributes.
	 */
	public TextView foregroundView, backgroundView;

	public IcomoonBackgroundTextView(Context context) {
		this(context, null);
	}

	public IcomoonBackgroundTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.icomoon_background_text_view, this);

		backgroundView = (TextView) findViewById(R.id.backgroundView);
		foregroundView = (TextView) findViewById(R.id.foregroundView);
	}

}
