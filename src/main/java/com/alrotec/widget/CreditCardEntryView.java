/*
 * A card-entry widget pairs an action button and a card logo with an inner, horizontally scrolled
 * row of four fields: number, expiration, security code and zip. Text watchers on those fields set
 * the outer view's state (normal, valid or error). That state picks the button's icon and what a
 * click does: advance to the next field, clear everything, or report the values to the listener.
 * The inner row reaches the outer view's private setters through a back-reference set in init.
 * Typing a number updates the logo from its prefix, and focusing fields slides the row between the
 * number and the other fields.
 */
package com.alrotec.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotec.R;
import com.alrotec.utils.DateSlashTextWatcher;
import com.alrotec.utils.LastFourTransformationMethod;

public class CreditCardEntryView extends FrameLayout implements View.OnClickListener {

	private static final String TAG = CreditCardEntryView.class.getSimpleName();

	/**
	 * Button states; mCurrentViewState holds one of these and onClick dispatches on it.
	 */
	private static final int VIEW_STATE_NORMAL = 0;
	private static final int VIEW_STATE_VALID = 1;
	private static final int VIEW_STATE_ERROR = -1;

	/**
	 * Card brands recognised by updateCardType; mCardType picks the logo through
	 * getCardLogoResource.
	 */
	private static final int CARD_OTHER = 0;
	private static final int CARD_VISA = 1;
	private static final int CARD_MASTERCARD = 2;
	private static final int CARD_DISCOVER = 3;
	private static final int CARD_AMEX = 4;

	private ImageView mLogo;
	private ImageButton mActionButton;
	private FieldsLayout mScrollContainer;

	/**
	 * Changed only through setViewState, which ignores a repeat of the current value.
	 */
	private int mCurrentViewState = VIEW_STATE_NORMAL;
	private int mCardType = CARD_OTHER;

	private OnCreditCardEntryListener mListener;

	public CreditCardEntryView(Context context) {
		super(context);
		init(context);
	}

	public CreditCardEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CreditCardEntryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Inflates the children into this frame, wires the button to onClick and gives the field row
	 * its back-reference; every constructor calls this.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.credit_card_entry, this);
		mLogo = (ImageView) findViewById(R.id.logo);
		mScrollContainer = (FieldsLayout) findViewById(R.id.entry_container);
		mActionButton = (ImageButton) findViewById(R.id.action_button);
		mActionButton.setOnClickListener(this);
		mScrollContainer.setParent(this);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// The null check covers a visibility callback that arrives before init has assigned the
		// field. Showing focuses the number field and raises the keyboard for it, and hiding drops
		// the keyboard using that field's window token.
		if (changedView == this && mScrollContainer != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (visibility == View.VISIBLE) {
				mScrollContainer.mNumber.requestFocus();
				imm.showSoftInput(mScrollContainer.mNumber, 0);
			} else {
				imm.hideSoftInputFromWindow(mScrollContainer.mNumber.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The button's meaning follows the state: NORMAL moves to the next field, ERROR clears all
		// fields so entry starts over, and VALID reports the values.
		switch (mCurrentViewState) {
		case VIEW_STATE_NORMAL:
			mScrollContainer.advanceEditor();
			break;
		case VIEW_STATE_ERROR:
			mScrollContainer.resetEditor();
			break;
		case VIEW_STATE_VALID:
			postEntrySuccess();
			break;
		}
	}

	public void setOnCreditCardEntryListener(OnCreditCardEntryListener listener) {
		mListener = listener;
	}

	/**
	 * The state returns to NORMAL before the fields are cleared. Clearing fires the text watchers,
	 * which also set NORMAL because every field is then empty, and only after that is the listener
	 * told.
	 */
	public void cancel() {
		setViewState(VIEW_STATE_NORMAL);
		mScrollContainer.resetEditor();
		if (mListener != null) {
			mListener.onCreditCardEntryCancel();
		}
	}

	private void setViewState(int state) {
		// Returning on an unchanged state means the shake plays once per entry into ERROR. For
		// example, each further character past the 20-character limit keeps ERROR without shaking
		// again.
		if (state == mCurrentViewState) {
			return;
		}
		mCurrentViewState = state;
		switch (mCurrentViewState) {
		case VIEW_STATE_NORMAL:
			mActionButton.setImageResource(R.drawable.icon_next);
			mActionButton.setBackgroundResource(R.drawable.button_credit_orange);
			break;
		case VIEW_STATE_VALID:
			mActionButton.setImageResource(R.drawable.icon_cc_check);
			mActionButton.setBackgroundResource(R.drawable.button_credit_green);
			break;
		case VIEW_STATE_ERROR:
			mActionButton.setImageResource(R.drawable.icon_x);
			mActionButton.setBackgroundResource(R.drawable.button_credit_red);
			mScrollContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
			break;
		}
	}

	/**
	 * Unknown type values fall through the default label into CARD_OTHER, so anything unrecognised
	 * gets the generic image.
	 */
	public int getCardLogoResource() {
		int resId;
		switch (mCardType) {
		default:
		case CARD_OTHER:
			resId = R.drawable.generic_credit_card;
			break;
		case CARD_VISA:
			resId = R.drawable.visa;
			break;
		case CARD_MASTERCARD:
			resId = R.drawable.mastercard;
			break;
		case CARD_DISCOVER:
			resId = R.drawable.discover;
			break;
		case CARD_AMEX:
			resId = R.drawable.americanexpress;
			break;
		}
		return resId;
	}

	private void setCardType(int type) {
		// Skips reloading the image when the prefix still maps to the same brand, the usual case
		// as each further digit is typed.
		if (mCardType == type) {
			return;
		}
		mCardType = type;
		mLogo.setImageResource(getCardLogoResource());
	}

	private void postEntrySuccess() {
		// A click in VALID state arrives here already valid. The check matters for the path from
		// advanceEditor on the zip field, where the other fields may be incomplete; in that case a
		// toast asks for them instead.
		if (mCurrentViewState != VIEW_STATE_VALID) {
			Toast.makeText(getContext(), "Please Completely Fill All Fields", Toast.LENGTH_SHORT).show();
			return;
		}

		// The listener receives the fields' current text, and for the number that is the typed
		// text rather than its transformed on-screen form.
		if (mListener != null) {
			mListener.onCreditCardEntrySuccess(mScrollContainer.mNumber.getText(), mScrollContainer.mExpiration.getText(), mScrollContainer.mSecurityCode.getText(), mScrollContainer.mZipCode.getText());
		}
	}

	/**
	 * Inner row of the four fields. It listens to its own children as text watcher, editor-action,
	 * back-key and focus listener, and as a Runnable it drives the slide animation one frame at a
	 * time.
	 */
	private static class FieldsLayout extends LinearLayout implements TextView.OnEditorActionListener, TextWatcher, MonitoredEditText.OnMonitorEventListener, View.OnFocusChangeListener, Runnable {

		/**
		 * Length of each slide in milliseconds, passed to Scroller.startScroll.
		 */
		private static final int DURATION = 500;

		/**
		 * Sample strings measured in each field's own paint in onMeasure, so those fields' widths
		 * follow their text size.
		 */
		private static final String DUMMY_EXP = "XX/XX!!";
		private static final String DUMMY_CCV = "XXXX!";
		private static final String DUMMY_ZIP = "XXXXX!";

		private CreditCardEntryView mParent;

		private Scroller mScroller;

		private MonitoredEditText mNumber;
		private MonitoredEditText mExpiration;
		private MonitoredEditText mSecurityCode;
		private MonitoredEditText mZipCode;

		public FieldsLayout(Context context) {
			super(context);
			init(context);
		}

		public FieldsLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public FieldsLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}

		private void init(Context context) {
			LayoutInflater.from(context).inflate(R.layout.credit_card_fields, this);

			mNumber = (MonitoredEditText) findViewById(R.id.number_text);
			mExpiration = (MonitoredEditText) findViewById(R.id.exp_text);
			mSecurityCode = (MonitoredEditText) findViewById(R.id.ccv_text);
			mZipCode = (MonitoredEditText) findViewById(R.id.zip_text);

			// The empty setText runs before any watcher is added, so it triggers no state or logo
			// change.
			mNumber.setTransformationMethod(new LastFourTransformationMethod());
			mNumber.setText("");

			// Expiration gets this formatting watcher and, further down, the shared state watcher;
			// both run on each edit, in the order they were added.
			mExpiration.addTextChangedListener(new DateSlashTextWatcher());

			mNumber.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// do nothing
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// do nothing
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Every edit to the number re-reads the brand first. Over 20 characters, the
					// text turns red and the state goes to ERROR; otherwise the colour and state
					// go back to normal, which also replaces a VALID state set by the other
					// fields.
					updateCardType();
					if (s.length() > 20) {
						mNumber.setTextColor(Color.RED);
						mParent.setViewState(VIEW_STATE_ERROR);
					} else {
						mNumber.setTextColor(Color.BLACK);
						mParent.setViewState(VIEW_STATE_NORMAL);
					}
				}
			});
			// The other three fields share this layout's afterTextChanged, which checks only those
			// three.
			mExpiration.addTextChangedListener(this);
			mSecurityCode.addTextChangedListener(this);
			mZipCode.addTextChangedListener(this);

			// Only the number and expiration fields trigger a slide on focus; focusing the
			// security code or zip leaves the scroll where it is.
			mNumber.setOnFocusChangeListener(this);
			mExpiration.setOnFocusChangeListener(this);

			// All four fields route the keyboard's action key to advanceEditor and report the back
			// key for cancel.
			mNumber.setOnEditorActionListener(this);
			mExpiration.setOnEditorActionListener(this);
			mSecurityCode.setOnEditorActionListener(this);
			mZipCode.setOnEditorActionListener(this);

			mNumber.setOnMonitorChangeListener(this);
			mExpiration.setOnMonitorChangeListener(this);
			mSecurityCode.setOnMonitorChangeListener(this);
			mZipCode.setOnMonitorChangeListener(this);

			mScroller = new Scroller(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Takes the offered size exactly, whatever the spec modes. The number field gets the
			// whole width and height, and the other three get that height and their sample
			// string's measured width. The reported size is the offered one, not the children's
			// total.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			mNumber.measure(widthSpec, heightSpec);

			widthSpec = MeasureSpec.makeMeasureSpec((int) mExpiration.getPaint().measureText(DUMMY_EXP), MeasureSpec.EXACTLY);
			mExpiration.measure(widthSpec, heightSpec);
			
			widthSpec = MeasureSpec.makeMeasureSpec((int) mSecurityCode.getPaint().measureText(DUMMY_CCV), MeasureSpec.EXACTLY);
			mSecurityCode.measure(widthSpec, heightSpec);

			widthSpec = MeasureSpec.makeMeasureSpec((int) mZipCode.getPaint().measureText(DUMMY_ZIP), MeasureSpec.EXACTLY);
			mZipCode.measure(widthSpec, heightSpec);

			setMeasuredDimension(width, height);
		}

		@Override
		public void run() {
			// Animation loop: each pass advances the scroller, applies its current x offset and
			// reposts itself for the next frame until the scroller reports finished.
			if (!mScroller.isFinished()) {
				mScroller.computeScrollOffset();
				scrollTo(mScroller.getCurrX(), 0);
				post(this);
			}
		}

		public void setParent(CreditCardEntryView parent) {
			mParent = parent;
		}

		public void slideToCard() {
			slide(0);
		}

		public void slideToExtras() {
			// The target scroll x is the distance between the zip and number fields' right edges,
			// so the row moves until the zip field's right edge sits where the number field's was.
			slide(mZipCode.getRight() - mNumber.getRight());
		}

		private void slide(int dx) {
			// dx is an absolute target, but startScroll takes a delta, so the current offset is
			// subtracted. For example, sliding to 0 from scrollX 300 scrolls by -300 over 500 ms.
			mScroller.startScroll(getScrollX(), 0, dx - getScrollX(), 0, DURATION);
			post(this);
		}

		public void resetEditor() {
			// Clearing each field fires its watchers, so the state and the card logo reset too.
			// Focus then returns to the number field, which slides the row back through
			// onFocusChange.
			mNumber.setText(null);
			mExpiration.setText(null);
			mSecurityCode.setText(null);
			mZipCode.setText(null);

			mNumber.requestFocus();
		}

		public void advanceEditor() {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard's active target tells which field is being edited, and each step moves
			// focus one field forward. Leaving the number field needs a passing checksum; a
			// failure turns the text red and sets ERROR. From the zip field the entry is
			// submitted, which still requires the VALID state.
			if (imm.isActive(mNumber)) {
				if (validateCardEntry()) {
					mExpiration.requestFocus();
				} else {
					mNumber.setTextColor(Color.RED);
					mParent.setViewState(VIEW_STATE_ERROR);
				}
			} else if (imm.isActive(mExpiration)) {
				mSecurityCode.requestFocus();
			} else if (imm.isActive(mSecurityCode)) {
				mZipCode.requestFocus();
			} else if (imm.isActive(mZipCode)) {
				mParent.postEntrySuccess();
			} else {
				Log.w(TAG, "Unknown Editor State");
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == mNumber && hasFocus) {
				slideToCard();
			} else if (v == mExpiration && hasFocus) {
				slideToExtras();
			}
		}

		@Override
		public void onEditBackPressed(TextView v) {
			// A back-key release in any field cancels the whole entry, clearing the fields and
			// notifying the listener.
			if (mParent != null) {
				mParent.cancel();
			}
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Every action key, whatever its id, advances one field. Returning true consumes the
			// action so the keyboard's own handling does not also run.
			advanceEditor();
			return true;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shared by expiration, security code and zip. VALID needs a non-empty expiration and
			// security code and a zip of at least 5 characters; for example, a zip of 1234 keeps
			// the state NORMAL.
			if (validateSecondaryFields()) {
				mParent.setViewState(VIEW_STATE_VALID);
			} else {
				mParent.setViewState(VIEW_STATE_NORMAL);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// do nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// do nothing
		}

		private void updateCardType() {
			String cardNumber = mNumber.getText().toString();
			// Fewer than 2 characters always gives the generic logo, even with a leading 4. From
			// two characters on, prefixes are tested in order and the first match wins: 41 gives
			// Visa, 60 stays generic until it becomes 6011, and 37 gives Amex.
			if (cardNumber.length() < 2) {
				mParent.setCardType(CARD_OTHER);
				return;
			}

			int type = CARD_OTHER;
			if (cardNumber.startsWith("4")) {
				// visa
				type = CARD_VISA;
			} else if (cardNumber.startsWith("51") || cardNumber.startsWith("52") || cardNumber.startsWith("53") || cardNumber.startsWith("54")) {
				// mastercard
				type = CARD_MASTERCARD;
			} else if (cardNumber.startsWith("6011") || cardNumber.startsWith("644") || cardNumber.startsWith("645") || cardNumber.startsWith("646") || cardNumber.startsWith("647") || cardNumber.startsWith("648") || cardNumber.startsWith("649") || cardNumber.startsWith("65")) {
				// discover
				type = CARD_DISCOVER;
			} else if (cardNumber.startsWith("34") || cardNumber.startsWith("37")) {
				// amex
				type = CARD_AMEX;
			}

			mParent.setCardType(type);
		}

		private boolean validateCardEntry() {
			boolean valid = false;
			CharSequence cardNumber = mNumber.getText();
			// Only lengths 8 to 19 are summed; any other length returns false at once.
			if (cardNumber.length() < 20 && cardNumber.length() >= 8) {
				int[] digits = new int[cardNumber.length()];
				// Luhn checksum
				int sum = 0;
				int length = cardNumber.length();
				// Worked example with 79927398713: reversed, the digits are 3,1,7,8,9,3,7,2,9,9,7.
				// The odd positions double to 2,16,6,4,18, counted as 2,7,6,4,9 for 28. The even
				// positions sum to 42, and 70 is divisible by 10, so the number passes.
				for (int i = 0; i < length; i++) {

					// get digits in reverse order
					digits[i] = Integer.parseInt(String.valueOf(cardNumber.charAt(length - i - 1)));

					// every 2nd number multiply with 2
					if (i % 2 != 0) {
						digits[i] *= 2;
					}

					// a two digit product counts as the sum of its digits
					String double_digit = String.valueOf(digits[i]);
					// A doubled digit is at most 18, so reading two characters covers every
					// two-digit case.
					if (double_digit.length() > 1) {
						sum += Integer.parseInt(String.valueOf(double_digit.charAt(0)));
						sum += Integer.parseInt(String.valueOf(double_digit.charAt(1)));
					} else {
						sum += digits[i];
					}
				}
				if (sum % 10 == 0)
					valid = true;
			}

			return valid;
		}

		private boolean validateSecondaryFields() {
			return !(mExpiration.length() <= 0 || mSecurityCode.length() <= 0 || mZipCode.length() <= 4);
		}

	}

	/**
	 * Callbacks for the outer view: success carries the four fields' text when a VALID entry is
	 * submitted, and cancel follows a back-key release or a cancel call.
	 */
	public interface OnCreditCardEntryListener {
		public void onCreditCardEntrySuccess(CharSequence number, CharSequence expiration, CharSequence securityCode, CharSequence zipCode);

		public void onCreditCardEntryCancel();
	}

}
