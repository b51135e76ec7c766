/*
 * Shows the terms-of-service layout under a fixed title and paints the window with the app's
 * background colour.
 */
package com.alrotec.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.alrotec.R;

public class TOS extends BaseActivity
{

@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tos);
    setActionBarTitle("Terms of Service");
    getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.YUM_BACKGROUND_COLOR)));

}
}
