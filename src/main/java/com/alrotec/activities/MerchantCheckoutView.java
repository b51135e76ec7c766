/*
 * Drives the checkout screen: a list of cart lines, framed by a header (notes, promo, address,
 * time, payment) and a footer of totals, with a checkout button below. On each resume it registers
 * for promo validation, redraws from the shared AppContext state and asks the server for checkout
 * data. That response fills the time, tip and payment options, the tax, fee and discount values
 * and the cart id. updateStatus recomputes every label and the button text, and getCheckoutStatus
 * decides what a press on the button does. Submitting checks lead time, phone number and cart
 * size, then posts the order with the cart id and, on success, opens the confirmation screen.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiModifierItem;
import com.alrotec.models.SiPaymentType;
import com.alrotec.models.SiPromo;
import com.alrotec.utils.DateUtils;
import com.alrotec.widget.InAppMessageView;
import com.alrotec.widget.MessageEntryDialog;
import com.alrotec.widget.PromoPickerDialog;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as delegate for the order service, as listener for the promo picker, and as click listener
 * for both the checkout button and the delivery address row; onClick tells these apart by view id.
 */
public class MerchantCheckoutView extends SiBaseActivityListView implements WebServiceDelegate, PromoPickerDialog.OnPromoSelectedListener, View.OnClickListener {

    /**
     * Constants that indicate the status of the checkout process
     */
    private static final int CHECKOUT_STATUS_READY = 0;
    private static final int CHECKOUT_STATUS_NEEDCARD = 1;
    private static final int CHECKOUT_STATUS_NEEDTIP = 2;
    private static final int CHECKOUT_STATUS_NEEDTIMES = 3;
    private static final int CHECKOUT_STATUS_NEEDDELIVERYADDRESS = 4;

    /**
     * Reads AppContext.currentCart directly, so it has to be notified whenever the cart changes,
     * as onCartChanged and onResume do.
     */
    CheckoutListAdapter cartAdapter;
    Context context;

    /**
     * Views that are part of the header
     */
    boolean needsPhoneNumber = false;
    View header;
    private TextView checkoutItemCount;
    private TextView notesText;
    private TextView promoText;
    private View promoButtonFrame;
    private View notesButtonFrame;
    private View addressContainer;
    private TextView nameText;
    private TextView addressText;
    private View addressImage;
    private View timeContainer;
    private TextView timeSelectorText;
    private TextView timeValue;

    /**
     * Views that are part of the footer
     */
    View footer;
    private View subtotalContainer;
    private TextView subtotalLabel;
    private TextView subtotal;
    private View promotionContainer;
    private TextView promotionLabel;
    private TextView promotion;
    private View totalContainer;
    private TextView totalLabel;
    private TextView total;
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

    /**
     * Created anew for each submitted order; serviceSucceededWithObject compares the calling
     * service against it before opening the confirmation screen.
     */
    WebService orderService;

    /**
     * The currently selected payment type
     */
    int paymentTypeValue;

    Calendar nowContext;

    private Button checkoutButton;
	private View selectPaymentCard;
	private TextView selectPaymentCardText;
    /**
     * Null until the user picks from the tip dialog; while it is null and the merchant shows tips,
     * the checkout button asks for a tip.
     */
    private TipItem selectedTip;
	private ArrayAdapter<TipItem> tipOptions;
    /**
     * Becomes true once the payment picker returns a result; after that, checkout-data responses
     * no longer replace the user's payment choice.
     */
    boolean userHasSetPaymentTypeValue = false;
    /**
     * Set while a checkout-data request is in flight so runGetCheckoutData does not start a second
     * one; both the success and the failure callback clear it.
     */
    private boolean workingOnGettingCheckoutData;
    private TimeItem selectedTime;
    /**
     * Stays null until lead times arrive from the server; null or empty makes getCheckoutStatus
     * report that times are still needed.
     */
    private ArrayAdapter<TimeItem> timeOptions;
    private WebService checkoutDataService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		AppContext.track("CHECKOUT_SCREEN");
		// createList builds the list, header, footer, adapter and checkout button here, before
		// onResume runs updateStatus and updateMerchantInfo, which dereference those views.
		setContentView(handleCheckoutSupport(createList(this)));
		setupTitleView();
        nowContext = Calendar.getInstance();
        // Locks the screen to portrait so the header and footer views built above are not rebuilt
        // by a rotation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

    @Override
    public void onCartChanged() {
        // The adapter counts rows from the shared cart, so this notification redraws them, and
        // updateStatus recomputes totals and the button text.
        cartAdapter.notifyDataSetChanged();
        updateStatus();
    }

    /**
     * Shows the current note and promo on the header buttons, switching to the highlighted
     * background when a value is set and back to placeholder text when not.
     */
    private void updateHeaderInformation() {
		if(TextUtils.isEmpty(AppContext.note)) {
            notesButtonFrame.setBackgroundResource(R.drawable.button_bg);
            notesText.setText("Notes");
        } else {
            notesButtonFrame.setBackgroundResource(R.drawable.button_on_bg);
            notesText.setText(AppContext.note);
        }

        String promoCode = AppContext.promoCode;
        String offerCode = AppContext.offer == null ? null : AppContext.offer.description;
        if(TextUtils.isEmpty(promoCode) && TextUtils.isEmpty(offerCode)) {
            promoButtonFrame.setBackgroundResource(R.drawable.button_bg);
            promoText.setText("Add Promo");
        } else {
            // An offer's description takes precedence over a typed code: with promo code "SAVE5"
            // and an offer described "Free drink", the button shows "Free drink".
            if(!TextUtils.isEmpty(offerCode)) {
                promoCode = offerCode;
            }
            promoButtonFrame.setBackgroundResource(R.drawable.button_on_bg);
            promoText.setText(promoCode);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The payment picker is the only activity started for a result here, so any returned
        // Intent is read as its answer; a missing extra yields 0, which shows "Select Payment
        // Type" on the next updateStatus.
        if (data != null){
            paymentTypeValue = data.getIntExtra("com.alrotec.activities.paymentType", 0);
            userHasSetPaymentTypeValue = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set on resume and cleared on pause, so promo validation results reach
        // this screen only while it is in the foreground.
        AppContext.gotValidOfferListener = onPromoValidatedListener;
        cartAdapter.notifyDataSetChanged();
        updateStatus();
        updateMerchantInfo();
        isShowing(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the promo listener so a validation that finishes while paused does not refresh
        // this screen's views.
        AppContext.gotValidOfferListener = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onAddPromoClick(View v) {
        showEntryDialog(
                "Promo",
                AppContext.promoCode,
                promoClickListener
        );
    }

    public void onNotesClick(View v) {
        showEntryDialog(
                "Notes",
                AppContext.note,
                notesClickListener
        );
    }

    private void showEntryDialog(
            CharSequence title,
            CharSequence text,
            MessageEntryDialog.OnConfirmClickListener onConfirmClickListener
    ) {
        MessageEntryDialog dialog = new MessageEntryDialog(this, title, text);
        dialog.setOnConfirmClickListener(onConfirmClickListener);
        dialog.show();
    }

    private void showPromoDialog() {
        PromoPickerDialog dialog = new PromoPickerDialog(this);
        dialog.setOnPromoSelectedListener(this);
        dialog.show(AppContext.offer, AppContext.promoCode);
    }

    @Override
    public void onExistingPromoSelected(final SiPromo selected) {
        // The old promo is cleared first so a picked offer never coexists with a previously typed
        // code.
        AppContext.clearPromo();
        AppContext.selectOffer(selected);
    }

    @Override
    public void onPromoCodeSelected(final String promoCode) {
        AppContext.clearPromo();
        // An empty code means the user removed the promo; no validation callback will arrive, so
        // the header is refreshed directly.
        if (!TextUtils.isEmpty(promoCode)) {
            AppContext.validatePromo(promoCode);
        } else {
            updateHeaderInformation();
        }
    }

    private AppContext.NotifyListener onPromoValidatedListener = new AppContext.NotifyListener() {
        @Override
        public void onNotify() {
            updateHeaderInformation();
            // The order points at the server's cart, so it is posted again with the promo.
            runGetCheckoutData();
        }
    };

    private MessageEntryDialog.OnConfirmClickListener promoClickListener = new MessageEntryDialog.OnConfirmClickListener() {
        @Override
        public void onConfirmClick(DialogInterface dialog, CharSequence text) {
            // The header refresh here shows the state before validation finishes;
            // onPromoValidatedListener refreshes it again once the code is accepted.
            AppContext.validatePromo(text.toString());
            updateHeaderInformation();
        }
    };

    private MessageEntryDialog.OnConfirmClickListener notesClickListener = new MessageEntryDialog.OnConfirmClickListener() {
        @Override
        public void onConfirmClick(DialogInterface dialog, CharSequence text) {
            // Empty input is stored as null so updateHeaderInformation falls back to the "Notes"
            // placeholder.
            AppContext.note = TextUtils.isEmpty(text) ? null : text.toString();
            updateHeaderInformation();
        }
    };

    /**
     * Converts the chosen option's epoch milliseconds into a Calendar for submitOrder.
     */
    public void onCheckoutSubmit(long pickupTime) {
        Calendar pickup = Calendar.getInstance();
        pickup.setTimeInMillis(pickupTime);
        submitOrder(pickup);
   	}

    /**
     * Starts empty and is replaced by each checkout-data response; the payment picker opens only
     * when it holds at least one entry.
     */
    private ArrayList<SiPaymentType> paymentTypes = new ArrayList<SiPaymentType>();

    /**
     * Currency of the device's default locale; its symbol prefixes every amount shown in the
     * footer and tip list.
     */
    private Currency _currency = NumberFormat.getCurrencyInstance().getCurrency();


   	
   	/**
   	 * Cart id from the latest checkout-data response; submitOrder sends whatever it holds, which
   	 * is null before the first response arrives.
   	 */
   	private String cart_ucid;
   	
	/**
	 * Validates the order and posts it through a new WebService, with this activity as delegate
	 * for the result.
	 */
	private void submitOrder(Calendar pickupTime) {

		synchronized(this) {
			// The shared sendingOrder flag blocks a second submit while an order request is
			// pending; the order callbacks reset it.
			if(AppContext.sendingOrder) { return; }

            Calendar now = Calendar.getInstance();
            long timeInMillis = pickupTime.getTimeInMillis();
            long nowTimeInMillis = now.getTimeInMillis();
            // Minutes until the chosen time, rounded up: a time 870,000 ms ahead is 870 s, 14.5
            // min, giving 15; a time in the past gives zero or less.
            int requestedMinutes = (int) Math.ceil(((timeInMillis - nowTimeInMillis) / 1000.0) / 60.0);
            // Both merchant fields must hold integer text, since Integer.parseInt throws
            // NumberFormatException otherwise.
            int leadTime = Integer.parseInt(AppContext.selectedMerchant.leadTime);
            int maxLead = Integer.parseInt(AppContext.selectedMerchant.maxLead);
            // The lead-time minimum applies to pickup only; with a 20-minute lead, a pickup 15
            // minutes out is refused with an alert.
            if (!AppContext.isDelivery() && requestedMinutes < leadTime) {
                AppContext.simpleAlertWithTitleAndMessage("Order Error","Pickup Time must be at least " + leadTime + " minutes from now.");
            } else {
                // For pickup, or with no delivery location selected, the phone number is the empty
                // string.
                String phoneNumber = AppContext.getSelectedDeliveryLocation() == null ? "" : AppContext.getSelectedDeliveryLocation().phoneNo;
                if(needsPhoneNumber && (phoneNumber == null || phoneNumber.length() < 10)) {
                    AppContext.simpleAlertWithTitleAndMessage("Please enter phone number", "A phone number is required for orders placed more than " + maxLead + " minutes in advance.");
                } else if(AppContext.currentCart.size() == 0) {
                    AppContext.simpleAlertWithTitleAndMessage("Order Error", "Your order is empty.");
                } else {

                    // Stores the number, possibly empty, before the request so it travels with the
                    // order.
                    AppContext.setPhoneNumber(phoneNumber);

                    orderService = new WebService();
                    orderService.delegate = this;
                    orderService.activityContext = this;

                    if (AppContext.hasFullLoyaltyIntegration()) {

                    }

                    if (AppContext.isDelivery()) {
                        String dTime;
                        // The label shows the chosen time, which the server also receives as
                        // epoch seconds.
                        if (requestedMinutes > 0) {
                            // Builds a readable label such as a weekday, month/day and 12-hour
                            // time; an "As Soon As Possible" option was created at list-building
                            // time, so by now it lies in the past and gives the ASAP label.
                            SimpleDateFormat f = new SimpleDateFormat("E MM/dd hh:mm a");
                            Date deliveryTime = new Date(timeInMillis);
                            dTime = f.format(deliveryTime);
                        } else {
                            dTime = "As soon as possible";
                        }
                        // The flag is raised just before the request so a second tap during the
                        // call returns early above.
                        AppContext.sendingOrder = true;
                        // The server gets the time as whole epoch seconds, e.g. 1,700,000,123,456
                        // ms becomes "1700000123".
                        orderService.purchaseOrderDeliveryApiv2(cart_ucid, String.valueOf(timeInMillis / 1000), dTime, AppContext.note, getMerchantPaymentTypeMapId());


                    } else {
                        AppContext.sendingOrder = true;
                        orderService.purchaseOrderApiv2(cart_ucid, String.valueOf(timeInMillis / 1000), AppContext.note, getMerchantPaymentTypeMapId());

                    }


                }
            }
		}
	}

	@Override
	public void serviceFailedWithObject(Object object) {
		// Any failure shows an alert and re-enables submitting by clearing the flag.
		AppContext.simpleAlertWithTitleAndMessage("Order Failed", "", this);
		AppContext.sendingOrder = false;
	}

	@Override
	public void serviceSucceededWithObject(WebService service, Object object) {
		// The flag is cleared first so a later submit is possible even if parsing below fails.
		AppContext.sendingOrder = false;
        JSONObject response = (JSONObject) object;

        try {
            JSONObject data = response.getJSONObject("data");
            // Updates the session's loyalty points from the response's data object; a missing
            // field only logs the exception and leaves the remaining values unchanged.
            AppContext.getSession().pointsCurrent = data.getString("points_current");
            AppContext.getSession().pointsLifetime = data.getString("points_lifetime");
            AppContext.getSession().incrementTotalOrders();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The confirmation screen receives the whole response as a JSON string in EXTRA_STREAM.
        if(service == orderService) {

            Intent i = new Intent(this, OrderConfirmationView.class);
            i.putExtra(Intent.EXTRA_STREAM, response.toString());
            startActivity(i);
        }
	}

    @Override
    public ListView getListView(Activity activity) {

        listview = new ListView(activity);
        listview.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0
        ));
        listview.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));

        // The header is added with isSelectable false, so tapping it does not select a list row;
        // its own buttons still take clicks.
        header = getLayoutInflater().inflate(R.layout.checkout_activity_header, listview, false);
        listview.addHeaderView(header, null, false);

        notesButtonFrame = header.findViewById(R.id.notesButtonFrame);
        promoButtonFrame = header.findViewById(R.id.promoButtonFrame);
        notesText = (TextView) header.findViewById(R.id.notesButtonText);
        promoText = (TextView) header.findViewById(R.id.promoButtonText);
        // A resource flag can remove the notes button for builds that do not use notes.
        if(getResources().getBoolean(R.bool.hides_notes)) {
            notesButtonFrame.setVisibility(View.GONE);
        }

        addressContainer = header.findViewById(R.id.addressContainer);
        nameText = (TextView) header.findViewById(R.id.textName);
        addressText = (TextView) header.findViewById(R.id.textAddress);
        addressImage = header.findViewById(R.id.addressImage);

        timeContainer = header.findViewById(R.id.checkoutTime);
        timeSelectorText = (TextView) header.findViewById(R.id.selectorTimeText);
        timeValue = (TextView) timeContainer.findViewById(R.id.textValue);
        // Tapping the time row opens the dialog built from timeOptions.
        timeContainer.findViewById(R.id.selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });

        selectPaymentCard = header.findViewById(R.id.selectPaymentCard);
        selectPaymentCardText = (TextView) header.findViewById(R.id.selectPaymentCardText);
        selectPaymentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the payment picker with the current choice and the accepted types; it
                // returns through onActivityResult.
                if (paymentTypes!=null && paymentTypes.size()>0) {
                    Intent intent = new Intent();
                    intent.putExtra("com.alrotec.activities.paymentType", paymentTypeValue);
                    intent.putParcelableArrayListExtra("com.alrotec.activities.accepted_payment_types", paymentTypes);
                    intent.setClass(context, ChangeCheckoutPayment.class);
                    startActivityForResult(intent, 0);
                }
            }
        });

        checkoutItemCount=(TextView) header.findViewById(R.id.checkout_item_count);

        footer = getLayoutInflater().inflate(R.layout.checkout_activity_footer, listview, false);
        // The footer holds subtotal, promotion, taxes with their breakdown rows, tip and total,
        // each a row with label and price views.
        listview.addFooterView(footer);

        subtotalContainer = footer.findViewById(R.id.checkoutSubtotal);
        subtotalLabel = (TextView) subtotalContainer.findViewById(R.id.textLabel);
        subtotal = (TextView) subtotalContainer.findViewById(R.id.textPrice);

        promotionContainer = footer.findViewById(R.id.checkoutPromotion);
        promotionLabel = (TextView) promotionContainer.findViewById(R.id.textLabel);
        promotion = (TextView) promotionContainer.findViewById(R.id.textPrice);

        taxesContainer = footer.findViewById(R.id.checkoutTaxes);
        taxesLabel = (TextView) taxesContainer.findViewById(R.id.textLabel);
        taxes = (TextView) taxesContainer.findViewById(R.id.textPrice);


        taxesSubTaxContainer = footer.findViewById(R.id.checkoutSubTax);
        taxesSubTaxLabel = (TextView) taxesSubTaxContainer.findViewById(R.id.textLabel);
        taxesSubTax = (TextView) taxesSubTaxContainer.findViewById(R.id.textPrice);


        taxesSubConvenienceContainer = footer.findViewById(R.id.checkoutSubConvenience);
        taxesSubConvenienceLabel = (TextView) taxesSubConvenienceContainer.findViewById(R.id.textLabel);
        taxesSubConvenience = (TextView) taxesSubConvenienceContainer.findViewById(R.id.textPrice);


        taxesSubDeliveryContainer = footer.findViewById(R.id.checkoutSubDelivery);
        taxesSubDeliveryLabel = (TextView) taxesSubDeliveryContainer.findViewById(R.id.textLabel);
        taxesSubDelivery = (TextView) taxesSubDeliveryContainer.findViewById(R.id.textPrice);


        tipContainer = footer.findViewById(R.id.checkoutTip);
        tipLabel = (TextView) tipContainer.findViewById(R.id.textLabel);
        tipValue = (TextView) tipContainer.findViewById(R.id.textValue);
        tip = (TextView) tipContainer.findViewById(R.id.textPrice);
        tipContainer.findViewById(R.id.selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipDialog();
            }
        });

        totalContainer = footer.findViewById(R.id.checkoutTotal);
        totalLabel = (TextView) totalContainer.findViewById(R.id.textLabel);
        total = (TextView) totalContainer.findViewById(R.id.textPrice);

        totalLabel.setTextColor(getResources().getColor(R.color.insetRowFontColor));
        totalLabel.setTypeface(Typeface.DEFAULT_BOLD);
        total.setTextColor(getResources().getColor(R.color.insetRowFontColor));
        total.setTypeface(Typeface.DEFAULT_BOLD);

        // Initial payment choice from merchant and session data, made before the server's accepted
        // types arrive; runGetCheckoutData may replace it unless the user has picked one.
        if (AppContext.selectedMerchant.takesCreditCardPayments() && AppContext.getSession().hasCardOnFile()) {
            paymentTypeValue = SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE;
        } else {
            if ( AppContext.selectedMerchant.takesCashPayments() ) {
                paymentTypeValue = SiPaymentType.CASH_PAYMENT_TYPE_VALUE;
            } else {
                paymentTypeValue = 0;
            }
        }


        subtotalLabel.setText(R.string.checkoutSubtotal);
        promotionLabel.setText(R.string.checkoutPromotion);
        // The label names fees as well whenever hasAdditionaFees is true, i.e. for delivery or
        // when a fee total is positive.
        taxesLabel.setText(hasAdditionaFees() ? R.string.checkoutTaxesFees : R.string.checkoutTaxes);
        taxesSubTaxLabel.setText(R.string.checkoutTaxesSubTax);
        taxesSubConvenienceLabel.setText(R.string.checkoutTaxesSubConvenience);
        taxesSubDeliveryLabel.setText(R.string.checkoutTaxesSubDelivery);
        tipLabel.setText(R.string.checkoutTip);
        totalLabel.setText(R.string.checkoutTotal);

        return listview;
    }

    @Override
    protected View handleCheckoutSupport(View content) {

        // Wraps the content in a FrameLayout so the in-app message view can be laid over it,
        // hidden until used.
        content.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));

        FrameLayout frameView = new FrameLayout(this);
        frameView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        frameView.addView(content,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );


        inAppMessageView = new InAppMessageView(this);
        inAppMessageView.setVisibility(View.INVISIBLE);
        frameView.addView(inAppMessageView);
        return frameView;
    }

    @Override
    public View createList(Activity activity) {

        mainpanel = new LinearLayout(activity);
        mainpanel.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        mainpanel.setOrientation(LinearLayout.VERTICAL);
        listview = getListView(activity);
        listview.setCacheColorHint(Color.TRANSPARENT);
        listview.setVerticalFadingEdgeEnabled(false);
        bindListViewToAdapter(activity, listview);
        // Weight 1 lets the list take the space left after the checkout button, keeping the button
        // at the bottom.
        listview.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        ));
        mainpanel.addView(listview);
        // Inflated without a parent; addView then gives it the LinearLayout's default layout
        // params.
        checkoutButton = (Button) getLayoutInflater().inflate(R.layout.checkout_activity_checkout_button, null);
        checkoutButton.setOnClickListener(this);
        mainpanel.addView(checkoutButton);

        return mainpanel;

    }

    @Override
    public void setupTitleView() {
        setActionBarTitle("Checkout");
    }

    @Override
    public String getTitleText() {
        // Prefers the merchant's first address line, then its display name, then the empty string.
        return (AppContext.selectedMerchant.address1 != null) ? AppContext.selectedMerchant.address1
                : (AppContext.selectedMerchant.displayName != null) ? AppContext.selectedMerchant.displayName : "";
    }

    @Override
    protected void bindListViewToAdapter(Activity activity, ListView listview) {
        final ListView theList = listview;

        StateListDrawable states = new StateListDrawable();

        // Triangles drawn in a 44 by 44 unit box that PathShape scales to the drawable's bounds;
        // the expanded one points down, the default one points right.
        Path disclosurePath = new Path();
        disclosurePath.moveTo(0, 17);
        disclosurePath.lineTo(14, 17);
        disclosurePath.lineTo(7, 26);
        ShapeDrawable disclosureOpen = new ShapeDrawable(new PathShape(disclosurePath, 44, 44));
        disclosureOpen.getPaint().setColor(getResources().getColor(R.color.fontColorOnBackground));
        disclosureOpen.invalidateSelf();
        states.addState(new int[] {android.R.attr.state_expanded}, disclosureOpen);

        Path disclosureClosePath = new Path();
        disclosureClosePath.moveTo(2, 15);
        disclosureClosePath.lineTo(12, 20);
        disclosureClosePath.lineTo(2, 25);
        ShapeDrawable disclosureClose = new ShapeDrawable(new PathShape(disclosureClosePath, 44, 44));
        disclosureClose.getPaint().setColor(getResources().getColor(R.color.fontColorOnBackground));
        states.addState(new int[] {}, disclosureClose);

        // Transparent divider and selector leave rows without separators or a press highlight.
        theList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        theList.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // The adapter's constructor attaches itself to the list, so binding happens here.
        cartAdapter = new CheckoutListAdapter(this, theList);
    }

    public String getMerchantPaymentTypeMapId() {
        String merchantPaymentTypeMapId = null;
        // Maps the selected payment value to its type and looks up that type's map id among the
        // server's accepted types; 0 or any other value gives null.
        switch(paymentTypeValue) {
            case SiPaymentType.CASH_PAYMENT_TYPE_VALUE :
                merchantPaymentTypeMapId = SiPaymentType.getMerchantPaymentTypeMapId(SiPaymentType.CASH_PAYMENT_TYPE, paymentTypes);
                break;
            case SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE :
                merchantPaymentTypeMapId = SiPaymentType.getMerchantPaymentTypeMapId(SiPaymentType.CREDIT_CARD_PAYMENT_TYPE, paymentTypes);
                break;
            case SiPaymentType.STORED_VALUE_PAYMENT_TYPE_VALUE :
                merchantPaymentTypeMapId = SiPaymentType.getMerchantPaymentTypeMapId(SiPaymentType.STORED_VALUE_PAYMENT_TYPE, paymentTypes);
                break;
            case SiPaymentType.ACCOUNT_PAYMENT_PAYMENT_TYPE_VALUE :
                merchantPaymentTypeMapId = SiPaymentType.getMerchantPaymentTypeMapId(SiPaymentType.ACCOUNT_PAYMENT_PAYMENT_TYPE, paymentTypes);
                break;
        }
        return merchantPaymentTypeMapId;
    }

    public void isShowing(boolean isShowing) {
        if(isShowing) {
            // Shows the lead-time indicator while checkout data loads; a successful lead-time
            // parse hides it again.
            View view = header.findViewById(R.id.leadTimeIndicator);
            view.setVisibility(View.VISIBLE);
            runGetCheckoutData();
        }
    }

    /**
     * Initiate the asynchronous web service to retrieve the checkout data
     * from the server.
     */
    private void runGetCheckoutData() {
        synchronized(this) {
            // One service object is reused across refreshes; only its delegate is replaced on each
            // call.
            if (checkoutDataService == null) {
                checkoutDataService = new WebService();
            }
            if (workingOnGettingCheckoutData) {
                return;
            }
            workingOnGettingCheckoutData = true;
        }
        // Clears the API tax before the request so a stale value is not shown if the response
        // lacks it.
        AppContext.taxFromApi = 0;
        checkoutDataService.delegate = new WebServiceDelegate() {
            @Override
            public void serviceSucceededWithObject(WebService service, Object object) {
                workingOnGettingCheckoutData = false;
                JSONObject o = (JSONObject) object;
                // Responses may wrap their fields in a "data" object; this unwraps it when
                // present.
                o = switchJsonForCheckOutVersion(o);

                try {
                    AppContext.taxFromApi = (float) o.getDouble("total_tax_amt");
                }catch(JSONException ex) {
                    ex.printStackTrace();
                }

                try {
                    JSONArray leadTimesArray = o.getJSONArray("lead_times_array");
                    ArrayList<Long> leadTimes = new ArrayList<Long>(leadTimesArray.length());
                    for (int i = 0; i < leadTimesArray.length(); i++){
                        // Lead times come as epoch seconds and are converted to milliseconds for
                        // Date and Calendar.
                        long time = 1000 * leadTimesArray.getLong(i);
                        leadTimes.add(new Long(time));
                    }
                    setupTimeOptionsFromCheckoutData(leadTimes);
                    // The indicator is hidden only when the lead-time array parsed; a missing
                    // array leaves it showing.
                    View v = header.findViewById(R.id.leadTimeIndicator);
                    v.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    AppContext.cartFee =  o.getString("convenience_fee");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // A missing discount is ignored silently, keeping the previous value.
                    AppContext.cartDiscount =  o.getString("discount_amt");
                } catch (JSONException e) {
                }
                try {
                    JSONArray tipArray = o.getJSONArray("tip_array");
                    setupTipOptionsFromCheckoutData(tipArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Kept for submitOrder, which posts the order against this server-side cart.
                    cart_ucid = o.getString("cart_ucid");
                    Log.w("MerchantCheckoutView : cart_ucid",cart_ucid);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

                try {
                    JSONArray acceptedPaymentTypes = o.getJSONArray("accepted_payment_types");
                    if (acceptedPaymentTypes!=null)
                        setupPaymentTypesFromCheckoutData(acceptedPaymentTypes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without a user choice, the first accepted type in this order wins: credit card
                // (only with a card on file), cash, stored value, account; none gives 0.
                if (!userHasSetPaymentTypeValue) {
                    if (SiPaymentType.hasPaymentType(SiPaymentType.CREDIT_CARD_PAYMENT_TYPE, paymentTypes) && AppContext.getSession().hasCardOnFile()) {
                        paymentTypeValue = SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE;
                    } else if (SiPaymentType.hasPaymentType(SiPaymentType.CASH_PAYMENT_TYPE, paymentTypes)) {
                        paymentTypeValue = SiPaymentType.CASH_PAYMENT_TYPE_VALUE;
                    } else if (SiPaymentType.hasPaymentType(SiPaymentType.STORED_VALUE_PAYMENT_TYPE, paymentTypes)) {
                        paymentTypeValue = SiPaymentType.STORED_VALUE_PAYMENT_TYPE_VALUE;
                    } else if (SiPaymentType.hasPaymentType(SiPaymentType.ACCOUNT_PAYMENT_PAYMENT_TYPE, paymentTypes)) {
                        paymentTypeValue = SiPaymentType.ACCOUNT_PAYMENT_PAYMENT_TYPE_VALUE;
                    } else {
                        paymentTypeValue = 0;
                    }
                }

                // Redraws everything from the values set above, including the button state, which
                // depends on the new timeOptions.
                updateStatus();
            }

            @Override
            public void serviceFailedWithObject(Object object) {
                // A failed fetch clears the in-flight flag so a later press on the button can
                // retry.
                workingOnGettingCheckoutData = false;
                updateStatus();
            }
        };
        checkoutDataService.getCheckoutDataApiv2();
    }

    private JSONObject switchJsonForCheckOutVersion(JSONObject object) {
        JSONObject result = null;
        try {
            // If "data" exists but is not an object, the exception is logged and null is returned.
            if (object.has("data")) {
                result = object.getJSONObject("data");
            } else {
                result = object;
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private void setupPaymentTypesFromCheckoutData(JSONArray acceptedPaymentTypes) {
        // The list is rebuilt from scratch; entries missing any of the four fields are skipped.
        paymentTypes = new ArrayList<SiPaymentType>(acceptedPaymentTypes.length());
        for (int i = 0; i < acceptedPaymentTypes.length(); i++) {
            try {
                JSONObject paymentType = acceptedPaymentTypes.getJSONObject(i);
                String billingEntityId = paymentType.getString("billing_entity_id");
                String merchantPaymentTypeMapId = paymentType.getString("merchant_payment_type_map_id");
                String name = paymentType.getString("name");
                String alrotecAcceptedPaymentTypeId = paymentType.getString("alrotec_accepted_payment_type_id");
                paymentTypes.add(new SiPaymentType(billingEntityId, merchantPaymentTypeMapId, name, alrotecAcceptedPaymentTypeId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateMerchantInfo() {
        // Delivery makes the address row clickable to open the address list; pickup shows the
        // merchant's name and address and removes the click listener.
        if(AppContext.isDelivery()) {
            addressContainer.setOnClickListener(this);

            if(AppContext.getSelectedDeliveryLocation() != null) {
                String address1 = AppContext.getSelectedDeliveryLocation().address1;
                if(address1 != null) {
                    nameText.setText(address1);
                }
            }
            addressText.setText("Delivery Address");
            addressImage.setVisibility(View.VISIBLE);
        } else {
            addressContainer.setOnClickListener(null);

            nameText.setText(AppContext.selectedMerchant.displayName);
            addressText.setText(AppContext.selectedMerchant.address1);
            addressImage.setVisibility(View.INVISIBLE);
        }
        timeSelectorText.setText(AppContext.isDelivery() ? "Delivery by " : "Pickup available at ");
    }

    public void updateDisplayedTime() {
        // Shows "-- --" until lead times produce a selection.
        if(selectedTime != null) {
            timeValue.setText(selectedTime.toString());
        } else {
            timeValue.setText("-- --");
        }
    }

    public void updateStatus() {
        // Sets the payment label, and the stored tip, from the payment type; cash clears the tip,
        // credit card stores the selected tip.
        switch (paymentTypeValue) {
            case SiPaymentType.CASH_PAYMENT_TYPE_VALUE :
                AppContext.setTip(null);
                selectPaymentCardText.setText(AppContext.isDelivery() ? R.string.checkoutCashDelivery : R.string.checkoutCashTakeout);
                break;
            case SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE :
                AppContext.setTip(getSelectedTipValue());
                if (AppContext.getSession().hasCardOnFile()) {
                    selectPaymentCardText.setText("Card ending in " + AppContext.getSession().lastFour);
                } else {
                    selectPaymentCardText.setText("Add Card");
                }
                break;
            case SiPaymentType.STORED_VALUE_PAYMENT_TYPE_VALUE :
                selectPaymentCardText.setText(context.getResources().getString(R.string.loyalty_name));
                break;
            case SiPaymentType.ACCOUNT_PAYMENT_PAYMENT_TYPE_VALUE :
                selectPaymentCardText.setText("Account Credit");
                break;

            default:
                selectPaymentCardText.setText("Select Payment Type");
                break;
        }

        // The button text follows the first unmet requirement, or shows the order total when
        // ready.
        switch(getCheckoutStatus()) {
            case CHECKOUT_STATUS_READY:
                checkoutButton.setText(String.format(getString(R.string.checkoutButtonOrder), AppContext.getCartTotalWords()));
                break;
            case CHECKOUT_STATUS_NEEDCARD:
                checkoutButton.setText(R.string.checkoutButtonNeedCard);
                break;
            case CHECKOUT_STATUS_NEEDTIP:
                checkoutButton.setText(R.string.checkoutButtonTip);
                break;
            case CHECKOUT_STATUS_NEEDTIMES:
                checkoutButton.setText(R.string.checkoutButtonNeedsTimes);
                break;
            case CHECKOUT_STATUS_NEEDDELIVERYADDRESS:
                checkoutButton.setText(R.string.checkoutButtonNeedsDeliveryAddress);
        }

        tipContainer.setVisibility(shouldDisplayTip() ? View.VISIBLE : View.GONE);
        // The tip amount is divided by 100 for display, matching the hundredths string that
        // getSelectedTipValue passes to setTip.
        tip.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getTipAmount() / 100f));
        tipValue.setText(selectedTip == null ? "--------" : selectedTip.name);

        updateDisplayedTime();

        subtotal.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getSubTotal()));
        // The promotion row appears only for a negative discount.
        promotionContainer.setVisibility(AppContext.getDiscount() < 0 ? View.VISIBLE : View.GONE);
        promotion.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getDiscount()));
        taxes.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getAdditionalFees()));

        // All breakdown rows are hidden first, then re-shown as they apply, so switching from
        // delivery to pickup removes the delivery row.
        taxesSubTaxContainer.setVisibility(View.GONE);
        taxesSubConvenienceContainer.setVisibility(View.GONE);
        taxesSubDeliveryContainer.setVisibility(View.GONE);
        if(hasAdditionaFees()) {
            taxesSubTaxContainer.setVisibility(View.VISIBLE);
            taxesSubTax.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getTaxTotal()));
            if(AppContext.getFeeTotal() > 0) {
                taxesSubConvenienceContainer.setVisibility(View.VISIBLE);
                taxesSubConvenience.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getFeeTotal()));
            }
            if(AppContext.isDelivery()) {
                taxesSubDeliveryContainer.setVisibility(View.VISIBLE);
                taxesSubDelivery.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getDeliveryFeeTotal()));
            }
        }
        total.setText(AppContext.getCartTotalWords());
    }

	private void setCardEntryVisible(boolean visible) {
        selectPaymentCardText.setText("Add Card");
	}
    private int getCheckoutStatus() {
        // Checks run in priority order: delivery with no address and no times reports
        // NEEDDELIVERYADDRESS; with an address but no times, NEEDTIMES.
        return needsToSelectDeliveryAddress() ? CHECKOUT_STATUS_NEEDDELIVERYADDRESS :
               timeOptions==null || timeOptions.getCount() == 0 ? CHECKOUT_STATUS_NEEDTIMES :
               !AppContext.getSession().hasCardOnFile() && paymentTypeValue == SiPaymentType.CREDIT_CARD_PAYMENT_TYPE_VALUE ? CHECKOUT_STATUS_NEEDCARD :
               selectedTip == null && shouldDisplayTip() ? CHECKOUT_STATUS_NEEDTIP : CHECKOUT_STATUS_READY;
    }

    /**
     * Only delivery orders need a location; pickup never blocks on it.
     */
    private boolean needsToSelectDeliveryAddress() {
        return AppContext.isDelivery() && AppContext.getSelectedDeliveryLocation() == null;
    }

    private void setupTimeOptionsFromCheckoutData(ArrayList<Long> leadTimes) {
        // An empty list leaves the previous timeOptions, possibly null, and the previous selection
        // in place.
        if (leadTimes.size() > 0){
            timeOptions = new ArrayAdapter<TimeItem>(this, R.layout.checkout_time_item, android.R.id.text1);

            long firstValue = leadTimes.get(0);

            Date firstTime = new Date(firstValue);
            // The window is 59 minutes, not 60.
            long oneHour = 1000 * 60 * 59;  // 59 minutes
            Date oneHourFormNow = new Date(new Date().getTime() + oneHour);
            // For delivery, when the first server slot is within 59 minutes, an "As Soon As
            // Possible" option stamped with the current time is put first: a slot 30 minutes out
            // gets ASAP, one 90 minutes out does not.
            if (AppContext.isDelivery() && !firstTime.after(oneHourFormNow)) {
                timeOptions.add(new TimeItem("As Soon As Possible", Calendar.getInstance().getTimeInMillis()));
            }

            for (Long time : leadTimes) {
                Date d = new Date(time);
                timeOptions.add(new TimeItem(d.getTime()));
            }

            // Each successful refresh reselects the first option, replacing any earlier choice.
            if (timeOptions.getCount() > 0) {
                updateTimeSelection(timeOptions.getItem(0));
            }
        }
    }

    private void setupTipOptionsFromCheckoutData(JSONArray tipArray){

        // Server tips are built as fixed amounts through the four-argument constructor, even when
        // the name contains "%".
        tipOptions = new ArrayAdapter<TipItem>(this, android.R.layout.select_dialog_item, android.R.id.text1);

        for (int i = 0; i < tipArray.length(); i++) {
            try {
                JSONObject tip = tipArray.getJSONObject(i);
                // Each tip object has one key: the key is the label and its value the amount, e.g.
                // {"$2.00":"2"}.
                String name = tip.names().getString(0);
                String value = tip.getString(name);
                float number = Float.parseFloat(value);

                tipOptions.add(new TipItem(_currency, name, number, false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fixed local tip list: "No Tip", percentages and whole amounts from 1 to 35.
     */
    private void setupTipOptions(){

        tipOptions = new ArrayAdapter<TipItem>(this, android.R.layout.select_dialog_item, android.R.id.text1);

        // Add specific "No Tip" item
        tipOptions.add(new TipItem(_currency, "No Tip", 0));

        // add percent tip options
        if (AppContext.getSubTotal() > 20){
            // 10% is offered only for subtotals above 20; a subtotal of 25 gets 10%, 15% and 20%.
            tipOptions.add(new TipItem(_currency, "10%", 0.10f));
        }
        tipOptions.add(new TipItem(_currency, "15%", 0.15f));
        tipOptions.add(new TipItem(_currency, "20%", 0.20f));

        // add $1 - $35 tip options
        for (int i = 1; i <= 35; i++) {
            // Passing int i selects the fixed-value constructor, so these are flat amounts rather
            // than percentages.
            tipOptions.add(new TipItem(_currency, String.format("%s%d.00", _currency.getSymbol(), i), i));
        }
    }

    private void updateTipSelection(TipItem selected) {
        // Stores the tip in AppContext before updateStatus so the total and button reflect it.
        selectedTip = selected;
        AppContext.setTip(getSelectedTipValue());
        updateStatus();
    }

    private void updateTimeSelection(TimeItem selected) {
        selectedTime = selected;
        updateDisplayedTime();
    }

    private String getSelectedTipValue(){
        // Converts the tip to hundredths: 15% of a 40.00 subtotal is 6.0, sent as "600".
        return selectedTip == null ? null : String.valueOf(Math.round(selectedTip.getValue() * 100));
    }

    private boolean shouldDisplayTip() {
        // Only the exact value "Y" shows tips; anything else, including null, hides the tip row
        // and skips the tip requirement.
        return "Y".equals(AppContext.selectedMerchant.showTip);
    }

    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.checkoutTipSelectTitle);
        builder.setNegativeButton("Cancel", null);

        // Selecting a row stores that tip and refreshes the totals; Cancel leaves the selection
        // unchanged.
        builder.setAdapter(tipOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateTipSelection(tipOptions.getItem(which));
            }
        });

        builder.show();
    }

    private void showTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppContext.isDelivery() ? "Delivery time" : "Pickup time");
        builder.setNegativeButton("Cancel", null);

        // Selecting a row only changes the displayed time; nothing is sent until checkout.
        builder.setAdapter(timeOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateTimeSelection(timeOptions.getItem(which));
            }
        });

        builder.show();
    }

    private void showAddressForm() {


        Intent intent = new Intent();
        // Opens the address list; on return, onResume refreshes the address row and status.
        intent = intent.setClass(this , AddressesActivity.class);

        startActivity(intent);

    }

    private boolean hasAdditionaFees() {
        // Delivery always counts as having extra fees; pickup does only when the fee total is
        // positive.
        return AppContext.isDelivery() || AppContext.getFeeTotal() > 0;
    }

    @Override
    public void onClick(View v) {
        // The address row and the checkout button share this listener; the row is recognised by
        // its id.
        if(v.getId() == R.id.addressContainer) {
            showAddressForm();
        } else {


            // The button acts on the first unmet requirement: asking for card, tip, times or
            // address, or submitting when ready.
            switch(getCheckoutStatus()) {
                case CHECKOUT_STATUS_NEEDCARD:
                    setCardEntryVisible(true);
                    break;
                case CHECKOUT_STATUS_NEEDTIP:
                    showTipDialog();
                    break;
                case CHECKOUT_STATUS_NEEDTIMES:
                    runGetCheckoutData();
                    break;
                case CHECKOUT_STATUS_READY:
                    // Submits only with a selected time; otherwise the user is told to pick one.
                    if(selectedTime != null) {
                        onCheckoutSubmit(selectedTime.getTimeValue());
                    } else {
                        AppContext.simpleAlertWithTitleAndMessage("Error", "Please select a valid time");
                    }
                    break;
                case CHECKOUT_STATUS_NEEDDELIVERYADDRESS:
                    showAddressForm();
                    break;
            }
        }
    }



    /**
     * Rows come from the shared AppContext cart by position; the adapter keeps no copy.
     */
    private static class CheckoutListAdapter extends BaseAdapter {

        private Context _context;
        private Currency _currency;

        public CheckoutListAdapter(Context context, ListView listView) {
            _context = context;
            _currency = NumberFormat.getCurrencyInstance().getCurrency();
            listView.setAdapter(this);
        }

        @Override
        public int getCount() {
            // Row count equals the cart size, so notifyDataSetChanged is needed after each cart
            // change.
            return AppContext.currentCart.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }


        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int rowNumber, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused only when it carries the cart-cell id; otherwise a new cell
            // is inflated.
            if(row == null || row.getId() != R.id.checkout_item_cell) {
                row = LayoutInflater.from(_context).inflate(R.layout.checkout_item_cell_final, parent, false);
            }

            TextView nameLabel = (TextView) row.findViewById(R.id.name);
            TextView priceLabel = (TextView) row.findViewById(R.id.price);
            TextView descriptionLabel = (TextView) row.findViewById(R.id.description);

            OrderedItem orderedItem = AppContext.currentCart.get(rowNumber);

            String name = orderedItem.item.itemName;
            // The size name is appended only when the item has more than one size, and a quantity
            // above 1 adds a count, e.g. "Latte - Large (2)".
            if(orderedItem.item.sizePrices.size() > 1){
                name = name + " - " + orderedItem.sizePrice.sizeName; // Add Size if applicable
            }

            int quantity = orderedItem.getItemQuantity();
            if (quantity>1)
                name=name+" ("+quantity+")";

            descriptionLabel.setText(getDescription(orderedItem));
            nameLabel.setText(name);
            priceLabel.setText(orderedItem.pricingWordsWithCaching(true));

            return row;
        }

        /**
         * Lists non-quantity-type modifiers with a positive quantity, using the combined
         * parent/child name when there is a parent, joins them with " / " and appends the item
         * note after " - ".
         */
        private String getDescription(OrderedItem item) {
            ArrayList<String> modifierList = new ArrayList<String>();
            for (SiModifierItem piece : item.modifierItems) {
                if (!piece.isQuantityType()) {
                    if (piece.getQuantity()>0) {
                        String name = piece.modifierItemName;
                        if (piece.hasAParentModifierItem) {
                            name = piece.getParentChildCombinedName();
                        }
                        int quantity = piece.getQuantity();
                        if (quantity>1) {
                            name=name+" ("+quantity+")";
                        }
                        modifierList.add(name);
                    }

                }
            }
            String list = TextUtils.join(" / ", modifierList);
            if(!TextUtils.isEmpty(item.note)) {
                list = list.concat(" - " + item.note);
            }
            return list;
        }
    }

    /**
     * A selectable time holding epoch milliseconds and the label the dialog shows through
     * toString.
     */
    private static class TimeItem {
        private long time;
        private String name;

        public TimeItem(long timeMillis) {
            this(null, timeMillis);
        }

        public TimeItem(String aName, long timeMillis) {
            time = timeMillis;
            // Without a given name, a label is built from the time; merchants with advanced
            // ordering get a "Today " or "Tomorrow " prefix, e.g. "Tomorrow 9:30 AM".
            if (aName == null) {
                String timeString = DateFormat.format("h:mm a", timeMillis).toString();
                if(AppContext.selectedMerchant.hasAdvancedOrdering()) {
                    if (DateUtils.isToday(new Date(timeMillis))) {
                        name = "Today " + timeString;
                    } else if(DateUtils.isTomorrow(new Date(timeMillis))) {
                        name = "Tomorrow " + timeString;
                    } else {
                        name = timeString;
                    }
                } else {
                    name = timeString;
                }
            } else {
                name = aName;
            }
        }

        public long getTimeValue() { return time; }
        public String toString() { return name; }
    }

    /**
     * A tip option that is either a fraction of the subtotal or a fixed amount, labelled for the
     * tip dialog.
     */
    private static class TipItem {
        private Currency currency;
        private float value;
        private boolean isPercent;

        public String name;

        /**
         * Overloads decide the kind: a float argument makes a percentage, an int a fixed amount,
         * and the four-argument form takes the flag explicitly.
         */
        public TipItem(Currency aCurrency, String aName, float aPercentValue) {
            currency = aCurrency;
            name = aName;
            isPercent = true;
            value = aPercentValue;
        }

        public TipItem(Currency aCurrency, String aName, int aFixedValue) {
            currency = aCurrency;
            name = aName;
            isPercent = false;
            value = aFixedValue;
        }

        public TipItem(Currency aCurrency, String aName, float aFixedValue, boolean percent) {
            currency = aCurrency;
            name = aName;
            isPercent = percent;
            value = aFixedValue;
        }


        /**
         * Percentages are applied to the live subtotal, so 0.15 with a subtotal of 40 gives 6.0;
         * fixed amounts are returned as stored.
         */
        public float getValue() {
           return isPercent ? AppContext.getSubTotal() * value : value;
        }

        public String toString() {
            // Labels containing "%" also show the computed amount, e.g. "15% - $6.00" with a
            // dollar currency; other labels are shown as given.
            return name!=null && name.contains("%") ?
                    String.format("%s - %s%1.2f", name, currency.getSymbol(), getValue())
                    : name;
        }
    }
}
