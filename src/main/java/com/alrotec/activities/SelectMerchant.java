/*
 * Shows up to 25 nearby stores in a list and, unless the launching intent marks an airport, a map
 * above the list with numbered pins that match the list rows. Tapping a row makes that store the
 * current merchant in AppContext and opens the menu screen. Location comes from three places: the
 * GPS provider, the map's own my-location callback and camera moves. Each one writes into
 * AppContext and then either re-sorts the cached merchants or asks service for a new fetch. Fetch
 * results arrive in serviceSucceededWithObject, which refreshes the list, redraws the pins and may
 * pan the map. getMerchants picks the filtered search list or the full list, so the rows, the pins
 * and the camera pan all read the same ordering.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.SiMerchant;
import com.alrotec.utils.AspectRatioImageView;
import com.alrotec.widget.IcomoonBackgroundTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SelectMerchant extends SiServiceActivityListView implements WebServiceDelegate, AdapterView.OnItemClickListener, LocationListener {
	/**
	 * Settings key that records whether the airport fee notice has been shown. Both launch methods
	 * read it with getSettings().getBoolean and set it with storeBoolean, so the notice appears
	 * only while it reads false.
	 */
	private static final String hasPromptedForAirportFee = "HAS_PROMPTED_FOR_AIRPORT_FEE";
	/**
	 * Cap shared by getCount and mapMerchants. Both take min(size, 25), so row n and pin n always
	 * refer to the same merchant, and a list of 40 gives 25 of each.
	 */
	private static final int maxMerchants = 25;
	private MapFragment mapFragment;
	private GoogleMap map;
	private Location location;
	/**
	 * Same object as this, kept so the inner cell classes can pass it to Intent.setClass.
	 */
	private SelectMerchant context;
	private MerchantListAdapter merchantAdapter;
	private LocationManager lm;
	private EditText searchBox;
	private View merchantSearch;
	/**
	 * True while a non-empty query is active. getMerchants then returns searchMerchants instead of
	 * AppContext.merchants.
	 */
	private boolean runningSearch;
	/**
	 * Set by each fetch and cleared only by onResume. If it is already set when onResume runs,
	 * that resume skips its fetch and clears the flag, so the next resume fetches again.
	 */
	private boolean gettingMerchants;
	private boolean searched;
	/**
	 * Blocks a second tap from starting another screen until onResume clears it.
	 */
	private boolean launchingNewIntent;
	private boolean hasAlertedForLocationServices;
	private boolean hasCenteredMapOnUserLocation;
	private boolean isAirport;
	private ArrayList<SiMerchant> searchMerchants;
	private ListView merchantList;
	private EditText zipCodeEditText;
	
	/**
	 * Debounce for camera moves. Each move cancels the pending runnable and posts it again with a
	 * 1500 ms delay, so a drag that fires many changes produces one quiet fetch 1.5 s after the
	 * last change.
	 */
	private Handler runGetMerchantsHandler = new Handler();
	private Runnable runGetMerchantsRunnable = new Runnable() {
	    @Override
	    public void run() {
	        runGetMerchantsQuiet();
	    }
	};
	
	/**
	 * Used to post the list selection after a data change, so it runs once the list has handled
	 * the new item count.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.YUM_BACKGROUND_COLOR)));	
		
		setActionBarTitle(getTitleText());
		
		// Kept for the whole life of the activity. Updates are requested in onResume and removed
		// in onPause and onDestroy.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		this.context = this;
		Intent intent = getIntent();
		// A launch through the search framework filters right away with the query extra.
		// doMySearch notifies merchantAdapter, so the adapter must already be bound at this point.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			this.runningSearch = true;
			String query = intent.getStringExtra(SearchManager.QUERY);
			doMySearch(query);
		} 
		// Unhandled key presses start a local search instead of being dropped.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		configurationChanged = false;
		// hasMap is false only when getListView has read a true isAirport extra.
		if (hasMap()){
			// Cleared so the first usable fix of this activity moves the camera.
			hasCenteredMapOnUserLocation = false;
			
			mapFragment = MapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			// FragmentTransaction.add places the fragment by container id, so mainpanel is given
			// an id before the add.
			mainpanel.setId(11111001);
			fragmentTransaction.add(
				    mainpanel.getId(), 
				    mapFragment); 
			fragmentTransaction.commit();
		}
		configurationChanged = false;
		hasAlertedForLocationServices = false;
	}

	@Override
	public void onResume () {
		super.onResume();
		// Both flags are reset on every return to this screen. Search tracking counts once per
		// visit, and row taps work again after coming back from the menu.
		searched = false;
		launchingNewIntent = false;
		AppContext.setDelivery(false);
		AppContext.track("MERCHANTS_SCREEN");
		String provider = LocationManager.GPS_PROVIDER;
		// Only the GPS provider is used. The last known fix is applied first, so the list is
		// sorted before any update arrives. Updates then come at most every 50000 ms and after at
		// least 500 m of movement.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (lm!=null) {
				Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc != null) {
					setLocation(loc);
				}
				lm.requestLocationUpdates(provider, 50000, 500, this);
			}
		}
		
		// setText fires filterTextWatcher, which calls doMySearch with an empty query. That turns
		// runningSearch off, so the list shows all merchants again.
		if (this.searchBox != null) {
			this.searchBox.setText("");
		}
		AppContext.selectedMenu = null;
		
		// Re-sorts the merchants already held before any new fetch, then fetches unless a fetch
		// flag is still set from before this resume.
		AppContext.resortMerchants();
		if (!gettingMerchants) {
			runGetMerchants();
		} else {
			gettingMerchants = false;
		}
		if (hasMap()){
			// Zero height with equal weights of 3 gives the list and the map equal halves.
			// Removing and re-adding the list moves it to the end of mainpanel, below the map
			// fragment.
			merchantList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 3f));
			mapFragment.getView().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 3f));
			mainpanel.removeView(merchantList);
			mainpanel.addView(merchantList);
			// All map listeners below are attached only when getMap returns a map. Otherwise the
			// screen works as a plain list.
			this.map = mapFragment.getMap();
			if (map != null) {
				// Turns on the my-location layer, which drives the OnMyLocationChangeListener
				// below.
				map.setMyLocationEnabled(true);
				map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
					@Override
					public void onMyLocationChange(Location loc) {
	                    // centers the map on the first usable location: the map's own fix, then the cached one, then the skin's default
						Location mapLoc = map.getMyLocation();
						Location cachedLoc = AppContext.getCachedLocation();
						Location skinLoc = AppContext.getSkinLoc();
						if (!hasCenteredMapOnUserLocation) {
							// Example: with no map fix but a cached location, the camera centers
							// on the cached location and the flag stays false. A later callback
							// that has a map fix then centers again.
							List<Object> locations = locationListInPriorityOrder(mapLoc, cachedLoc, skinLoc);
							Location firstLoc = (Location) firstNonNullElement(locations);
							if (firstLoc != null)
							{
								centerMapOnLoc(firstLoc);
								hasCenteredMapOnUserLocation = mapLoc != null; // don't set to true if the location wasn't cached on device (without this, if the first location returned is cached and then a more accurate GPS location is returned, that GPS location won't trigger a camera move)
							}
						}
					}

				});
				map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				     @Override
				     public void onCameraChange(CameraPosition cameraPosition) {
				    	 // A camera move becomes the new search location. The ZIP is cleared in
				    	 // both the field and AppContext, and a copy of AppContext.location gets
				    	 // the camera target's latitude and longitude. The other fields of the
				    	 // copy stay as they were.
				    	 if (AppContext.location != null) {
				    		 zipCodeEditText.setText("");
				    		 AppContext.setZipCode("");
					    	 Location loc = new Location(AppContext.location);
					    	 loc.setLatitude(cameraPosition.target.latitude);
					    	 loc.setLongitude(cameraPosition.target.longitude);
							 AppContext.setLocation(loc);
		    				 // While AppContext reports a ZIP set, no debounced fetch is
		    				 // scheduled; otherwise one quiet fetch is queued 1.5 s after the last
		    				 // move.
		    				 if (!shouldCenterMapOnFirstMerchant()) {
		    	    			runGetMerchantsHandler.removeCallbacks(runGetMerchantsRunnable);
		    	     			runGetMerchantsHandler.postDelayed(runGetMerchantsRunnable, 1500);
		    				 } 
				    	 }
				     }
				});
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					
					@Override
					public void onMapClick(LatLng latLng) {
					}
				});
			}
		}
	}
	
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      boolean handled;
	      // The action bar home button closes this screen. Every other item goes to the
	      // superclass.
	      if (item.getItemId() == android.R.id.home) {
	    	  finish();
	    	  handled = true;
	      } else {
	    	  handled = super.onOptionsItemSelected(item);
	      }
	      return handled;
	  }
	  
	  /**
	   * Keeps the arguments in the given order, nulls included, so firstNonNullElement returns the
	   * earliest source that has a value.
	   */
	  private List<Object> locationListInPriorityOrder(Location loc1, Location loc2, Location loc3) {
		  List<Object> locations = new ArrayList<>();
		  locations.add(loc1);
		  locations.add(loc2);
		  locations.add(loc3);
		  return locations;
	  }
	  
	  /**
	   * Returns the first non-null element, or null when all are null, as when there is no map
	   * fix, no cached location and no skin location.
	   */
	  private Object firstNonNullElement(List<Object> list) {
		  for (Object element : list) {
			  if (element != null) {
				  return element;
			  }
		  }
		  return null;
	  }
	
	/**
	 * Stores loc in AppContext and then fetches. Zoom 15 sets a street-level view. The animation
	 * also fires onCameraChange, which may queue a quiet fetch 1.5 s later.
	 */
	private void centerMapOnLoc(Location loc) {
		AppContext.setLocation(loc);
		LatLng currentUserLocation = new LatLng(loc.getLatitude(),loc.getLongitude());
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentUserLocation, 15));
		runGetMerchants();
	}
	
	/**
	 * Before getListView reads the intent extra, isAirport is false, so this returns true.
	 */
	private boolean hasMap() {
		return  ! isAirport;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with requestLocationUpdates in onResume, so GPS updates stop while the screen is
		// hidden.
		lm.removeUpdates(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		lm.removeUpdates(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The flag is set before the superclass runs, so the superclass sees it during this
		// change.
		configurationChanged = true;
		super.onConfigurationChanged(newConfig);
	}

	
	
	
	@Override
	public boolean hasMyAlrotecButton() {
		return true;
	}

	
	@Override
	public void setupTitleView() {
		return;
	}
	
	@Override
	public String getTitleText() {
		return "Find a Store";
	}
	
	@Override
	protected void bindListViewToAdapter(Activity ctx, ListView list) {
		
		// The adapter constructor attaches itself to the list, and row taps are routed to
		// onItemClick.
		merchantAdapter = new MerchantListAdapter(ctx, list);
		list.setOnItemClickListener(this);
		
	}

	@Override
	public ListView getListView(Activity ctx) {
		// The header added below takes list position 0, so merchant rows start at list position 1.
		// The adapter still counts its own positions from 0, because ListView wraps it for the
		// header.
		this.merchantList = new ListView(ctx);
		this.merchantList.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));
		setupEmptyGrabsFocus();
		innerTitle();
		
		// Sets isAirport, which hasMap and the launch methods read later.
		isAirport = getIntent().getBooleanExtra("isAirport", false);
        if (!isAirport) {
        	merchantSearch = getLayoutInflater().inflate(R.layout.merchant_search, merchantList, false);
            searchBox = (EditText) merchantSearch.findViewById(R.id.searchBox);
            // Every edit in the search box filters again. Both fields share searchActionListener
            // for the keyboard action.
            searchBox.addTextChangedListener(filterTextWatcher);
            searchBox.setOnEditorActionListener(searchActionListener);
            
            this.zipCodeEditText = (EditText) merchantSearch.findViewById(R.id.zipCode);
            zipCodeEditText.setOnEditorActionListener(searchActionListener);
    		// Fills in the ZIP that AppContext has stored.
    		zipCodeEditText.setText(AppContext.getZipCode());
    		
            merchantList.addHeaderView(merchantSearch);
        } else {
			// no searching for airports
			AspectRatioImageView iv = new AspectRatioImageView(this);
	        iv.setImageDrawable(getResources().getDrawable(R.drawable.airport));
			merchantList.addHeaderView(iv);
		}
        merchantList.setDivider(getResources().getDrawable(R.drawable.table_separator_shape));
        // Weight 2 in the panel. onResume later replaces these parameters when a map is shown.
        merchantList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 2f));

		return merchantList; 
	}
	
	/**
	 * Single source for the adapter, the pins and the camera pan, so all three follow the same
	 * search state.
	 */
	private ArrayList<SiMerchant> getMerchants() {
		return (runningSearch) ? searchMerchants : AppContext.merchants;
	}
	
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable editableStuff) {
			// Runs after each change, including the clearing in onResume, so an empty box always
			// shows the full list.
			doMySearch(editableStuff.toString());
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};
	
	
	private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// ZIP rules: five or more characters are tracked and used. One to four characters show
			// a toast and return early, so the keyboard stays open and nothing is fetched. An
			// empty field clears the stored ZIP and fetches without tracking. For example, "1234"
			// only shows the toast.
			if (v == zipCodeEditText) {
				String zip = zipCodeEditText.getText().toString();
				if (!TextUtils.isEmpty(zip) && zip.length() >= 5) {
					AppContext.track("ZIP_CODE_SEARCH");
				} else if (zip.length() < 5 && zip.length() > 0) {
					Toast.makeText(SelectMerchant.this, "Please enter a valid ZIP code", Toast.LENGTH_SHORT).show();
					return true;
				}				
				AppContext.setZipCode(zip);
				runGetMerchants();
			}
			// Reached for the search box too. That box has already filtered through its watcher,
			// so here only the keyboard is hidden. Returning true consumes the action.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			return true;
		}
	};
		
	private void doMySearch(String query) {
		// An empty query switches back to AppContext.merchants.
		this.runningSearch = query.length() > 0;
		
		// Tracked once per visit, because onResume resets searched. The empty query of the
		// search box cleared on resume is no search.
		if (!searched && query.length() > 0) {
			AppContext.track("SEARCH_LOCATIONS");
			searched = true;
		}
		
		// A new list is built on each keystroke from all cached merchants. Only the first 25
		// matches are then shown.
		searchMerchants  = new ArrayList<SiMerchant>();
		
		for (SiMerchant merchant : AppContext.merchants) {
			String name = merchant.name;
			String city = merchant.city;
			String phone = merchant.phoneNo;
			String zip = merchant.zip;
			String state = merchant.state;
			String address = merchant.address1;

			// The fields are joined with spaces and lowercased, so matching ignores case and can
			// run across two fields. For example, the query "Main" finds "123 Main St" in
			// address1.
			String searchFor = (name+" "+city+" "+phone+" "+zip+"  "+address+" "+state).toLowerCase();

			String querylc = query.toLowerCase();
			// Pattern.quote makes characters such as "." or "(" in the query match literally. The
			// surrounding .* turns the whole-string match into a substring test.
			String sq = ".*"+Pattern.quote(querylc) +".*";

			if (searchFor.matches(sq)) {
				searchMerchants .add(merchant);
			}
		}
		
    	merchantAdapter.notifyDataSetChanged();
	}
	
	private void runGetMerchants() {
        gettingMerchants = true;
	    // Marks a fetch as in progress for onResume. The result comes back through
	    // serviceSucceededWithObject.
	    service.getMerchants();
	}
	
	private void runGetMerchantsQuiet() {
        gettingMerchants = true;
	    // Quiet variant, used only by the debounced camera-move runnable.
	    service.getMerchantsQuiet(true);
	}

	@Override
	public void serviceFailedWithObject(Object object) {
	
	}

	@Override
	public void serviceSucceededWithObject(WebService ws, Object object) {
		// The order matters: the list refreshes, then the one-time alert, then pins are drawn from
		// the same getMerchants list, and then the optional pan.
		this.merchantAdapter.notifyDataSetChanged();
		alertIfLocationServicesDisabled();
		// Posted so setSelection(1) runs after the list has taken the new count. Position 1 is the
		// first merchant row, just under the header.
		if (AppContext.isLocationServicesEnabled())
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					merchantList.setSelection(1);
				}
			});

		this.mapMerchants();
		if (hasMap()) {
			if (map != null) {
				if (shouldCenterMapOnFirstMerchant() && !getMerchants().isEmpty())
				{
					// newLatLng keeps the current zoom and moves only the center to the first
					// merchant.
					map.animateCamera(CameraUpdateFactory.newLatLng(getMerchants().get(0).latLng()));
				}
			}
		}
	}
	
	private void alertIfLocationServicesDisabled() {
		// alert the user to enable location services or enter zip code so we can get locations
		if (!AppContext.hasZipCodeSet() && !isAirport && !AppContext.isLocationServicesEnabled() && !hasAlertedForLocationServices)
		{
			AppContext.simpleAlertWithTitleAndMessage("Sorry", "Please go to the Settings app and turn on location services or enter your zip code or so we can share nearby locations.");
			hasAlertedForLocationServices = true;
		}
	}
	
	private boolean shouldCenterMapOnFirstMerchant() {
		// With a ZIP set, results decide the camera and camera moves do not fetch. Without one,
		// the camera decides the search location.
		return AppContext.hasZipCodeSet();
	}
	
	private void mapMerchants(){
		if (map != null) 
		{
			// The pins of the last fetch are removed first, so the map shows only the listed
			// merchants. At most 25 markers are drawn. Index i gets marker(i+1), the same number
			// the list cell shows as position+1, so the pin and the row match. The default branch
			// is reached only if maxMerchants grows past 25.
			map.clear();
			int numberToMap = Math.min(getMerchants().size(), maxMerchants);
			for (int index = 0; index < numberToMap; index++)
			{
				SiMerchant merchant = getMerchants().get(index);
				BitmapDescriptor markerIcon;
				switch (index) {
					case 0: 	    	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker1);
										  break;
					case 1: 	     	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker2);
										  break;
					case 2:     	   	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker3);
										  break;
					case 3:     	   	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker4);
										  break;
					case 4:     	  	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker5);
										  break;
					case 5:     	   	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker6);
										  break;
					case 6:     	   	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker7);
										  break;
					case 7:     	    	 markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker8);
										  break;
					case 8:     	     	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker9);
										  break;
					case 9:     	    	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker10);
										  break;
					case 10:   	 markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker11);
										  break;
					case 11:    	 markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker12);
										  break;
					case 12:           	 markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker13);
										  break;
					case 13:    	    	 markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker14);
										  break;
					case 14:  	 markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker15);
										  break;
					case 15:      	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker16);
										  break;
					case 16:  	  markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker17);
										  break;
					case 17:  	     markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker18);
										  break;
					case 18:  	    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker19);
										  break;
					case 19:   markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker20);
										  break;
					case 20: 	   	 markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker21);
										  break;
					case 21:  	     markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker22);
										  break;
					case 22:     	 markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker23);
										  break;
					case 23: 	      markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker24);
										  break;
					case 24:   					 markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker25);
										  break;
	
					default:   	markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
										  break;
				}
				if (markerIcon != null){
					map.addMarker(new MarkerOptions()
					.position(merchant.latLng())
	        			.icon(markerIcon)
	        			.title(merchant.name));

				} else {
					map.addMarker(new MarkerOptions()
					.position(merchant.latLng())
	        			.title(merchant.name));
				}
			}
        }
	}
	
    /**
     * Row taps are handled by the click listener on each cell's inflated view in MerchantCellView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }

    @Override
	public void onLocationChanged(Location location) {
        if (location != null) {
    		double lat = location.getLatitude();
    		double lng = location.getLongitude();
			AppContext.lat = (lat);
			AppContext.lng = (lng);
			
			AppContext.setLocation(location);
			AppContext.resortMerchants();
	        merchantAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Same steps as onLocationChanged. onResume calls it with the last known GPS fix.
	 */
	public void setLocation(Location location) {
        if (location != null) {
    		double lat = location.getLatitude();
    		double lng = location.getLongitude();
			AppContext.lat = (lat);
			AppContext.lng = (lng);
			
			AppContext.setLocation(location);
			AppContext.resortMerchants();
	        merchantAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("Alrotec", provider + "Disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("Alrotec", provider + "Enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("Alrotec", provider + "Changed");
	}
	
    /**
     * Reads through getMerchants on each call, so a notify after the search state changes switches
     * the data source. The count is capped at maxMerchants.
     */
    public class MerchantListAdapter extends BaseAdapter {

		private Activity _context;
		/**
		 * Starts at 0, so row 0 is passed to display as selected until setSelected changes it.
		 */
		private int _selectedIndex;

        public MerchantListAdapter(Activity context, ListView listview) {
        	this._context = context;
        	listview.setAdapter(this);
        }

        public void setSelected(int index) {
            _selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return Math.min(getMerchants().size(),maxMerchants);
        }

        @Override
        public Object getItem(int i) {
            return getMerchants().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, as no merchant id is used.
            return i;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
        	MerchantCellView merchantCellView;
            // Recycled cells are reused. display binds all fields again, including merchant, so
            // the click listener always acts on the merchant at the current position.
            if (convertView == null) {
            	merchantCellView = new MerchantCellView();
            } else {
            	merchantCellView= (MerchantCellView) convertView;
            }
            merchantCellView.display(position, _selectedIndex == position);
            return merchantCellView;
        }


        /**
         * A horizontal row made of the merchant_cell view and the order_choice view, with weights
         * 0.45 and 0.55.
         */
        private class MerchantCellView extends LinearLayout  {

            private SiMerchant merchant;
			private MerchantCellView merchantCellView;
			private View cellView;

			public MerchantCellView() {
				super(_context);
				_createUI();
            }

			private void _createUI() {
				this.merchantCellView = this;
				setOrientation(LinearLayout.HORIZONTAL);
				cellView = _context.getLayoutInflater().inflate(R.layout.merchant_cell, null);
				cellView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.45f));
				View select = _context.getLayoutInflater().inflate(R.layout.order_choice, null);
				select.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0.55f));
				addView(cellView);
				merchantCellView.addView(select);
		        cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                		// Sets the current merchant before launching, so the next screen opens on
                		// it.
                		AppContext.changeMerchant(merchant);
                		launchMerchantActivity();
                    }
                });
			}
			
			private void launchMerchantActivity() {
            	// The first tap sets the guard and later taps do nothing until onResume clears it.
            	if (!launchingNewIntent) {
            		launchingNewIntent = true;
                    Intent intent = new Intent();
                    intent.setClass(context, MenuListView.class);
					// For airports, the fee notice is shown once and then recorded, so later
					// launches skip it.
					if (isAirport && !AppContext.getSettings().getBoolean(hasPromptedForAirportFee, false)) {
						AppContext.simpleAlertWithTitleAndMessageDelayed("Notice", "Due to special airport fees, your 'no-waiting' food order will incur a $1.00 convenience fee at checkout.(Employees with valid ID will incur a $.25 fee)", true);
						AppContext.storeBoolean(true, hasPromptedForAirportFee);
					}
            		startActivity(intent);
            	}
            }
			
			private void launchMerchantDetail() {
            	if (!launchingNewIntent) {
            		launchingNewIntent = true;
                    Intent intent = new Intent();
                    intent.setClass(context, MerchantDetail.class);
					if (isAirport && !AppContext.getSettings().getBoolean(hasPromptedForAirportFee, false)) {
						AppContext.simpleAlertWithTitleAndMessageDelayed("Notice", "Due to special airport fees, your 'no-waiting' food order will incur a $1.00 convenience fee at checkout.(Employees with valid ID will incur a $.25 fee)", true);
						AppContext.storeBoolean(true, hasPromptedForAirportFee);
					}
            		startActivity(intent);
            	}
            }

            public void display(final int position, final boolean isSelected) {
				// The lookups search this cell, because the inflated layout is one of its
				// children.
				IcomoonBackgroundTextView placeMarker = (IcomoonBackgroundTextView) findViewById(R.id.placeMarker);
                TextView merchantTextViewName = (TextView) findViewById(R.id.merchantName);
                TextView merchantTextViewAddress = (TextView) findViewById(R.id.merchantAddress);
                this.merchant = (SiMerchant) getItem(position);
                
                StringBuilder merchantAddress = new StringBuilder();
                String distanceFromMerchant = AppContext.distanceFromMerchant(merchant);
                // If the distance is the text "unknown", only the address is shown. Otherwise the
                // text is the distance, then " at ", then address1.
                if (!distanceFromMerchant.equals("unknown")) {
                    merchantAddress.append(distanceFromMerchant)
                    			   .append(" at ");
                }
                merchantAddress.append(merchant.address1);
                
                
                merchantTextViewName.setText(merchant.name);
                merchantTextViewAddress.setText(merchantAddress.toString());
				
				placeMarker.backgroundView.setText(getResources().getString(R.string.icon_uni21_placemarker));
				// The number is position + 1, the same number mapMerchants gives the pin at this
				// index. The 4-pixel bottom margin on the number changes its spot inside the pin
				// glyph.
				placeMarker.foregroundView.setText((position+1) + "");
				android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) placeMarker.foregroundView.getLayoutParams();
				params.setMargins(0, 0, 0, 4);
				placeMarker.foregroundView.setLayoutParams(params);
				
				if (isAirport) {
        		}
				// Every cell hides merchantSelectView, airport or not.
				merchantCellView.findViewById(R.id.merchantSelectView).setVisibility(View.GONE);
				
               
            }

        }

    }
}
