/*
 * Shows a wheel of pickup times that starts one minute past the selected merchant's lead time from
 * now, then hands the chosen position back to the calling screen. onCreate fills the wheel through
 * initPickupTimeWheel. Cancel closes the screen without setting a result. The set button reads the
 * wheel's current item, puts it into the calling intent and finishes with RESULT_OK.
 */
package com.alrotec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;

import com.alrotec.AppContext;
import com.alrotec.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SetpickupTimeActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final int START_YEAR = 11;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setpickup_time);

		initPickupTimeWheel(R.id.pickupTime);

		View cancel = this.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}
		});

		View setPickupTimeButton = this.findViewById(R.id.setPickupTime);
		setPickupTimeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = getIntent();
				// The wheel is looked up again by id rather than kept in a field, so this has to
				// be the same id that initPickupTimeWheel filled.
				WheelView wheel = getWheel(R.id.pickupTime);
				int index = wheel.getCurrentItem();
				// Returns the chosen entry's 1-based position to the caller as a string, so the
				// first entry gives "1".
				intent.putExtra("month", index + 1 + "");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void initPickupTimeWheel(int id)
	{
		WheelView wheel = getWheel(id);
        ArrayList<String> lst = new ArrayList<String>();
        String[] month = { "km/h", "m/h", "m/s" };

        // The "hh:mm a" pattern shows a 12-hour time with an AM/PM marker and no date, so a list
        // that runs past midnight carries on from 12:00 AM.
        java.text.SimpleDateFormat myformat = new java.text.SimpleDateFormat("hh:mm a");
        Date newTime = new Date();
        // leadTime is parsed as a whole number of minutes, so a non-numeric value throws
        // NumberFormatException here. The extra minute means that at 10:00 with a lead time of 15,
        // the first entry is 10:16 AM.
        int leadtime = Integer.parseInt(AppContext.selectedMerchant.leadTime);
        leadtime = leadtime +1;

        // Minute counts past 59 roll over into the hour through Date's lenient normalisation.
        newTime.setMinutes(newTime.getMinutes()+leadtime);
        String fine = myformat.format(newTime);
        lst.add(fine);
        // Ninety more one-minute steps follow, giving 91 entries. In the example above they end at
        // 11:46 AM.
        for (int i=0; i< 90;i++){
            newTime.setMinutes(newTime.getMinutes()+1);
            String item = myformat.format(newTime);
            lst.add(item);
        }
        // The list is copied into an array because ArrayWheelAdapter is built from one.
        String result[] = new String[lst.size()];
        int i = 0;
        for (String s : lst) {
            result[i++] = s;
        }
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, result);
		wheel.setViewAdapter(adapter);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}


	private WheelView getWheel(int id)
	{
		return (WheelView) findViewById(id);
	}

}
