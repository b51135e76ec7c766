/*
 * Shows a Preference whose bound row draws its title and summary in one color resource on each
 * bind.
 */
package com.alrotec.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;

public class BrandedPreference extends Preference {

    public BrandedPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BrandedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandedPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The color is read through the static AppContext.baseContext, not this preference's
        // context, so that field must be set before any row binds.
        int color = AppContext.baseContext.getResources().getColor(R.color.YUM_SECTION_FONT_COLOR);

        TextView title = (TextView)view.findViewById(android.R.id.title);
        title.setTextColor(color);

        TextView summary = (TextView)view.findViewById(android.R.id.summary);
        summary.setTextColor(color);
    }
}
