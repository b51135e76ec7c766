/*
 * An alert dialog holding one text field, prefilled with the given message, with Cancel and Okay
 * buttons. The dialog is its own listener: it raises the keyboard for the field when shown and
 * lowers it when dismissed. On Okay it passes the field's current text to the confirm listener if
 * one is set.
 */
package com.alrotec.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alrotec.R;

public class MessageEntryDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

	private EditText _messageText;
	private OnConfirmClickListener _listener;
	
	public interface OnConfirmClickListener {
		public void onConfirmClick(DialogInterface dialog, CharSequence message);
	}

	public MessageEntryDialog(Context context, CharSequence title, CharSequence initialMessage) {
		super(context);
		
		setOnShowListener(this);
		setOnDismissListener(this);
		
		setTitle(title);
		setButton(BUTTON_NEGATIVE, "Cancel", this);
		setButton(BUTTON_POSITIVE, "Okay", this);
		
		// Inflated without a parent so it can be handed to setView as the dialog's whole content.
		_messageText = (EditText) LayoutInflater.from(context).inflate(R.layout.message_dialog_text, null);
		_messageText.setText(initialMessage);
		
		setView(_messageText);
	}
	
	public void setOnConfirmClickListener(OnConfirmClickListener listener) {
		_listener = listener;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(_messageText, 0);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_messageText.getWindowToken(), 0);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && _listener != null) {
			// Only the positive button reports. Cancel does nothing beyond the dialog's own
			// dismissal, and with no listener set Okay just closes the dialog.
			_listener.onConfirmClick(dialog, _messageText.getText());
		}
	}

}
