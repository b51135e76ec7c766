/*
 * An EditText that reports the back key to a listener before the input method handles it; the
 * credit-card field row uses this to cancel entry.
 */
package com.alrotec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public class MonitoredEditText extends EditText {

	private OnMonitorEventListener mEventListener;

	public MonitoredEditText(Context context) {
		super(context);
	}

	public MonitoredEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MonitoredEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnMonitorChangeListener(OnMonitorEventListener listener) {
		mEventListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key release is reported, so one press gives one callback. The event still goes
		// to the superclass, so default back handling, such as closing the keyboard, continues.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (mEventListener != null) {
				mEventListener.onEditBackPressed(this);
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public interface OnMonitorEventListener {
		public void onEditBackPressed(TextView v);
	}
}
