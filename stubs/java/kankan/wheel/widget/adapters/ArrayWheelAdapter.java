// Stand-in for the kankan android-wheel ArrayWheelAdapter, not the real library: one row per item.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ArrayWheelAdapter<T> extends ArrayAdapter<T> {

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, android.R.layout.simple_list_item_activated_1, items);
	}
}
