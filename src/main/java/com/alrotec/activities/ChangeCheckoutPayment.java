/*
 * Lets the user pick a checkout payment method from the types the caller accepts, and returns the
 * choice as an activity result. onCreate reads the current type and the accepted list from the
 * launching intent, binds the rows, and sets each selectable row to mark its check and finish with
 * its value. onResume runs after onCreate and again whenever the screen comes back, such as after
 * the add-card screen. It shows only the rows for accepted types, moves the current choice to an
 * accepted fallback, marks its check and fills in the loyalty balance. AppContext is told when the
 * screen is created and destroyed.
 */
package com.alrotec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.models.SiPaymentType;

import java.util.ArrayList;

public class ChangeCheckoutPayment extends BaseActivity {
	
	public static final String ACCEPTED_PAYMENT_TYPES_KEY = "com.alrotec.activities.accepted_payment_types";
	/**
	 * The same key carries the caller's current type in and the chosen type back out in the result
	 * intent.
	 */
	public static final String PAYMENT_TYPE_KEY = "com.alrotec.activities.paymentType";
	
	/**
	 * Holds this activity so the anonymous click listeners can pass it as the Intent's Context.
	 */
	private ChangeCheckoutPayment context;
	
	/**
	 * 0 means no selection, and onResume's default branch then hides every check.
	 */
	int paymentTypeValue;
	/**
	 * The empty list is only a placeholder; onCreate replaces it with the intent extra, which is
	 * null if the caller sent none.
	 */
	private ArrayList<SiPaymentType> paymentTypes = new ArrayList<SiPaymentType>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Defaults to 0, no selection, when the caller did not send a current type.
		this.paymentTypeValue = getIntent().getIntExtra(PAYMENT_TYPE_KEY, 0);
		this.paymentTypes = getIntent().getParcelableArrayListExtra(ACCEPTED_PAYMENT_TYPES_KEY);

		// The layout must be set before any findViewById call below, or those lookups find
		// nothing.
		this.setContentView(R.layout.checkout_change_payment);
		
        setActionBarTitle("Payment");

		loyaltyCardRow = findViewById(R.id.loyaltyCardRow);
		loyaltyCardText = (TextView) findViewById(R.id.loyaltyCardText);
		loyaltyCardCheck = (ImageView) findViewById(R.id.loyaltyCardCheck);
		loyaltyCardRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a row ends the screen at once, so its check only shows briefly before
				// finishWithActivityResult closes it.
				paymentTypeValue = SiPaymentType.STORED_VALUE_PAYMENT_TYPE_VALUE;
				loyaltyCardCheck.setVisibility(View.VISIBLE);
				creditCardCheck.setVisibility(View.GONE);
				cashCheck.setVisibility(View.GONE);
				accountCreditCheck.setVisibility(View.GONE);
				finishWithActivityResult(paymentTypeValue);
			}
		});

		creditCardRow = findViewById(R.id.creditCardRow);
		creditCardText = (TextView) findViewById(R.id.creditCardText);
		creditCardCheck = (ImageView) findViewById(R.id.creditCardCheck);
		creditCardRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paymentTypeValue = SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE;
				loyaltyCardCheck.setVisibility(View.GONE);
				creditCardCheck.setVisibility(View.VISIBLE);
				cashCheck.setVisibility(View.GONE);
				accountCreditCheck.setVisibility(View.GONE);
				finishWithActivityResult(paymentTypeValue);
			}
		});
		
		addCardRow = findViewById(R.id.addCardRow);
		addCardText = (TextView) findViewById(R.id.addCardText);
		addCardRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts CreditCard without asking for a result; a newly saved card shows up when
				// onResume rereads the session's card on file.
				Intent intent = new Intent();
				intent.setClass(context, CreditCard.class);
				startActivity(intent);
			}
		});

		cashRow = findViewById(R.id.cashRow);
		cashText = (TextView) findViewById(R.id.cashText);
		cashCheck = (ImageView) findViewById(R.id.cashCheck);
		cashRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paymentTypeValue = SiPaymentType.CASH_PAYMENT_TYPE_VALUE;
				loyaltyCardCheck.setVisibility(View.GONE);
				creditCardCheck.setVisibility(View.GONE);
				cashCheck.setVisibility(View.VISIBLE);
				accountCreditCheck.setVisibility(View.GONE);
				finishWithActivityResult(paymentTypeValue);
			}
		});

		accountCreditRow = findViewById(R.id.accountCreditRow);
		accountCreditText = (TextView) findViewById(R.id.accountCreditText);
		accountCreditCheck = (ImageView) findViewById(R.id.accountCreditCheck);
		accountCreditRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paymentTypeValue = SiPaymentType.ACCOUNT_PAYMENT_PAYMENT_TYPE_VALUE;
				loyaltyCardCheck.setVisibility(View.GONE);
				creditCardCheck.setVisibility(View.GONE);
				cashCheck.setVisibility(View.GONE);
				accountCreditCheck.setVisibility(View.VISIBLE);
				finishWithActivityResult(paymentTypeValue);
			}
		});

		// All checks start hidden; onResume, which runs next, shows the one for the current type.
		loyaltyCardCheck.setVisibility(View.GONE);
		creditCardCheck.setVisibility(View.GONE);
		cashCheck.setVisibility(View.GONE);
		accountCreditCheck.setVisibility(View.GONE);
		
		AppContext.activityStarted(this);
	}
	
	/**
	 * Reuses the launching intent as the result data, so the caller gets its own extras back with
	 * PAYMENT_TYPE_KEY overwritten by the chosen value.
	 */
	private void finishWithActivityResult(int paymentTypeValue) {
		
		Intent i = this.getIntent();
		i.putExtra(PAYMENT_TYPE_KEY, paymentTypeValue);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// These flags record which types are accepted, so the fallback switch below can choose a
		// replacement.
		boolean hasStoredValue = false;
		if (SiPaymentType.hasPaymentType(SiPaymentType.STORED_VALUE_PAYMENT_TYPE, this.paymentTypes)) {
			loyaltyCardRow.setVisibility(View.VISIBLE);
			hasStoredValue = true;
		} else {
			loyaltyCardRow.setVisibility(View.GONE);
		}
		
		boolean hasCreditCard = false;
    	if (SiPaymentType.hasPaymentType(SiPaymentType.CREDIT_CARD_PAYMENT_TYPE, this.paymentTypes)) {
    		// The saved-card row needs a card on file, but the add-card row shows whenever credit
    		// cards are accepted, so hasCreditCard is true even with no card saved.
    		if (AppContext.getSession().hasCardOnFile()) {
    			creditCardText.setText("Card ending in " + AppContext.getSession().lastFour);
    			creditCardRow.setVisibility(View.VISIBLE);
    		} else {
    			creditCardRow.setVisibility(View.GONE);
    		}
    		addCardRow.setVisibility(View.VISIBLE);
    		hasCreditCard = true;
    	} else {
    		creditCardRow.setVisibility(View.GONE);
    		addCardRow.setVisibility(View.GONE);
    	}

    	boolean hasCashDue = false;
    	if (SiPaymentType.hasPaymentType(SiPaymentType.CASH_PAYMENT_TYPE, this.paymentTypes)) {
    		cashRow.setVisibility(View.VISIBLE);
    		hasCashDue = true;
    	} else {
    		cashRow.setVisibility(View.GONE);
    	}
    	
    	// Account credit sets no flag, so the switch below never falls back to it.
    	if (SiPaymentType.hasPaymentType(SiPaymentType.ACCOUNT_PAYMENT_PAYMENT_TYPE, this.paymentTypes)) {
    		accountCreditRow.setVisibility(View.VISIBLE);
    	} else {
    		accountCreditRow.setVisibility(View.GONE);
    	}
    	
    	// Fall back to another accepted payment type if the current one is not accepted
    	switch (paymentTypeValue) {
		// Each case keeps the current type if it is accepted and otherwise tries the other two
		// types in a fixed order. This only changes the field; nothing is returned until a row is
		// tapped.
		case SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE:
			if (hasCreditCard) {
				break;
			} else if (hasStoredValue) {
				paymentTypeValue = SiPaymentType.STORED_VALUE_PAYMENT_TYPE_VALUE;
			} else if (hasCashDue) {
				paymentTypeValue = SiPaymentType.CASH_PAYMENT_TYPE_VALUE;
			} else {
				paymentTypeValue = 0;
			}
			break;
		// Example: the current type is cash, cash is not accepted and credit cards are, so the
		// value becomes CREDIT_CARD_PAYMENT_TYPE_VALUE.
		case SiPaymentType.CASH_PAYMENT_TYPE_VALUE:
			if (hasCashDue) {
				break;
			} else if (hasCreditCard) {
				paymentTypeValue = SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE;
			} else if (hasStoredValue) {
				paymentTypeValue = SiPaymentType.STORED_VALUE_PAYMENT_TYPE_VALUE;
			} else {
				// 0 sends the next switch to its default branch, which leaves no check shown.
				paymentTypeValue = 0;
			}
			break;
		case SiPaymentType.STORED_VALUE_PAYMENT_TYPE_VALUE:
			if (hasStoredValue) {
				break;
			} else if (hasCreditCard) {
				paymentTypeValue = SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE;
			} else if (hasCashDue) {
				paymentTypeValue = SiPaymentType.CASH_PAYMENT_TYPE_VALUE;
			} else {
				paymentTypeValue = 0;
			}
			break;
		}
    	// Shows exactly one check, the one matching the value after fallback, or none for 0 or an
    	// unlisted value.
    	switch (paymentTypeValue) 
    	{
		case SiPaymentType.CASH_PAYMENT_TYPE_VALUE:
			creditCardCheck.setVisibility(View.GONE);
			loyaltyCardCheck.setVisibility(View.GONE);
			cashCheck.setVisibility(View.VISIBLE);
			accountCreditCheck.setVisibility(View.GONE);
			break;
		case SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE:
			creditCardCheck.setVisibility(View.VISIBLE);
			loyaltyCardCheck.setVisibility(View.GONE);
			cashCheck.setVisibility(View.GONE);
			accountCreditCheck.setVisibility(View.GONE);
			break;
		case SiPaymentType.STORED_VALUE_PAYMENT_TYPE_VALUE:
			creditCardCheck.setVisibility(View.GONE);
			loyaltyCardCheck.setVisibility(View.VISIBLE);
			cashCheck.setVisibility(View.GONE);
			accountCreditCheck.setVisibility(View.GONE);
			break;
		// The account value is not handled by the fallback switch, so it is kept and checked
		// whatever the accepted list says.
		case SiPaymentType.ACCOUNT_PAYMENT_PAYMENT_TYPE_VALUE:
			creditCardCheck.setVisibility(View.GONE);
			loyaltyCardCheck.setVisibility(View.GONE);
			cashCheck.setVisibility(View.GONE);
			accountCreditCheck.setVisibility(View.VISIBLE);
			break;
		default:
			creditCardCheck.setVisibility(View.GONE);
			loyaltyCardCheck.setVisibility(View.GONE);
			cashCheck.setVisibility(View.GONE);
			accountCreditCheck.setVisibility(View.GONE);
			break;
		} 

	      // Builds the loyalty label as name, " $", then the balance. For example usd "12.50"
	      // gives "<loyalty name> $12.50", and a missing brandLoyalty or an empty usd gives
	      // "0.00".
	      StringBuilder sb = new StringBuilder();
	        sb.append(context.getResources().getString(R.string.loyalty_name));
	        sb.append(" $");
	        if (AppContext.getSession().brandLoyalty != null) {
	        	String usd = AppContext.getSession().brandLoyalty.usd;
	        	if (usd != null && usd.length()>0) {
	        		sb.append(usd);
	        	} else {
	        		sb.append("0.00");
	        	}
	        } else {
	        	sb.append("0.00");
	        }
	        loyaltyCardText.setText(sb.toString());
	        
	        // Element 0 is used as the alert title and element 1 as its message. Clearing the
	        // field afterwards means the alert appears only once.
	        if (AppContext.creditCardMessage != null) {
	        	AppContext.simpleAlertWithTitleAndMessage(AppContext.creditCardMessage.get(0), AppContext.creditCardMessage.get(1));
	        	AppContext.creditCardMessage = null;
	        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the activityStarted call in onCreate.
		AppContext.activityStopped(this);
	}

	/**
	 * The menu overrides only delegate to BaseActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The view fields are package-private and are assigned in onCreate, so they are null before it
	 * runs.
	 */
	TextView loyaltyCardText;
	TextView creditCardText;
	TextView addCardText;
	TextView cashText;
	TextView accountCreditText;

	ImageView creditCardCheck;
	ImageView cashCheck;
	ImageView loyaltyCardCheck;
	ImageView accountCreditCheck;
	
	View loyaltyCardRow;
	View creditCardRow;
	View addCardRow;
	View cashRow;
	View accountCreditRow;

}
