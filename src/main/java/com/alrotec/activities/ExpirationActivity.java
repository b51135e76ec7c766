/*
 * Lets the user pick a card expiration month and a two-digit year on two scrolling wheels, then
 * returns both to the caller as strings in the result intent.
 */
package com.alrotec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;

import com.alrotec.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class ExpirationActivity extends BaseActivity {

	/**
	 * Two-digit current year, such as 25. It is written in onCreate before initYearWheel reads it
	 * as the year wheel's first value, so those two steps must stay in that order.
	 */
	private static int START_YEAR;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int currentYear = new GregorianCalendar().get(Calendar.YEAR);
		START_YEAR = currentYear - 2000;
		setContentView(R.layout.passw_layout);
		initMonthWheel(R.id.passw_1);
		initYearWheel(R.id.passw_2);
		
		Button mix = (Button) findViewById(R.id.btn_mix);
		mix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnedIntent = getIntent();
				WheelView wheel = getWheel(R.id.passw_1);
				int month = wheel.getCurrentItem();
				// Wheel indexes start at 0, so index 0 is returned as "1" and index 11 as "12".
				returnedIntent.putExtra("month", (month + 1) + "");
				wheel = getWheel(R.id.passw_2);
				int year = wheel.getCurrentItem();
				// The index is an offset from START_YEAR. With START_YEAR 25, index 3 is returned
				// as "28".
				returnedIntent.putExtra("year", (START_YEAR + year) + "");
				// The extras go on the intent that started this screen, and the result code is
				// RESULT_FIRST_USER rather than RESULT_OK.
				setResult(RESULT_FIRST_USER, returnedIntent);
				finish();
			}
		});
	}
	
	private void initMonthWheel(int id) {
		WheelView wheel = getWheel(id);
		wheel.setViewAdapter(new NumericWheelAdapter(this,1, 12));
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}

	private void initYearWheel(int id) {
		WheelView wheel = getWheel(id);
		wheel.setViewAdapter(new NumericWheelAdapter(this,START_YEAR, 44));
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}

	private WheelView getWheel(int id) {
		return (WheelView) findViewById(id);
	}
}
