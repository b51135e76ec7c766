/*
 * Inflates a one-button layout into this frame and keeps the button in a public field so callers
 * can reach it directly.
 */
package com.alrotec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.alrotec.R;

public class FavoriteMenuItemView extends FrameLayout {
	
	/**
	 * Assigned in the two-argument constructor, which the one-argument constructor delegates to
	 * with null attributes.
	 */
	public ImageButton favoriteButton;

	public FavoriteMenuItemView(Context context) {
		this(context, null);
	}

	public FavoriteMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.favorite_menu_item_view, this);
		
		favoriteButton = (ImageButton) findViewById(R.id.favoriteButton);
	}

}
