// Stand-in for the kankan android-wheel NumericWheelAdapter, not the real library: one row per number from min to max.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

public class NumericWheelAdapter extends ArrayAdapter<Integer> {

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context, android.R.layout.simple_list_item_activated_1);
		for (int value = minValue; value <= maxValue; value++) {
			add(value);
		}
	}
}
