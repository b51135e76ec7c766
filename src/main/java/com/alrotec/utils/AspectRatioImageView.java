/*
 * Overrides only measuring, while loading and drawing are inherited; each measure pass recomputes
 * the height from whichever drawable is current.
 */
package com.alrotec.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.alrotec.widget.WebImageView;

/**
 * Fills the width it is given and takes the height that keeps its picture's aspect ratio. The
 * URL loading comes from WebImageView.
 */
public class AspectRatioImageView extends WebImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A picture with no size of its own (none, or a color) is measured as a plain ImageView.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // The spec's size is taken whatever its mode, so under UNSPECIFIED it may be 0 and the
            // view then measures 0 by 0.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer division rounds down, so a 400 x 300 picture given 1080 px gives 1080 * 300
            // / 400 = 810; the product has to fit in an int.
            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
