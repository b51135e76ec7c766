// Stand-in for the kankan android-wheel WheelView, not the real library: a list of the adapter's items where a tap picks one.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

public class WheelView extends ListView {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChoiceMode(CHOICE_MODE_SINGLE);
	}

	public void setViewAdapter(ListAdapter adapter) {
		setAdapter(adapter);
		setItemChecked(0, true);
	}

	public void setInterpolator(Interpolator interpolator) {
		// The list does not animate.
	}

	/**
	 * May give -1 when nothing is checked; the real wheel always has a current item.
	 */
	public int getCurrentItem() {
		return getCheckedItemPosition();
	}
}
