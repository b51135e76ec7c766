/*
 * Builds a detail screen for the merchant stored in AppContext.selectedMerchant, which every step
 * reads. It centres a map fragment on the merchant with a marker, and fills in the name, the
 * address and a formatted phone number. Its buttons launch turn-by-turn navigation, a direct phone
 * call, or WebActivity. Opening hours come from a JSON string passed in the intent under
 * MERCHANT_INFO_KEY, and each day's text goes into the label for that day. onCreate ends with
 * AppContext.activityStarted and onDestroy calls activityStopped, so the two calls are always
 * paired.
 */
package com.alrotec.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.MapView;
import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.models.SiMerchant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Shows the selected merchant's map position, contact details and opening hours.
 * AppContext.selectedMerchant is read throughout, so it must be set before this activity starts.
 */
public class MerchantDetail extends BaseActivity {

	/**
	 * Intent extra key for a JSON string whose "hours" array fills the day labels. If the extra is
	 * absent, the hours labels keep their layout text.
	 */
	public static final String MERCHANT_INFO_KEY = "com.alrotec.activities.merchantInfo";
	
	private GoogleMap map;
    private MapView mapView;
	
	private JSONObject merchantInfo;
	private boolean shouldShowAirportFeeAlert;
	/**
	 * Assigned only at the end of onCreate. The link-button listeners read it when clicked, which
	 * happens after onCreate has returned, so by then it holds this activity.
	 */
	private MerchantDetail context = null;

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.merchant_detail);
		

		setupTitleView();

		// getMap can return null when the map is not available. Every map step below is guarded,
		// so the text fields and buttons still work without a map.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		if( map != null ) {
			map.setMyLocationEnabled(true);
			// Zoom 17 is a close street-level view centred on the merchant's coordinates.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(AppContext.selectedMerchant.latLng(), 17));
		}
		
		View navigationButton = this.findViewById(R.id.get_directions_button);
		navigationButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				SiMerchant merchant = AppContext.selectedMerchant;
				// Street, city and state are joined with single spaces into the query handed to
				// the google.navigation scheme. The query is encoded (spaces kept), so a '#' or '&'
				// in the address stays part of it.
				String address = String.format("%s %s %s", merchant.address1, merchant.city, merchant.state);
				Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(String.format("google.navigation:q=%s", Uri.encode(address, " "))));
				
				startActivity(navigationIntent);
				
			}});
		
		// The formatted number is for display only. The call intent below uses the raw phoneNo.
		String phoneNumber = PhoneNumberUtils.formatNumber(AppContext.selectedMerchant.phoneNo);
		TextView phoneNumberView = (TextView)this.findViewById(R.id.callStore);
		phoneNumberView.setText(phoneNumber);
		
		View callButton = this.findViewById(R.id.call_merchant_button);
		callButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// ACTION_CALL dials immediately instead of opening the dialer, so the app needs
				// the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(String.format("tel:%s", AppContext.selectedMerchant.phoneNo)));
				startActivity(intent);
			}
		});
		
		TextView name = (TextView)this.findViewById(R.id.displayName);
		name.setText(AppContext.selectedMerchant.displayName);
		
		TextView address1 = (TextView)this.findViewById(R.id.text_address1);
		address1.setText(AppContext.selectedMerchant.address1);
		
		// Example: city "Austin", state "TX" and zip "78701" give "Austin, TX 78701" on the second
		// address line.
		String city_state_zip = AppContext.selectedMerchant.city + ", " + AppContext.selectedMerchant.state + " " + AppContext.selectedMerchant.zip ;
		TextView address2 = (TextView)this.findViewById(R.id.text_address2);
		address2.setText(city_state_zip);
		
		// Directions are hidden whenever an airport is selected. The map, call and address still
		// show.
		if (AppContext.selectedAirport != null) {
			navigationButton.setVisibility(View.GONE);
		}
		

		if( map != null ) {
			// If the custom marker icon can't be loaded, the marker falls back to the default
			// icon. Either way its title is the street address, and showInfoWindow opens that
			// title bubble without a tap.
			BitmapDescriptor marker = BitmapDescriptorFactory.fromResource(R.drawable.marker0);
			Marker addedMarker = null;
			if (marker != null)
				addedMarker = map.addMarker(new MarkerOptions().position(AppContext.selectedMerchant.latLng()).icon(marker).title(AppContext.selectedMerchant.address1));
			else
				addedMarker = map.addMarker(new MarkerOptions().position(AppContext.selectedMerchant.latLng()).title(AppContext.selectedMerchant.address1));
			if (addedMarker != null)
				addedMarker.showInfoWindow();
		}
		String url = "";
	    TextView web_link = (TextView)this.findViewById(R.id.webURL);
	    web_link.setText(url);
	    
	    View go_to_web_link_button = this.findViewById(R.id.go_to_web_link_button);
	    go_to_web_link_button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			  String url = "";
			  Intent intent = new Intent(context,WebActivity.class);
			  // All three link buttons build the same intent, with EXTRA_STREAM set to "none" and
			  // the link as the intent's data URI, and start WebActivity.
			  intent.putExtra(Intent.EXTRA_STREAM, "none");
			  Uri uri = Uri.parse(url);
			    intent.setData(uri);
			    startActivity(intent);
			}
			
		});
		
	    
	    View go_to_twitter_button = this.findViewById(R.id.go_to_twitter_button);
	    go_to_twitter_button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				  String url = "";
				  Intent intent = new Intent(context,WebActivity.class);
				  intent.putExtra(Intent.EXTRA_STREAM, "none");
				  Uri uri = Uri.parse(url);
				    intent.setData(uri);
				    startActivity(intent);
			}
			
		});
	    
	    View go_to_facebook_button = this.findViewById(R.id.go_to_facebook_button);
	    go_to_facebook_button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				  String url = "";
				  Intent intent = new Intent(context,WebActivity.class);
				  intent.putExtra(Intent.EXTRA_STREAM, "none");
				  Uri uri = Uri.parse(url);
				    intent.setData(uri);
				    startActivity(intent);
			}
			
		});
    
	    // Expected shape: {"hours":[{"monday":"9am-5pm"},{"sunday":"Closed"}]}. A missing "hours"
	    // array or a non-object entry throws JSONException, which is only printed. Labels set
	    // before the throw keep their new text, and the others keep their layout text.
	    String infoString = this.getIntent().getStringExtra(MERCHANT_INFO_KEY);
	    if (infoString != null) {
	    	try {
				JSONObject json = new JSONObject(infoString);
				JSONArray hours = json.getJSONArray("hours");
				for (int i = 0, count = hours.length(); i < count; i++) {
				     JSONObject jsonObject = hours.getJSONObject(i);
				     // each entry holds one day name mapped to that day's hours
				     Iterator keys = jsonObject.keys();
				     // Only the first key of each entry is read, so each entry is expected to hold
				     // a single day.
				     String key = (String)keys.next();
				     String value = jsonObject.getString(key);
				     // Day names match case-insensitively, so "Sunday" and "SUNDAY" both fill
				     // R.id.sunday. A key that is not a weekday name is skipped.
				     if (key.equalsIgnoreCase("sunday")) {
				    	 TextView dayLabel = (TextView)this.findViewById(R.id.sunday);
				    	 dayLabel.setText(value);
				     } else if (key.equalsIgnoreCase("monday")) {
				    	 TextView dayLabel = (TextView)this.findViewById(R.id.monday);
				    	 dayLabel.setText(value);
				     } else if (key.equalsIgnoreCase("tuesday")) {
				    	 TextView dayLabel = (TextView)this.findViewById(R.id.tuesday);
				    	 dayLabel.setText(value);
				     } else if (key.equalsIgnoreCase("wednesday")) {
				    	 TextView dayLabel = (TextView)this.findViewById(R.id.wednesday);
				    	 dayLabel.setText(value);
				     } else if (key.equalsIgnoreCase("thursday")) {
				    	 TextView dayLabel = (TextView)this.findViewById(R.id.thursday);
				    	 dayLabel.setText(value);
				     } else if (key.equalsIgnoreCase("friday")) {
				    	 TextView dayLabel = (TextView)this.findViewById(R.id.friday);
				    	 dayLabel.setText(value);
				     } else if (key.equalsIgnoreCase("saturday")) {
				    	 TextView dayLabel = (TextView)this.findViewById(R.id.saturday);
				    	 dayLabel.setText(value);
				     }
				    
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    context = this;
	    // Registered last, after the whole screen has been filled in. The matching activityStopped
	    // call is in onDestroy.
	    AppContext.activityStarted(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppContext.activityStopped(this);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action-bar home/up item is handled here, and it closes this screen. Every other
		// item goes to the superclass.
		boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            	this.finish();
            	handled = true;
        }
        
        if (handled) {
        	return handled;
        } else {
        	return super.onOptionsItemSelected(item);
        }
	}
	
	/**
	 * In solo-app mode the title is the app name. Otherwise it is the merchant's display name,
	 * which requires selectedMerchant to be set, as onCreate already does.
	 */
	public void setupTitleView() {
		
		String title ;
		if (AppContext.isSoloApp()) {
			title = this.getResources().getString(R.string.app_name);
			this.setActionBarTitle(title);
		} else {
			title = AppContext.selectedMerchant.displayName;
			this.setActionBarTitle(title);
		} 
	}
    

	@Override
	public void onResume() {
		super.onResume();
	}
	

}
