/*
 * Renders an order confirmation receipt with pickup or delivery time, merchant address, total,
 * item names and a static map image. Data comes from a JSON object passed to
 * updateConfirmationData and from shared state in AppContext. The map centres on the delivery
 * location in delivery mode and on the selected merchant otherwise. The constructor also requests
 * a short link to a full map, and the map image only becomes clickable once that request succeeds.
 * Taps on the message and favorite buttons are forwarded to the OnReceiptClickListener set through
 * setOnReceiptClickListener.
 */
package com.alrotec.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebServiceController;
import com.alrotec.api.WebServiceResponse;
import com.alrotec.api.WebServiceResponseProcessor;
import com.alrotec.models.OrderedItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ConfirmationReceiptView extends FrameLayout implements View.OnClickListener {
	private static final String KEY_MQ = "YOUR_MAPQUEST_KEY";
	private static final String URL_BASEMAP = "http://www.mapquestapi.com/staticmap/v3/getmap?key="+KEY_MQ;
	/**
	 * Takes centre latitude and longitude, image width and height, then the marker's latitude and
	 * longitude; onSizeChanged passes the same point twice so the red marker sits at the centre.
	 */
	private static final String URL_PARAMS = "&scalebar=false&center=%f,%f&zoom=12&size=%d,%d&type=map&imagetype=png&vias=red-circle,%f,%f";
	private static final String URL_BROWSER = "http://www.mapquest.com/_svc/linkgenerator?q=%f,%f";
	private static final String URL_BROWSERPARAMS = "&forceresolve=no&withmodel=no&withshort=yes&withlinks=no&icid="+KEY_MQ;

	private Button mAdditionalMessage;
	private ImageButton mFavorite;
	
	private TextView mPickupLabel;
	private TextView mPickupTime;
	private TextView mAddress;
	private TextView mCityState;
	private TextView mTotal;
	private TextView mItemCount;
	private TextView mDetails;
	private TextView mItemList;
	
	private WebImageView mWebImage;
	/**
	 * Null until the link request succeeds, and set back to null on a parse error or failed
	 * response; onClick opens nothing while it is null.
	 */
	private String mLargeMapUrl;
	
	private OnReceiptClickListener mReceiptClickListener;
	/**
	 * Set by updateConfirmationData, and message button taps are forwarded only while it is true.
	 */
	private boolean mRequestCharity; 
	
	public ConfirmationReceiptView(Context context) {
		this(context, null);
	}

	public ConfirmationReceiptView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ConfirmationReceiptView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.confirmation_receipt, this);
		
		mWebImage = (WebImageView) findViewById(R.id.image_map);
		mAdditionalMessage = (Button) findViewById(R.id.button_additional);
		mFavorite = (ImageButton) findViewById(R.id.button_favorite);
		mPickupLabel = (TextView) findViewById(R.id.text_pickuplabel);
		mPickupTime = (TextView) findViewById(R.id.text_pickuptime);
		mAddress = (TextView) findViewById(R.id.text_address1);
		mCityState = (TextView) findViewById(R.id.text_address2);
		mTotal = (TextView) findViewById(R.id.text_total);
		mItemCount = (TextView) findViewById(R.id.text_itemcount);
		mDetails = (TextView) findViewById(R.id.text_details);
		mItemList = (TextView) findViewById(R.id.text_itemlist);
		
		mAdditionalMessage.setOnClickListener(this);
		mFavorite.setOnClickListener(this);
		
		// Locale.US keeps a dot as the decimal separator in %f, so the coordinates stay valid in
		// the query string under comma-decimal locales.
		String url = String.format(Locale.US, URL_BROWSER, getMapLatitude(), getMapLongitude()) + URL_BROWSERPARAMS;
		// Passes the path starting at "_svc/" together with the full URL to AppContext.localServer
		// and uses its result as the request URL.
		url = AppContext.localServer(url.substring(url.indexOf("_svc/")), url);
		new WebServiceController(url).getWithRESTMethod("", new WebServiceResponseProcessor() {
			
			@Override
			public void processResults(WebServiceResponse response) {
				try{
					JSONObject object = new JSONObject(response.response_string);
					mLargeMapUrl = object.getJSONObject("links").getString("main_short");
					// The map gets its click listener only here, so before a link exists, taps on
					// the image reach no handler of this view.
					mWebImage.setOnClickListener(ConfirmationReceiptView.this);
				} catch (Exception e) {
					// Any parse problem, such as a missing "links" object or "main_short" key,
					// leaves no link to open.
					mLargeMapUrl = null;
				}
			}
			
			@Override
			public void processFailedResponse(WebServiceResponse response) {
				mLargeMapUrl = null;
			}
		});
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float lat = getMapLatitude(), lon = getMapLongitude();
		
		// Before layout the image has no measured size, so a 280 by 88 request is used instead; a
		// measured 320 wide view would request width 320.
		int width = mWebImage.getMeasuredWidth() > 0 ? mWebImage.getMeasuredWidth() : 280;
		int height = mWebImage.getMeasuredHeight() > 0 ? mWebImage.getMeasuredHeight() : 88;
		
		String url = URL_BASEMAP + String.format(Locale.US, URL_PARAMS, lat, lon, width, height, lat, lon);
		url = AppContext.localServer(url.substring(url.indexOf("staticmap/")), url);
		mWebImage.setImageUrl(url);
	}
	
	@Override
	public void onClick(View v) {
		// Message button taps are ignored unless the last confirmation data had the "charity"
		// message type.
		if (v == mAdditionalMessage && mRequestCharity) {
			if (mReceiptClickListener != null) {
				mReceiptClickListener.onAdditionalMessageClick();
			}
		}
		
		if (v == mFavorite) {
			if (mReceiptClickListener != null) {
				mReceiptClickListener.onFavoriteClick();
			}
		}
		
		if (v == mWebImage) { 
			if (mLargeMapUrl != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(mLargeMapUrl));
				getContext().startActivity(i);
			}
		}
	}
	
	public void setOnReceiptClickListener(OnReceiptClickListener listener) {
		mReceiptClickListener = listener;
	}
	
	public void updateConfirmationData(JSONObject object) {
		if (object != null) {
			
			// optString yields an empty string for a missing key, so both an absent and an empty
			// message fall back to the thank-you text.
			String additionalMessage = TextUtils.isEmpty(object.optString("additional_message")) ? "Thank you for your order." :
				object.optString("additional_message");			
			mRequestCharity = TextUtils.equals(object.optString("additional_message_type"), "charity");		
			
			mAdditionalMessage.setText(additionalMessage);
			if (AppContext.isDelivery()) {
				mPickupLabel.setText("Delivery @");
				mPickupTime.setText(object.optString("delivery_time_string"));
				// Only the delivery branch resizes the time text; the pickup branch keeps the
				// layout's size.
				mPickupTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));
			}
			else {
				mPickupLabel.setText("Pickup Ready @");
				mPickupTime.setText(object.optString("pickup_time_string"));
			}
			
			mDetails.setVisibility(INVISIBLE);
			mAddress.setText(AppContext.addressOfSelectedMerchant());
			mCityState.setText(AppContext.cityStateOfSelectedMerchant());
			// The total is inserted as received, with no number formatting: "12.50" becomes
			// "$12.50".
			mTotal.setText(String.format("$%s", object.optString("grand_total")));
			// Counts entries in AppContext.currentCart, the same list whose item names are joined
			// below.
			mItemCount.setText(String.format("%d items", AppContext.currentCart.size()));
			
			ArrayList<String> itemStrings = new ArrayList<String>();
			
			for (OrderedItem item : AppContext.currentCart) {
				itemStrings.add(item.item.itemName);
			}
			
			// optDouble defaults to 0, so no donation line is added when the key is missing; 2.5
			// appends "Donated $2.50" after the item names.
			double donation = object.optDouble("customer_donated_amt", 0);
			if (donation > 0) {
				itemStrings.add(String.format("Donated $%.2f", donation));
			}
			
			mItemList.setText(TextUtils.join(", ", itemStrings));
		}
	}
	
	/**
	 * Uses the delivery location in delivery mode and the selected merchant otherwise;
	 * getMapLongitude applies the same rule, so both coordinates describe one point.
	 */
	private float getMapLatitude() {
		return AppContext.isDelivery() ? Float.valueOf(AppContext.getSelectedDeliveryLocation().lat) 
				: Float.valueOf(AppContext.selectedMerchant.lat);
	}
	
	private float getMapLongitude() {
		return AppContext.isDelivery() ? Float.valueOf(AppContext.getSelectedDeliveryLocation().lng) 
				: Float.valueOf(AppContext.selectedMerchant.lng);
	}
	
	/**
	 * Receives the receipt's button taps forwarded by onClick.
	 */
	public interface OnReceiptClickListener {
		void onAdditionalMessageClick();
		void onFavoriteClick();
	}
}
