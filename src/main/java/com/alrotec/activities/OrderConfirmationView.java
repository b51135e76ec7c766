/*
 * Shows the order confirmation screen as a single list: a header with the merchant, the pickup or
 * delivery time and call, directions and favorite actions, one row per item in
 * AppContext.currentCart, and a footer with the price breakdown. onCreate builds the views first
 * (createList, then getListView, then bindListViewToAdapter) and only then parses the order JSON
 * from the intent and writes it into those views through updateConfirmationData. Each onResume
 * then rewrites the subtotal, promotion, taxes and total rows from AppContext. Two listeners
 * registered with AppContext fill the achievement area and share the messagePopulated flag. A
 * short map link is fetched in the background for the directions button.
 */
package com.alrotec.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebServiceController;
import com.alrotec.api.WebServiceResponse;
import com.alrotec.api.WebServiceResponseProcessor;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiModifierItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmationView extends SiBaseActivityListView {
    private static final String KEY_MQ = "YOUR_MAPQUEST_KEY";
    /**
     * Request template for the map link service: the two %f slots take latitude then longitude,
     * and URL_BROWSERPARAMS is appended only after formatting, so its own characters never pass
     * through String.format.
     */
    private static final String URL_BROWSER = "http://www.mapquest.com/_svc/linkgenerator?q=%f,%f";
    private static final String URL_BROWSERPARAMS = "&forceresolve=no&withmodel=no&withshort=yes&withlinks=no&icid=YOUR_MAPQUEST_KEY";
    /**
     * Keys and values read from each object in AppContext.messages: message_type is compared
     * against the three type strings below, and user_message supplies the text shown for a flair.
     */
    private static String MESSAGE_TYPE = "message_type";
    private static String TYPE_OFFER = "offer";
    private static String TYPE_FLAIR = "flair";
    private static String TYPE_POINTS= "points";
    private static String USER_MESSAGE = "user_message";
    private TextView getDirections, mFavorite;
    private TextView mPickupTime, mOrderConfirmation, mMerchantName, mAddress, mCityState;
    private TextView subtotal, taxes, total, tip, promotion, callStore;
    private TextView subtotalLabel, taxesLabel, totalLabel, tipLabel, promotionLabel, taxesSubTaxLabel, taxesSubConvenienceLabel, taxesSubDeliveryLabel;
    private TextView taxesSubTax, taxesSubConvenience, taxesSubDelivery;
    private View subtotalContainer, promotionContainer, taxesContainer, tipContainer, totalContainer;
    private View taxesSubTaxContainer, taxesSubConvenienceContainer, taxesSubDeliveryContainer;
    View footer, header;
    /**
     * Parsed once in onCreate from the intent. Both listeners and onShareClick read its "data"
     * object.
     */
    private JSONObject orderResponse;
    /**
     * Set only by gotMessages after it shows a non-empty summary. orderProcessed checks it so that
     * it does not replace that summary with its plain points text.
     */
    private boolean messagePopulated = false;
    /**
     * Filled asynchronously by the map request in getListView and cleared on any failure. The
     * directions button does nothing while it is null.
     */
    private String mLargeMapUrl;
    /**
     * Currency of the default locale. Only its symbol is used, as the prefix of the amounts
     * written in onResume and of the tip written in getListView.
     */
    private Currency _currency = NumberFormat.getCurrencyInstance().getCurrency();

    /**
     * Runs when AppContext reports new messages. It adds the order's points_earned to the points
     * carried by every offer, flair and points message, counts the offers, and writes one summary
     * line into the achievement area.
     */
    private AppContext.NotifyListener gotMessages = new AppContext.NotifyListener() {
        @Override
        public void onNotify() {
            if (AppContext.messages != null && AppContext.messages.length() != 0) {
                BaseActivity.shouldDisplayAchievements = true;
                ImageView image = (ImageView) findViewById(R.id.image);
                TextView mAchievementName = (TextView) findViewById(R.id.achievementName);
                TextView mAchievementDescription = (TextView) findViewById(R.id.achievementDescription);

                try {
                    // A missing data object or points_earned key throws here, and the catch below
                    // leaves the achievement views untouched.
                    JSONObject order = orderResponse.getJSONObject("data");
                    int points = order.getInt("points_earned");
                    int offers = 0;
                    int flair = 0;
                    String flairString = null;

                    for (int i = 0; i < AppContext.messages.length(); i++) {
                        JSONObject jsonObject = AppContext.messages.getJSONObject(i);

                        if (jsonObject.has(MESSAGE_TYPE)) {
                            if (jsonObject.get(MESSAGE_TYPE).equals(TYPE_OFFER)) {
                                offers++;
                                points += getPoints(jsonObject);
                            } else
                            if (jsonObject.get(MESSAGE_TYPE).equals(TYPE_FLAIR)) {
                                // Only the first non-empty user_message among the flair messages
                                // is kept. A flair without one still adds its points but
                                // contributes no text.
                                if (TextUtils.isEmpty(flairString) && jsonObject.has(USER_MESSAGE))
                                    flairString = jsonObject.getString(USER_MESSAGE);
                                flair++;
                                points += getPoints(jsonObject);
                            } else
                            if (jsonObject.get(MESSAGE_TYPE).equals(TYPE_POINTS)) {
                                points += getPoints(jsonObject);
                            }
                        }
                    }

                    // construct message body

                    String msg = "";
                    // Worked example: points_earned 50, one offer worth 10 and one flair worth 5
                    // with text "Gold Badge" give "65 points, 1 offer and Gold Badge". The comma
                    // is used only when flair text will follow. With no flair text and 2 offers it
                    // would read "65 points and 2 offers".
                    if (points > 0)
                        msg = String.format("%d points", points);
                    if (offers > 0) {
                        if (msg.length() > 0) {
                            if (!TextUtils.isEmpty(flairString)) msg += ", ";
                            else msg += " and ";
                        }
                        msg +=  String.format("%d offer%s", offers, offers == 1 ? "" : "s");
                    }
                    if (!TextUtils.isEmpty(flairString)) {
                        if (msg.length() > 0)
                            msg += " and ";
                        msg += flairString;
                    }

                    mAchievementDescription.setText(msg);

                    // The views are revealed only when the summary is non-empty, which happens
                    // when the total is above zero or there are offers or flair text.
                    if (!TextUtils.isEmpty(mAchievementDescription.getText())) {
                        messagePopulated = true;
                        image.setVisibility(View.VISIBLE);
                        mAchievementName.setVisibility(View.VISIBLE);
                        mAchievementDescription.setVisibility(View.VISIBLE);

                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    };

    /**
     * Returns 0 when the key is absent or its value cannot be read as an int, so one malformed
     * message does not stop the summing loop in gotMessages.
     */
    private int getPoints(JSONObject jsonObject) {
        int points = 0;
        try { if (jsonObject.has("points")) points = jsonObject.getInt("points"); } catch (JSONException e) {}
        return points;
    }

    /**
     * Fallback display used when the order is processed: "You earned N points" from points_earned,
     * which becomes 0 through optInt when the key is missing. If gotMessages has already filled
     * the area, this one leaves it alone. If this one runs first, a later gotMessages call
     * replaces only the description text.
     */
    private AppContext.NotifyListener orderProcessed = new AppContext.NotifyListener() {
        @Override
        public void onNotify() {
            try {
                JSONObject order = orderResponse.getJSONObject("data");
                int points = order.optInt("points_earned");

                TextView mAchievementName = (TextView) findViewById(R.id.achievementName);
                if (!messagePopulated) {
                    mAchievementName.setText("You earned");
                    mAchievementName.setVisibility(View.VISIBLE);
                    final TextView mAchievementDescription = (TextView) findViewById(R.id.achievementDescription);
                    mAchievementDescription.setText(String.valueOf(points) + " points");
                    mAchievementDescription.setVisibility(View.VISIBLE);
                    findViewById(R.id.image).setVisibility(View.VISIBLE);
                }
            }
            catch (JSONException ex) { ex.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be built before the order is parsed, because
        // updateConfirmationData writes into the header and footer views that getListView looks
        // up.
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(false);

        setActionBarTitle(getTitleText());
        setContentView(createList(this));
        setupTitleView();

        try {
            // The order arrives as a JSON string in the EXTRA_STREAM extra. If it cannot be
            // parsed, the screen closes right away, and the return keeps the listeners from being
            // registered.
            orderResponse = new JSONObject(getIntent().getStringExtra(Intent.EXTRA_STREAM));
        } catch (JSONException e) {
            Toast.makeText(this, "Invalid Order Confirmation Data", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        updateConfirmationData(orderResponse);

        // Old messages are cleared before the listeners are installed, so gotMessages only counts
        // messages that arrive for this order.
        AppContext.clearMessages();
        AppContext.gotMessagesListener = gotMessages;
        AppContext.orderProcessedListener = orderProcessed;

        //this sets share button text if autoPostOrder set to true
        if (AppContext.getAutoPostOrder()) {
            // When orders are posted automatically, the share button shows this label instead, and
            // onShareClick then does nothing.
            TextView shareButtonText = (TextView) header.findViewById(R.id.shareButtonText);
            shareButtonText.setText("auto posted");
            shareButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));
        }

        getMessagesForToast();

        AppContext.requestCharityToken();
        AppContext.checkRatingPopUp();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate and again on every return to the screen, so these AppContext amounts
        // replace the subtotal, promotion, taxes and total that updateConfirmationData took from
        // the order. Each amount is written as the currency symbol followed by two decimals, so
        // 12.5 becomes "$12.50" when the symbol is "$".
        subtotal.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getSubTotal()));

        // set promotion
        promotionContainer.setVisibility(AppContext.getDiscount() < 0.0f ? View.VISIBLE : View.GONE);
        // The promotion row is shown only when AppContext.getDiscount() is below zero.
        promotion.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getDiscount()));

        // set taxes
        taxes.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getAdditionalFees()));
        // All three breakdown rows are hidden first, so a resume never leaves a row showing from
        // an earlier state.
        taxesSubTaxContainer.setVisibility(View.GONE);
        taxesSubConvenienceContainer.setVisibility(View.GONE);
        taxesSubDeliveryContainer.setVisibility(View.GONE);

        // The tax breakdown row appears whenever there is a delivery or a fee above zero. The
        // convenience and delivery rows then appear only for their own condition.
        if (AppContext.isDelivery() || AppContext.getFeeTotal() > 0.0f) {

            // show sub-taxes
            taxesSubTaxContainer.setVisibility(View.VISIBLE);
            taxesSubTax.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getTaxTotal()));
            if (AppContext.getFeeTotal() > 0.0f) {
                taxesSubConvenienceContainer.setVisibility(View.VISIBLE);
                taxesSubConvenience.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getFeeTotal()));
            }
            if (AppContext.isDelivery()) {
                taxesSubDeliveryContainer.setVisibility(View.VISIBLE);
                taxesSubDelivery.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getDeliveryFeeTotal()));
            }
        }

        total.setText(AppContext.getCartTotalWords());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppContext.activityStopped(this);
    }

    /**
     * Back is ignored, so the only way out of this screen is the Done button, which also empties
     * the cart.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }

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
        // The home button is consumed here without any action.
        return (item.getItemId() == android.R.id.home) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Clears the cart and promo before leaving, then opens the menu with FLAG_ACTIVITY_CLEAR_TOP,
     * so if a MenuListView is already in the task, the screens above it, including this one, are
     * removed.
     */
    public void onDoneClick(View v) {
        // launch merchant menu
        AppContext.clearCart();
        AppContext.clearPromo();
        Intent backIntent = new Intent(this, MenuListView.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(backIntent);
    }

    /**
     * Shares only when auto posting is off. The caption and thumbnail come from data.facebook in
     * the order response.
     */
    public void onShareClick(View v) {
        if (!AppContext.getAutoPostOrder()) {
            Intent i = new Intent(this, SharingView.class);

            String message;
            String image = null;
            try {
                JSONObject order = orderResponse.getJSONObject("data");
                JSONObject facebookMessages = order.getJSONObject("facebook");
                message = facebookMessages.getString("facebook_caption");
                image = facebookMessages.getString("facebook_thumbnail_url");
            }
            catch (JSONException e) {
                // Any missing key, including a missing thumbnail after the caption was read, ends
                // up here, which leaves an empty caption and no image.
                message = "";
            }

            i.putExtra(Intent.EXTRA_TEXT, message);

            if (image != null)
                i.putExtra(Intent.EXTRA_STREAM, image);

            startActivity(i);
        }
    }

    private void getMessagesForToast() {
    }

    public void onAdditionalMessageClick() {
        AppContext.displayCharityScreen(this);
    }

    public void onFavoriteClick() {
        AppContext.showNameYourFavoriteButton(this, false);
    }

    /**
     * Fills the header and footer from the order's data object. The steps run in order inside one
     * try block, so a missing receipt_items array or a missing tax, tip or promo amount stops all
     * the steps after it, and those views keep their earlier text.
     */
    public void updateConfirmationData(JSONObject orderConfirmation) {
        if (orderConfirmation != null) {
            try {
                JSONObject order = orderConfirmation.getJSONObject("data");
                mMerchantName.setText(AppContext.selectedMerchant.displayName);
                mAddress.setText(AppContext.selectedMerchant.address1);
                mCityState.setText(AppContext.cityStateOfSelectedMerchant());
                if (AppContext.isDelivery()) {
                    // Delivery orders show delivery_time_string in the dimen textsize; pickup
                    // orders show pickup_time_string. A missing key gives an empty time through
                    // optString.
                    mPickupTime.setText("Delivery @ " + order.optString("delivery_time_string"));
                    mPickupTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));
                } else {
                    mPickupTime.setText("Pickup Ready @ " + order.optString("pickup_time_string"));
                }
                String confirmationMessage = null;
                // optString returns an empty string for a missing key, so the message view is
                // hidden both when the key is absent and when it is empty.
                if (!TextUtils.isEmpty(order.optString("additional_message"))) confirmationMessage = order.optString("additional_message");
                if (confirmationMessage == null) mOrderConfirmation.setVisibility(View.GONE);
                else mOrderConfirmation.setText(confirmationMessage);

                // Only the entry titled "Subtotal" is used, and its title and amount are copied as
                // given. onResume later overwrites that amount from AppContext.
                JSONArray receiptItems = order.getJSONArray("receipt_items");
                for (int i = 0; i < receiptItems.length(); i++) {
                    JSONObject jsonObject = receiptItems.getJSONObject(i);
                    String type = jsonObject.getString("title");
                    String amount = jsonObject.getString("amount");
                    if (type != null) {
                        if (type.equals("Subtotal")) { subtotalLabel.setText(type); subtotal.setText(amount); }
                        else if (type.equals("Tax")) {  }
                        else if (type.equals("Total")) {  }
                    }
                }
                // The tax, tip and promo amounts are shown as given, without a currency symbol.
                // get throws when a key is absent, which ends the method here.
                taxesLabel.setText("Tax");
                taxes.setText(order.get("total_tax_amt").toString());
                tipLabel.setText("Tip");
                tip.setText(order.get("tip_amt").toString());

                promotionLabel.setText("Promo");
                promotion.setText(order.get("promo_amt").toString());
                // The total is always prefixed with "$", whatever _currency is. A missing
                // grand_total gives just "$".
                total.setText(String.format("$%s", order.optString("grand_total")));

                ArrayList<String> itemSummary = new ArrayList<String>();
                for (OrderedItem orderedItem : AppContext.currentCart) {
                    itemSummary.add(orderedItem.item.itemName);
                    for (SiModifierItem modifierItem : orderedItem.modifierItems) {
                        // Only modifiers with a positive quantity that are flagged for the
                        // confirmation display are listed.
                        if (modifierItem.getQuantity() > 0 && modifierItem.displayInConfirmation()) {
                            itemSummary.add(modifierItem.getModifierItemNameForDetail());
                        }
                    }
                }

                // A missing donation amount defaults to 0, so no donation line is added.
                double customerDonatedAmount = order.optDouble("customer_donated_amt",0);
                if (customerDonatedAmount > 0.0 ) {
                    itemSummary.add(String.format("Donated $%.2f", customerDonatedAmount));
                }

            } catch (JSONException ex) { ex.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Delivery orders use the selected delivery location; all others use the selected merchant.
     * getMapLongitude follows the same rule.
     */
    private float getMapLatitude() {
        return AppContext.isDelivery() ? Float.valueOf(AppContext.getSelectedDeliveryLocation().lat) : Float.valueOf(AppContext.selectedMerchant.lat);
    }

    private float getMapLongitude() {
        return AppContext.isDelivery() ? Float.valueOf(AppContext.getSelectedDeliveryLocation().lng) : Float.valueOf(AppContext.selectedMerchant.lng);
    }

    @Override
    public String getTitleText() { return "Order Confirmation"; }

    //// ////////////// ///////////////////
    //// Inlined Layout ///////////////////
    //// ////////////// ///////////////////
    @Override
    public View createList(Activity activity) {
        // Vertical panel holding the list above the Done button.
        this.mainpanel = new LinearLayout(activity);
        this.mainpanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        this.mainpanel.setOrientation(LinearLayout.VERTICAL);

        listview = getListView(activity);
        listview.setCacheColorHint(Color.TRANSPARENT);
        listview.setVerticalFadingEdgeEnabled(false);

        // Header and footer are added in getListView before this call sets the adapter. On older
        // Android versions addHeaderView fails once an adapter is set, so this order must be kept.
        bindListViewToAdapter(activity, listview);

        // These params replace the weight-0 params from getListView. Weight 1 lets the list take
        // the height left over, which keeps the Done button visible at the bottom.
        listview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        this.mainpanel.addView(listview);

        // The Done button is a separate panel child, not a list footer, so it does not scroll away
        // with the rows.
        View doneButton = getLayoutInflater().inflate(R.layout.order_confirmation_done_button, null);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClick(v);
            }
        });
        mainpanel.addView(doneButton);

        return mainpanel;
    }

    @Override
    public ListView getListView(Activity activity) {
        // Builds the list and stores the header and footer views in fields. Calling it also starts
        // the map link request.
        listview = new ListView(activity);
        listview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        listview.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));

        // add order confirmation header
        header = this.getLayoutInflater().inflate(R.layout.checkout_confirmation_activity_header, listview, false);
        // Header and footer are added as non-selectable, so tapping them does not highlight them
        // as rows.
        listview.addHeaderView(header, null, false);
        mFavorite = (TextView) header.findViewById(R.id.button_favorite);
        mPickupTime = (TextView) header.findViewById(R.id.text_pickuptime);
        mOrderConfirmation = (TextView) header.findViewById(R.id.text_confirmation_message);
        mMerchantName = (TextView) header.findViewById(R.id.displayName);
        mAddress = (TextView) header.findViewById(R.id.text_address1);
        mCityState = (TextView) header.findViewById(R.id.text_address2);
        mFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFavoriteClick();
            }
        });

        callStore = (TextView) header.findViewById(R.id.callStore);
        callStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL dials the number directly, which Android allows only when the app
                // holds the CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(String.format("tel:%s", AppContext.selectedMerchant.phoneNo)));
                startActivity(callIntent);
            }
        });

        getDirections = (TextView) header.findViewById(R.id.getDirections);
        getDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the map request has stored a short link.
                if (mLargeMapUrl != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mLargeMapUrl));
                    startActivity(i);
                }
            }
        });

        // The coordinates are formatted with %f in Locale.US, six decimals after a point whatever
        // the device's language. For example, 40.5 and -105.25 give "q=40.500000,-105.250000". The
        // request is sent while the list is being built, so the merchant or delivery location must
        // already be set in AppContext.
        String url = String.format(Locale.US, URL_BROWSER, getMapLatitude(), getMapLongitude()) + URL_BROWSERPARAMS;
        // AppContext.localServer receives the path starting at "_svc/" together with the full URL,
        // and the URL it returns is the one requested.
        url = AppContext.localServer(url.substring(url.indexOf("_svc/")), url);
        WebServiceController call = new WebServiceController(url);
        call.getWithRESTMethod("", new WebServiceResponseProcessor() {
            @Override
            public void processResults(WebServiceResponse result) {
                try {
                    JSONObject object = new JSONObject(result.response_string);
                    // The short link is read from links.main_short. Any parse error or missing key
                    // clears it to null.
                    mLargeMapUrl = object.getJSONObject("links").getString("main_short");
                } catch (Exception e) {
                    mLargeMapUrl = null;
                }
            }

            @Override
            public void processFailedResponse(WebServiceResponse failedresponse) {
                // A failed request also leaves the link null, so the directions button stays
                // inert.
                mLargeMapUrl = null;
            }
        });

        // add cart footer
        footer = this.getLayoutInflater().inflate(R.layout.checkout_confirmation_activity_footer, listview, false);
        listview.addFooterView(footer, null, false);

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
        tip = (TextView) tipContainer.findViewById(R.id.textPrice);

        totalContainer = footer.findViewById(R.id.checkoutTotal);
        totalLabel = (TextView) totalContainer.findViewById(R.id.textLabel);
        total = (TextView) totalContainer.findViewById(R.id.textPrice);
        totalLabel.setTextColor(getResources().getColor(R.color.insetRowFontColor));
        totalLabel.setTypeface(Typeface.DEFAULT_BOLD);
        total.setTextColor(getResources().getColor(R.color.insetRowFontColor));
        total.setTypeface(Typeface.DEFAULT_BOLD);

        subtotalLabel.setText(R.string.checkoutSubtotal);
        promotionLabel.setText(R.string.checkoutPromotion);
        taxesSubTaxLabel.setText(R.string.checkoutTaxesSubTax);
        taxesSubConvenienceLabel.setText(R.string.checkoutTaxesSubConvenience);
        taxesSubDeliveryLabel.setText(R.string.checkoutTaxesSubDelivery);
        tipLabel.setText(R.string.checkoutTip);
        totalLabel.setText(R.string.checkoutTotal);
        // getTipAmount is divided by 100, so a stored 250 shows as "$2.50" with a "$" symbol.
        // updateConfirmationData later replaces this text with the order's tip_amt.
        tip.setText(String.format("%s%1.2f", _currency.getSymbol(), AppContext.getTipAmount() / 100.0f));

        return listview;
    }

    @Override
    protected void bindListViewToAdapter(Activity activity, ListView listView) {
        final ListView theList = listView;

        // Two filled triangles drawn in a 44 by 44 path space: one for the expanded state and one
        // under the empty state set. A StateListDrawable picks the first state set that matches,
        // and an empty set matches every state, so it has to be added last.
        StateListDrawable expandCollapseState = new StateListDrawable();
        Path path = new Path();
        path.moveTo(0f, 17f);
        path.lineTo(14f, 17f);
        path.lineTo(7f, 26f);
        ShapeDrawable shapeDrawable = new ShapeDrawable(new PathShape(path, 44f, 44f));
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.fontColorOnBackground));
        shapeDrawable.invalidateSelf();
        expandCollapseState.addState(new int[] { android.R.attr.state_expanded }, shapeDrawable);
        path = new Path();
        path.moveTo(2f, 15f);
        path.lineTo(12f, 20f);
        path.lineTo(2f, 25f);
        shapeDrawable = new ShapeDrawable(new PathShape(path, 44f, 44f));
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.fontColorOnBackground));
        expandCollapseState.addState(new int[] { }, shapeDrawable);
        theList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        theList.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // The adapter attaches itself to the list in its constructor, so creating it is what binds
        // the list.
        cartAdapter = new OrderConfirmationListAdapter(this, theList);
    }

    OrderConfirmationListAdapter cartAdapter;

    /**
     * Builds one row per cart item, reading AppContext.currentCart directly on every call, so
     * changes to the cart show on the next redraw.
     */
    private static class OrderConfirmationListAdapter extends BaseAdapter {
        private Context _context;
        private Currency _currency;

        public OrderConfirmationListAdapter(Context context, ListView view) {
            _context = context;
            _currency = NumberFormat.getCurrencyInstance().getCurrency();
            view.setAdapter(this);
        }

        private int rowCountForUpSellItems() {
            return 0;
        }

        @Override
        public int getCount() {
            // The cart size sets the row count, since the up-sell count is always 0.
            return AppContext.currentCart.size() + rowCountForUpSellItems();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled view is reused only if it carries the item cell id; anything else causes
            // a fresh inflate.
            if (row == null || row.getId() != R.id.checkout_item_cell) {
                LayoutInflater inflater = LayoutInflater.from(_context);
                row = inflater.inflate(R.layout.checkout_item_cell_final, parent, false);
            }

            TextView name = (TextView) row.findViewById(R.id.name);
            TextView price = (TextView) row.findViewById(R.id.price);
            TextView description = (TextView) row.findViewById(R.id.description);
            OrderedItem orderedItem = AppContext.currentCart.get(position);
            String itemName = orderedItem.item.itemName;
            // The size name is appended only when the item has more than one size, and the
            // quantity only when it is above 1. For example, two large lattes read "Latte - Large
            // (2)".
            if (orderedItem.item.sizePrices.size() > 1) itemName += " - " + orderedItem.sizePrice.sizeName;
            int quantity = orderedItem.getItemQuantity();
            if (quantity > 1)
                itemName += " (" + quantity + ")";

            description.setText(getDescription(orderedItem));
            name.setText(itemName);
            price.setText(orderedItem.pricingWordsWithCaching(true));

            return row;
        }

        /**
         * Joins the selected modifiers with " / " and appends the item note after " - ". With
         * "Extra Shot" at quantity 2, "Oat Milk" at quantity 1 and the note "hot", the result is
         * "Extra Shot (2) / Oat Milk - hot". A note with no modifiers gives " - hot".
         */
        private String getDescription(OrderedItem orderedItem) {
            ArrayList<String> modifiers = new ArrayList<>();

            for (SiModifierItem item : orderedItem.modifierItems) {
                // Quantity-type modifiers are left out, and so are modifiers whose quantity is not
                // positive.
                if (item.isQuantityType()) {
                    continue;
                }
                int quantity = item.getQuantity();
                if (quantity > 0) {
                    String name = item.modifierItemName;
                    if (item.hasAParentModifierItem) name = item.getParentChildCombinedName();
                    if (quantity > 1)
                        name += " (" + quantity + ")";
                    modifiers.add(name);
                }
            }
            String summary = TextUtils.join(" / ", modifiers);
            if (!TextUtils.isEmpty(orderedItem.note))
                summary = summary.concat(" - " + orderedItem.note);
            return summary;
        }
    }
}
