/*
 * Renders an order's checkout screen: the delivery address or merchant, a time spinner, a price
 * breakdown, a tip row, a cash or credit choice and one submit button. Most order state lives in
 * static AppContext fields, which this view reads to draw and also writes (tax, fee, discount,
 * tip). isShowing(true) starts a checkout-data request whose response fills the time and tip
 * choices. getCheckoutStatus ranks what is still missing, and both the button label in
 * updateStatus and the button action in onClick switch on that ranking. A second WebService, with
 * this view as its delegate, saves a new card and then refreshes the card tab.
 */
package com.alrotec.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.activities.AddressesActivity;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.utils.DateUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class-level WebServiceDelegate callbacks serve only the card-save service; checkout data
 * uses its own anonymous delegate, so the two kinds of response never reach the same handler.
 */
public class CheckoutView extends LinearLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, CreditCardEntryView.OnCreditCardEntryListener, WebServiceDelegate {
	/**
	 * getCheckoutStatus returns these codes. Their numbers only label cases; the order of checks
	 * in that method sets the priority.
	 */
	private static final int CHECKOUT_STATUS_READY = 0;
	private static final int CHECKOUT_STATUS_NEEDCARD = 1;
	private static final int CHECKOUT_STATUS_NEEDTIP = 2;
	private static final int CHECKOUT_STATUS_NEEDTIMES = 3;
	private static final int CHECKOUT_STATUS_NEEDDELIVERYADDRESS = 4;

	// METHODS
	public boolean cashSelected(){
		// Reads the cash panel's visibility, which updateStatus sets from the radio selection, so
		// the result matches the selection only after updateStatus has run.
		return this.cashContent.getVisibility() == VISIBLE;
	}

	/**
	 * Only true does anything: it shows the lead-time indicator and starts a fetch. False is
	 * ignored and does not cancel a request already running.
	 */
	public void isShowing(boolean isShowing){
		if (isShowing){
			this.findViewById(R.id.leadTimeIndicator).setVisibility(VISIBLE);
			this.runGetCheckoutData();
		}

	}


	private void runGetCheckoutData()
	{
		// Check-and-set of the busy flag is synchronized, so a quick isShowing call and a
		// NEEDTIMES button tap start at most one request. The service object is created once and
		// then reused.
		synchronized (this){
			if (this.checkoutDataService == null){
				this.checkoutDataService = new WebService();
			}
			if (this.workingOnGettingCheckoutData){
				return;
			}
			this.workingOnGettingCheckoutData = true;
		}

		// Tax is zeroed before the request, so if the response lacks "total_tax_amt" the tax stays
		// 0 rather than keeping an earlier cart's value.
		AppContext.taxFromApi = 0;
		// The delegate is replaced on every call. Either callback clears the busy flag so a later
		// call can fetch again.
		this.checkoutDataService.delegate = new WebServiceDelegate() {

			public void serviceFailedWithObject(Object object)
			{
				// On failure, existing time options stay as they are. With none loaded, the button
				// reads as needing times, and tapping it retries.
				workingOnGettingCheckoutData = false;
				updateStatus();
			}

			public void serviceSucceededWithObject(WebService service, Object object)
			{
				workingOnGettingCheckoutData = false;
				JSONObject checkoutData = (JSONObject)object;
				

				// Each field is parsed in its own try, so a missing or malformed key skips only
				// that field. For example, a response with no "tip_array" still loads times, tax
				// and fees.
				try
				{
					AppContext.taxFromApi = (float)checkoutData.getDouble("total_tax_amt");
					

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				try
				{
					JSONArray leadTimeArray = checkoutData.getJSONArray("lead_times_array");
					ArrayList<Long> leadTimes = new ArrayList<Long>(leadTimeArray.length());

					for(int i = 0; i < leadTimeArray.length(); i++)
					{
						long time = leadTimeArray.getLong(i);
				
						// Lead times arrive in seconds and Date needs milliseconds, so 3600
						// becomes 3,600,000.
						time *= 1000;
						leadTimes.add(new Long(time));
					}

					// The indicator below is hidden only when this array parsed without error; a
					// missing "lead_times_array" leaves it showing.
					setupTimeOptionsFromCheckoutData(leadTimes);

					// completed, so hide spinner
					findViewById(R.id.leadTimeIndicator).setVisibility(View.GONE);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				try
				{
					// The fee is stored as the raw string from the response.
					AppContext.cartFee = checkoutData.getString("convenience_fee");

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
                
                try
				{
					// A missing discount key is swallowed without logging, and the earlier
					// AppContext.cartDiscount is kept because it is not reset before the request.
					AppContext.cartDiscount = checkoutData.getString("discount_amt");
                    
				}
				catch (JSONException e)
				{
					
				}
                
				try
				{
					setupTipOptionsFromCheckoutData(checkoutData.getJSONArray("tip_array"));

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				// Runs after every field is stored, so the button label and breakdown reflect the
				// new tax, fee and options together.
				updateStatus();
			}
		};

		// The result comes back later through one of the two callbacks above; until then the busy
		// flag stays set.
		this.checkoutDataService.getCheckoutData();
	}
	// // CONSTRUCTORS
	public CheckoutView(Context context) {
		super(context);
		// Every constructor funnels into init, so the view behaves the same whether built in code
		// or inflated from XML.
		init(context);
	}

	public CheckoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CheckoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// METHODS
	private void init(Context context) {
		// setup layout
		this.setOrientation(LinearLayout.VERTICAL);
		// The order matters here: the layout must be inflated before initViews looks up subviews,
		// and the text setup, updateMerchantInfo and updateStatus all use the fields initViews
		// assigns.
		this.setBackgroundResource(R.drawable.bg_under);

		// inflate contents
		LayoutInflater.from(context).inflate(R.layout.checkout_view, this);

		// retrieve subviews
		this.initViews();

		// setup text
		this.subtotalLabel.setText(R.string.checkoutSubtotal);
		this.promotionLabel.setText(R.string.checkoutPromotion);
		// The label is picked once, here. updateStatus toggles the sub-rows but never changes this
		// label, so it keeps the delivery mode in effect at construction.
		this.taxesLabel.setText(this.hasAdditionaFees() ? R.string.checkoutTaxesFees : R.string.checkoutTaxes);
		this.taxesSubTaxLabel.setText(R.string.checkoutTaxesSubTax);
		this.taxesSubConvenienceLabel.setText(R.string.checkoutTaxesSubConvenience);
		this.taxesSubDeliveryLabel.setText(R.string.checkoutTaxesSubDelivery);
		this.tipLabel.setText(R.string.checkoutTip);
		this.totalLabel.setText(R.string.checkoutTotal);

		// update merchant info
		this.updateMerchantInfo();

		// space fixed content
		this.updateStatus();

		// assign listeners
		this.checkoutButton.setOnClickListener(this);
		// This listener is attached after updateMerchantInfo has already checked the default
		// payment, so that initial check does not run onCheckedChanged or touch the tip in
		// AppContext.
		this.paymentSelector.setOnCheckedChangeListener(this);
		this.changeCardButton.setOnClickListener(this);
		this.ccWidget.setOnCreditCardEntryListener(this);

		//webservic
		this.webService = new WebService();
		this.webService.delegate = this;
	}

	private void initViews() {
		// address
		this.addressContainer = this.findViewById(R.id.addressContainer);
		this.nameText = (TextView)this.findViewById(R.id.textName);
		this.addressText = (TextView)this.findViewById(R.id.textAddress);
		this.addressImage = this.findViewById(R.id.addressImage);
		
		
		
		// time
		this.timeSelector = (Spinner)this.findViewById(R.id.selectorTime);
		// The spinner stays disabled until a non-empty lead-time list arrives.
		this.timeSelector.setEnabled(false);

		// details
		this.subtotalContainer = this.findViewById(R.id.checkoutSubtotal);
		// Each breakdown row reuses the same ids (textLabel, textPrice), so every lookup is scoped
		// to its row container, not to the whole view.
		this.subtotalLabel = (TextView)this.subtotalContainer.findViewById(R.id.textLabel);
		this.subtotal = (TextView)this.subtotalContainer.findViewById(R.id.textPrice);
		this.promotionContainer = this.findViewById(R.id.checkoutPromotion);
		this.promotionLabel = (TextView)this.promotionContainer.findViewById(R.id.textLabel);
		this.promotion = (TextView)this.promotionContainer.findViewById(R.id.textPrice);
		this.taxesContainer = this.findViewById(R.id.checkoutTaxes);
		this.taxesLabel = (TextView)this.taxesContainer.findViewById(R.id.textLabel);
		this.taxes = (TextView)this.taxesContainer.findViewById(R.id.textPrice);
		this.taxesSubTaxContainer = this.findViewById(R.id.checkoutSubTax);
		this.taxesSubTaxLabel = (TextView)this.taxesSubTaxContainer.findViewById(R.id.textLabel);
		this.taxesSubTax = (TextView)this.taxesSubTaxContainer.findViewById(R.id.textPrice);
		this.taxesSubConvenienceContainer = this.findViewById(R.id.checkoutSubConvenience);
		this.taxesSubConvenienceLabel = (TextView)this.taxesSubConvenienceContainer.findViewById(R.id.textLabel);
		this.taxesSubConvenience = (TextView)this.taxesSubConvenienceContainer.findViewById(R.id.textPrice);
		this.taxesSubDeliveryContainer = this.findViewById(R.id.checkoutSubDelivery);
		this.taxesSubDeliveryLabel = (TextView)this.taxesSubDeliveryContainer.findViewById(R.id.textLabel);
		this.taxesSubDelivery = (TextView)this.taxesSubDeliveryContainer.findViewById(R.id.textPrice);

		this.tipContainer = this.findViewById(R.id.checkoutTip);
		this.tipLabel = (TextView)this.tipContainer.findViewById(R.id.textLabel);
		this.tipValue = (TextView)this.tipContainer.findViewById(R.id.textValue);
		this.tip = (TextView)this.tipContainer.findViewById(R.id.textPrice);
		// Opens the tip dialog over tipOptions, which the checkout-data response fills.
		this.tipContainer.findViewById(R.id.selector).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTipDialog();
			}
		});

		this.totalContainer = this.findViewById(R.id.checkoutTotal);
		this.totalLabel = (TextView)this.totalContainer.findViewById(R.id.textLabel);
		this.total = (TextView)this.totalContainer.findViewById(R.id.textPrice);
		this.totalLabel.setTextColor(this.getResources().getColor(R.color.insetRowFontColor));
		this.totalLabel.setTypeface(Typeface.DEFAULT_BOLD);
		this.total.setTextColor(this.getResources().getColor(R.color.insetRowFontColor));
		this.total.setTypeface(Typeface.DEFAULT_BOLD);

		// lower sections
		this.checkoutButton = (Button)this.findViewById(R.id.checkoutButton);

		this.paymentSelector = (RadioGroup)this.findViewById(R.id.paymentSelector);
		this.creditTab = (RadioButton)this.findViewById(R.id.paymentCredit);
		this.securityText = (TextView)this.findViewById(R.id.textSecurity);
		this.creditContent = this.findViewById(R.id.contentCredit);
		this.cashContent = (TextView)this.findViewById(R.id.contentCash);
		this.ccWidget = (CreditCardEntryView)this.findViewById(R.id.ccWidget);
		this.changeCardButton = (Button)this.findViewById(R.id.buttonChangeCard);
	}

	/**
	 * Holds a single listener, so a later call replaces the earlier one. With none set, a ready
	 * checkout tap does nothing.
	 */
	public void setOnCheckoutSubmitListener(OnCheckoutSubmitListener listener) {
		this.checkoutListener = listener;
	}

	public void updateMerchantInfo() {
		
		if (AppContext.isDelivery())
		{
			// In delivery mode the address row opens the address list. If no location is selected,
			// nameText keeps whatever text it had.
			addressContainer.setOnClickListener(this);
			
			if (AppContext.getSelectedDeliveryLocation() != null) {
				String address1 = AppContext.getSelectedDeliveryLocation().address1;
				if (address1 != null) {
					nameText.setText(address1);
				}
			}
			addressText.setText(R.string.checkoutTitleDelivery);
			addressImage.setVisibility(View.VISIBLE);
			
		}
		else
		{
			// For takeout the row is not clickable, and the image is INVISIBLE so it still takes
			// up its space.
			addressContainer.setOnClickListener(null);
			nameText.setText(AppContext.selectedMerchant.name);
			addressText.setText(AppContext.selectedMerchant.address1);
			addressImage.setVisibility(View.INVISIBLE);
		}
		

		// hide the payment options the merchant does not accept
		if (!AppContext.selectedMerchant.takesCashPayments()) {
			// Options are only hidden here; nothing in this method makes a hidden option visible
			// again.
			this.findViewById(R.id.paymentCash).setVisibility(GONE);
		}
		if (!AppContext.selectedMerchant.takesCreditCardPayments()) {
			this.findViewById(R.id.paymentCredit).setVisibility(GONE);
		}

		// select the default
		this.paymentSelector.check(AppContext.selectedMerchant.takesCreditCardPayments() ? R.id.paymentCredit : R.id.paymentCash);

		// fixup default text (and handle visibility)
		this.updateCreditInfo(0);
		this.cashContent.setText(AppContext.isDelivery() ? R.string.checkoutCashDelivery : R.string.checkoutCashTakeout);
	}

	public void updateCreditInfo(int resId) {
		// The last four digits are shown only when a session exists, has lastFour and has a card
		// on file. Otherwise the tab text is blank and only the icon shows.
		if ((AppContext.getSession() != null) && (AppContext.getSession().lastFour != null) && AppContext.getSession().hasCardOnFile()) {
			this.creditTab.setText(AppContext.getSession().lastFour);
		} else {
			this.creditTab.setText("");
		}

		// set the image (assigning a default when none provided)
		this.creditTab.setCompoundDrawablesWithIntrinsicBounds(resId == 0 ? R.drawable.generic_credit_card : resId, 0, 0, 0);
	}

	/**
	 * Redraws all dependent views from AppContext and the view's own state; the other methods call
	 * it after every change.
	 */
	public void updateStatus() {
		// update button text
		switch (this.getCheckoutStatus()) {
		case CHECKOUT_STATUS_READY:
			this.checkoutButton.setText(String.format(this.getContext().getString(R.string.checkoutButtonOrder), AppContext.getCartTotalWords()));
			break;
		case CHECKOUT_STATUS_NEEDCARD:
			this.checkoutButton.setText(R.string.checkoutButtonNeedCard);
			break;
		case CHECKOUT_STATUS_NEEDTIP:
			this.checkoutButton.setText(R.string.checkoutButtonTip);
			break;
		case CHECKOUT_STATUS_NEEDTIMES:
			this.checkoutButton.setText(R.string.checkoutButtonNeedsTimes);
			break;
		case CHECKOUT_STATUS_NEEDDELIVERYADDRESS:
			this.checkoutButton.setText(R.string.checkoutButtonNeedsDeliveryAddress);
			break;
		default:
			break;
		}

		// payment option changes
		int checkedPaymentId = this.paymentSelector.getCheckedRadioButtonId();
		// If no radio is checked (id -1), neither panel changes visibility.
		if (checkedPaymentId == R.id.paymentCash) {
			this.cashContent.setVisibility(VISIBLE);
			this.creditContent.setVisibility(INVISIBLE);
		} else if (checkedPaymentId == R.id.paymentCredit) {
			this.cashContent.setVisibility(INVISIBLE);
			this.creditContent.setVisibility(VISIBLE);
		}

		// tips
		this.tipContainer.setVisibility(this.shouldDisplayTip() ? VISIBLE : GONE);
		// The tip amount is held in cents, so 250 is shown as the symbol followed by 2.50.
		this.tip.setText(String.format("%s%1.2f", this._currency.getSymbol(), AppContext.getTipAmount() / 100.0f));
		// The dashes stand for "no tip chosen yet".
		this.tipValue.setText(this.selectedTip == null ? "--------" : this.selectedTip.name);

		// update security info
		this.securityText.setText(this.ccWidget.getVisibility() == VISIBLE ? R.string.checkoutCCAccepted : R.string.checkoutCCSecure);

		// update contents
		this.subtotal.setText(String.format("%s%1.2f", this._currency.getSymbol(), AppContext.getSubTotal()));

		// The promotion row shows only for a negative discount. A discount of -3 renders as
		// "$-3.00".
		this.promotionContainer.setVisibility(AppContext.getDiscount() < 0.0f ? View.VISIBLE : View.GONE);
		this.promotion.setText(String.format("%s%1.2f", this._currency.getSymbol(), AppContext.getDiscount()));

		this.taxes.setText(String.format("%s%1.2f", this._currency.getSymbol(), AppContext.getAdditionalFees()));
		// All sub-rows are hidden first and then reshown as needed, so a row from an earlier state
		// cannot linger.
		this.taxesSubTaxContainer.setVisibility(View.GONE);
		this.taxesSubConvenienceContainer.setVisibility(View.GONE);
		this.taxesSubDeliveryContainer.setVisibility(View.GONE);
		if (this.hasAdditionaFees()) {
			this.taxesSubTaxContainer.setVisibility(View.VISIBLE);
			this.taxesSubTax.setText(String.format("%s%1.2f", this._currency.getSymbol(), AppContext.getTaxTotal()));
			if (AppContext.getFeeTotal() > 0.0f) {
				this.taxesSubConvenienceContainer.setVisibility(View.VISIBLE);
				this.taxesSubConvenience.setText(String.format("%s%1.2f", this._currency.getSymbol(), AppContext.getFeeTotal()));
			}
			if (AppContext.isDelivery()) {
				this.taxesSubDeliveryContainer.setVisibility(View.VISIBLE);
				this.taxesSubDelivery.setText(String.format("%s%1.2f", this._currency.getSymbol(), AppContext.getDeliveryFeeTotal()));
			}
		}

		this.total.setText(AppContext.getCartTotalWords());
	}

	/**
	 * Does nothing when the widget is already in the requested state, which avoids replaying the
	 * fade. INVISIBLE keeps the widget's space in the layout.
	 */
	private void setCardEntryVisible(boolean visible) {
		boolean currentVis = this.ccWidget.getVisibility() == VISIBLE;
		if (visible != currentVis) {
			if (visible) {
				this.ccWidget.setVisibility(VISIBLE);
				this.ccWidget.startAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in));
				this.securityText.setText(R.string.checkoutCCAccepted);
			} else {
				this.ccWidget.setVisibility(INVISIBLE);
				this.ccWidget.startAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out));
				this.securityText.setText(R.string.checkoutCCSecure);
			}
		}
	}

	/**
	 * The checks run in order: address, then times, then card, then tip. For a delivery with no
	 * address and no times it returns NEEDDELIVERYADDRESS; once an address is chosen it returns
	 * NEEDTIMES.
	 */
	private int getCheckoutStatus() {
		// first check is delivery address
		if (this.needsToSelectDeliveryAddress()) {
			return CHECKOUT_STATUS_NEEDDELIVERYADDRESS;
		}
		// then check the time
		if ((this.timeOptions == null) || (this.timeOptions.getCount() == 0)) {
			return CHECKOUT_STATUS_NEEDTIMES;
		}
		// then check credit card, as necessary
		if (!AppContext.getSession().hasCardOnFile() && this.paymentSelector.getCheckedRadioButtonId() == R.id.paymentCredit) {
			return CHECKOUT_STATUS_NEEDCARD;
		}
		// check for need to select a tip, as necessary
		if ((this.selectedTip == null) && this.shouldDisplayTip()) {
			return CHECKOUT_STATUS_NEEDTIP;
		}
		// -- hooray --
		return CHECKOUT_STATUS_READY;
	}

	private boolean needsToSelectDeliveryAddress() {
		return (AppContext.isDelivery() && AppContext.getSelectedDeliveryLocation() == null);
	}

	private void setupTimeOptionsFromCheckoutData(ArrayList<Long> leadTimes)
	{
		// With an empty list, timeOptions keeps its previous value (possibly null), and that value
		// is set on the spinner below.
		if (leadTimes.size() > 0)
		{
			this.timeOptions = new ArrayAdapter<TimeItem>(this.getContext(), R.layout.checkout_time_item, android.R.id.text1);
			this.timeOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			Date firstTime = new Date(leadTimes.get(0).longValue());
		    // 59 minutes is 3,540,000 ms. If now is 12:00, a first lead time of 12:45 is not after
		    // 12:59, so ASAP is offered; a first lead time of 13:10 is not.
		    long oneHour = 1000L * 60 * 59;
		    Date oneHourFormNow = new Date(new Date().getTime() +  oneHour);

		    
			// offer ASAP for delivery when the first lead time is within the next 59 minutes
			if (AppContext.isDelivery() && !firstTime.after(oneHourFormNow))
			{

				// Added first, so ASAP is position 0 and the spinner default. Its value is the
				// moment the list is built, not the moment of submit.
				this.timeOptions.add(new TimeItem("As Soon As Possible", Calendar.getInstance().getTimeInMillis()));
			}

			for (Long time : leadTimes)
			{
				Date d = new Date(time.longValue());
				this.timeOptions.add(new TimeItem(d.getTime()));
			}
			
			timeSelector.setEnabled(true);
		}

		this.timeSelector.setAdapter(this.timeOptions);
	}

	private void setupTipOptionsFromCheckoutData(JSONArray tipArray)
	{
		// Each entry is read as a one-key object: the key is the label and the value is a numeric
		// string. Every entry is a fixed amount, so {"A":"2.5"} gives label "A", value 2.5, sent
		// as "250". Replacing the adapter does not clear selectedTip.
		this.tipOptions = new ArrayAdapter<TipItem>(this.getContext(), android.R.layout.select_dialog_item, android.R.id.text1);

		for(int i = 0; i < tipArray.length(); i++)
		{
			try
			{
				JSONObject tip = tipArray.getJSONObject(i);
				String name = tip.names().getString(0);
				String value = tip.getString(name);
				float number = Float.parseFloat(value);
				this.tipOptions.add(new TipItem(this._currency, name, number, false));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void setupTipOptions() {
		// create the options
		this.tipOptions = new ArrayAdapter<TipItem>(this.getContext(), android.R.layout.select_dialog_item, android.R.id.text1);
		// Overloads decide the tip kind: the int literal 0 and the int i pick the fixed-amount
		// constructor, while float literals such as 0.15f pick the percent one.
		this.tipOptions.add(new TipItem(this._currency, "No Tip", 0));
		// we only add 10% if tab is over $20
		if (AppContext.getSubTotal() > 20.0f) {
			// With a subtotal of 25, this adds an entry that lists as "10% - $2.50".
			this.tipOptions.add(new TipItem(this._currency, "10%", 0.10f));
		}
		this.tipOptions.add(new TipItem(this._currency, "15%", 0.15f));
		this.tipOptions.add(new TipItem(this._currency, "20%", 0.20f));
		// add $ amounts, 1-35
		for (int i = 1; i <= 35; ++i) {
			this.tipOptions.add(new TipItem(this._currency, String.format("%s%d.00", this._currency.getSymbol(), i), i));
		}
	}

	private void updateTipSelection(TipItem selected) {
		this.selectedTip = selected;
		// The tip goes to AppContext in cents, or null when none is chosen, and the screen is
		// redrawn.
		AppContext.setTip(this.getSelectedTipValue());

		this.updateStatus();
	}

	private String getSelectedTipValue() {
		// Rounds to whole cents: 15% of 23.45 is 3.5175, which becomes 351.75 and rounds to "352".
		return (this.selectedTip == null) ? null : String.valueOf(Math.round(this.selectedTip.getValue() * 100.0f));
	}

	private boolean shouldDisplayTip() {
		// The tip applies only when the merchant flag is exactly "Y" and credit is selected, so
		// choosing cash hides the tip row.
		return "Y".equals(AppContext.selectedMerchant.showTip) && (this.paymentSelector.getCheckedRadioButtonId() == R.id.paymentCredit);
	}

	private void showTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(R.string.checkoutTipSelectTitle);
		builder.setNegativeButton("Cancel", null);
		// Choosing an item sends that adapter item to updateTipSelection; Cancel leaves the
		// current tip unchanged.
		builder.setAdapter(this.tipOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateTipSelection(tipOptions.getItem(which));
			}
		});
		builder.show();
	}

	private void showAddressForm() {
		// This view gets no result back from the address screen. The address row changes only when
		// updateMerchantInfo runs again.
		Intent myIntent = new Intent();
		myIntent = myIntent.setClass(this.getContext(), AddressesActivity.class);
		this.getContext().startActivity(myIntent);
	}

	private boolean hasAdditionaFees() {
		// True for any delivery, or for takeout with a positive fee.
		return AppContext.isDelivery() || (AppContext.getFeeTotal() > 0.0f);
	}

	// // PRIVATE SUB-CLASSES
	private static class TipItem {
		/**
		 * currency supplies only the symbol used in toString.
		 */
		private Currency currency;
		public String name;
		private boolean isPercent;
		/**
		 * When isPercent is set, this is a fraction of the subtotal; otherwise it is an amount in
		 * currency units.
		 */
		private float value;

		// / CONSTRUCTOR
		public TipItem(Currency aCurrency, String aName, float aPercentValue) {
			// The float overload marks the item as a percent.
			this.currency = aCurrency;
			this.name = aName;
			this.isPercent = true;
			this.value = aPercentValue;
		}

		/**
		 * The int overload marks the item as a fixed amount.
		 */
		public TipItem(Currency aCurrency, String aName, int aFixedValue) {
			this.currency = aCurrency;
			this.name = aName;
			this.isPercent = false;
			this.value = aFixedValue;
		}

		public TipItem(Currency aCurrency, String aName, float aFixedValue, boolean percent) {
			this.currency = aCurrency;
			this.name = aName;
			this.isPercent = percent;
			this.value = aFixedValue;
		}

		public float getValue() {
			// The percent is recomputed against the current subtotal on each call, so it follows
			// cart changes: 0.15 × 40 gives 6.0.
			return this.isPercent ? AppContext.getSubTotal() * this.value : this.value;
		}

		public String toString() {
			// we only really show the $ version when this is a percent
			return (this.name == null) || !this.name.contains("%") ? this.name : String.format("%s - %s%1.2f", this.name, this.currency.getSymbol(), this.getValue());
		}
	}

	private static class TimeItem
	{
		/**
		 * Milliseconds since the epoch; this value is passed to the submit listener.
		 */
		private long time;
		private String name;

		public TimeItem(long timeMillis)
		{
			this(null, timeMillis);
		}

		public TimeItem(String aName, long timeMillis)
		{
			time = timeMillis;
			if (aName == null)
			{
				// Formats as a 12-hour time with AM/PM, for example "1:05 PM".
				String timeString = DateFormat.format("h:mm a", timeMillis).toString();
				
				// The Today/Tomorrow prefix is added only for merchants with advanced ordering;
				// otherwise the bare time is shown even for another day.
				if (AppContext.selectedMerchant.hasAdvancedOrdering())
				{
					if (DateUtils.isToday(new Date(timeMillis)))
					{
						name = "Today " + timeString;
					}
					else if (DateUtils.isTomorrow(new Date(timeMillis)))
					{
						name = "Tomorrow " + timeString;
					}
					else
					{
						name = timeString;
					}
				}
				else
				{
					name = timeString;
				}
			}
			else
			{
				name = aName;
			}
		}

		public long getTimeValue()
		{
			return time;
		}

		public String toString()
		{
			return name;
		}
	}

	// // LISTENERS
	public interface OnCheckoutSubmitListener {
		/**
		 * Receives the chosen time in milliseconds. For the ASAP entry, this is when the options
		 * were built.
		 */
		public void onCheckoutSubmit(long pickupTime);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// update tips that are going into the total based on the selected payment (since tips only apply for cc)
		int checkedPaymentId = this.paymentSelector.getCheckedRadioButtonId();
		if (checkedPaymentId == R.id.paymentCash) {
			AppContext.setTip(null);
		} else if (checkedPaymentId == R.id.paymentCredit) {
			AppContext.setTip(this.getSelectedTipValue());
		}
		this.updateStatus();
	}

	@Override
	public void onCreditCardEntryCancel() {
		// Cancel only hides the entry form; the card on file is untouched.
		this.setCardEntryVisible(false);
	}

	@Override
	public void onCreditCardEntrySuccess(CharSequence number, CharSequence expiration, CharSequence cvv, CharSequence zipCode) {
		// The result comes back to this view's serviceSucceededWithObject or
		// serviceFailedWithObject.
		this.webService.saveCard(number.toString(), expiration.toString(), expiration.toString(), cvv.toString(), zipCode.toString(), AppContext.getSession());
	}

	@Override
	public void serviceFailedWithObject(Object object) {
		// log failure
		Log.w("Alrotec", "Card Update Failure");
	}

	@Override
	public void serviceSucceededWithObject(WebService service, Object object) {
		// log success
		Log.i("Alrotec", "Card Update Success");
		// hide card entry
		this.setCardEntryVisible(false);
		// update last 4
		this.updateCreditInfo(this.ccWidget.getCardLogoResource());
		// update status text
		this.updateStatus();
	}

	@Override
	public void onClick(View v) {
		// The change-card button and the address row are matched by id. Any other view routed
		// here, meaning the checkout button, acts on the same status that set its label.
		if (v.getId() == R.id.buttonChangeCard) {
			this.setCardEntryVisible(true);
		} else if (v.getId() == R.id.addressContainer) {
			this.showAddressForm();
		} else {
			switch (this.getCheckoutStatus()) {
			// An unknown status is handled the same way as READY.
			default:
			case CHECKOUT_STATUS_READY:
				if (this.checkoutListener != null)
				{
					int selectedTime = this.timeSelector.getSelectedItemPosition();
					
					// Rejects a missing adapter, or a position at or past the end of the loaded
					// options.
					if ((this.timeOptions == null) || (this.timeOptions.getCount() <= selectedTime)) {
						AppContext.simpleAlertWithTitleAndMessage("Error", "Please select a valid time");
					} else {
						TimeItem selected = this.timeOptions.getItem(selectedTime);
						// let the listener know that checkout was submitted
						this.checkoutListener.onCheckoutSubmit(selected.getTimeValue());
					}
				}
				break;
			case CHECKOUT_STATUS_NEEDCARD:
				this.setCardEntryVisible(true);
				break;
			case CHECKOUT_STATUS_NEEDTIP:
				this.showTipDialog();
				break;
			case CHECKOUT_STATUS_NEEDTIMES:
				// Call the web service again
				this.runGetCheckoutData();
				break;
			case CHECKOUT_STATUS_NEEDDELIVERYADDRESS:
				this.showAddressForm();
				break;
			}
		}
	}

	private WebService checkoutDataService;
	/**
	 * True while a checkout-data request is outstanding. runGetCheckoutData sets it, and either
	 * callback clears it.
	 */
	private boolean workingOnGettingCheckoutData;
	private OnCheckoutSubmitListener checkoutListener;
	/**
	 * Survives payment switches and tip-list rebuilds until the user picks again.
	 */
	private TipItem selectedTip;
	/**
	 * Taken from the default locale's currency format when the view is built; it supplies the
	 * symbol for every amount shown.
	 */
	private Currency _currency = NumberFormat.getCurrencyInstance().getCurrency();
	// views
	private TextView nameText;
	private TextView addressText;
	private View addressImage;
	private View addressContainer;
	private Spinner timeSelector;
	private View subtotalContainer;
	private TextView subtotalLabel;
	private TextView subtotal;
	private View promotionContainer;
	private TextView promotionLabel;
	private TextView promotion;
	private View taxesContainer;
	private TextView taxesLabel;
	private TextView taxes;
	private View taxesSubTaxContainer;
	private TextView taxesSubTaxLabel;
	private TextView taxesSubTax;
	private View taxesSubConvenienceContainer;
	private TextView taxesSubConvenienceLabel;
	private TextView taxesSubConvenience;
	private View taxesSubDeliveryContainer;
	private TextView taxesSubDeliveryLabel;
	private TextView taxesSubDelivery;
	private View tipContainer;
	private TextView tipLabel;
	private TextView tipValue;
	private TextView tip;
	private View totalContainer;
	private TextView totalLabel;
	private TextView total;
	private Button checkoutButton;
	private RadioGroup paymentSelector;
	private RadioButton creditTab;
	private TextView securityText;
	private View creditContent;
	private TextView cashContent;
	private CreditCardEntryView ccWidget;
	private Button changeCardButton;
	/**
	 * Stays null until the first non-empty lead-time list arrives.
	 */
	private ArrayAdapter<TimeItem> timeOptions;
	/**
	 * Filled from the checkout-data response, which also replaces any earlier list.
	 */
	private ArrayAdapter<TipItem> tipOptions;
	private WebService webService;
}
