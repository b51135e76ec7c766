/*
 * Shows the selected merchant's menu as an expandable list whose groups are the menu types, with
 * an extra Favorites group in front whenever the device holds favorites. onCreate asks the web
 * service for the menu and the merchant info. The answers arrive in serviceSucceededWithObject,
 * which refreshes the adapter, the delivery/takeout buttons and the header's address and hours
 * line. The adapter reads AppContext.selectedMenu and AppContext.getFavorites() on every call, so
 * whenever the Favorites group exists, each group position is one more than its menu-type index.
 * Group taps open MenuGroupListView instead of expanding, child taps open ModifyItemView or, for a
 * favorite, checkout, and both cart controls open CheckoutListView.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiDeliveryLocation;
import com.alrotec.models.SiFavorite;
import com.alrotec.models.SiMenuItem;
import com.alrotec.models.SiMenuType;
import com.alrotec.models.SiUserSession;
import com.alrotec.widget.IcomoonBackgroundTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuListView extends SiServiceActivityListView implements WebServiceDelegate, AdapterView.OnItemClickListener, View.OnClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Passed to AppContext.listenForChange in onCreate and kept here so onDestroy can unregister
	 * the same instance.
	 */
	private BroadcastReceiver newLocationReceiver;
	
	/**
	 * Count badge inside the checkout button, assigned in createList; onResume uses it without a
	 * null check.
	 */
	private TextView cartCount;
	private View delivery;
	/**
	 * Header inflated in getListView holding the merchant detail, the delivery row and the
	 * delivery/takeout buttons; it is added as a non-selectable list header.
	 */
	private View headerView;
	private View merchantDetail;
	private View deliveryButton;
	private View takeoutButton;
	private MyExpandableListAdapter expandableAdapter;
	private ExpandableListView expandableListView;	
	/**
	 * Set when the service returns a JSONObject; while it is still null, tapping the merchant
	 * detail opens MerchantDetail without the merchantInfo extra.
	 */
	private JSONObject merchantInfo;
	/**
	 * Same object as this, assigned at the end of onCreate; the anonymous listeners use it as the
	 * Intent source.
	 */
	private MenuListView context = null;
	private View addToCartButton;
	/**
	 * Action view of the cart menu item; it stays null until onCreateOptionsMenu inflates the cart
	 * menu, hence the null checks in onResume.
	 */
	private IcomoonBackgroundTextView cartMenuItem;
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(this.getTitleText());
    	AppContext.track("MENU_SCREEN");
		// Both requests answer through serviceSucceededWithObject, which tells them apart by
		// identity with selectedMenu or favorites, or by being a JSONObject.
		service.getMerchantMenu(AppContext.selectedMerchant, false);
		service.getMerchantInfo();
		// Redraws the delivery alert/arrow icons each time a new delivery location is broadcast.
		AppContext.listenForChange(SiDeliveryLocation.NEW_DELIVERY_LOCATION, newLocationReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context ctx, Intent i) {
				resetDeliveryIcon();
			}
		});
		this.context = this;
		AppContext.activityStarted(this);		
	}

	@Override
	public void onResume() {
		super.onResume();

        // With 3 items, "3" goes to both the action-bar count and the badge; with 0, the badge is
        // hidden and the action-bar text cleared.
        int cart_size = AppContext.currentCart.size();
        if (cart_size > 0) {
            String numberOfItemsText = ""+ cart_size;

            if(cartMenuItem != null) {
                cartMenuItem.foregroundView.setText(numberOfItemsText);
            }
            cartCount.setText(""+ numberOfItemsText);
            cartCount.setVisibility(View.VISIBLE);
        }
        else {
            if(cartMenuItem != null)
                cartMenuItem.foregroundView.setText("");
            cartCount.setVisibility(View.GONE);
        }

		// The delivery row shows only in delivery mode; its address is filled in only when both a
		// merchant and a delivery location exist.
		if (AppContext.isDelivery()) {
			if (AppContext.selectedMerchant != null && AppContext.getSelectedDeliveryLocation() != null) {
				TextView addressLabel = (TextView) delivery.findViewById(R.id.deliverAddress);
				addressLabel.setText(AppContext.getSelectedDeliveryLocation().shortAddressString());
				this.resetDeliveryIcon();
			}
			delivery.setVisibility(View.VISIBLE);
		} else {
			delivery.setVisibility(View.GONE);
		}
		// Shown on every resume while favorites exist on the device and no real user is logged in.
		if(AppContext.hasFavoritesOnThisDevice() && !SiUserSession.isLoggedInWithRealUser()){
			AppContext.simpleAlertWithTitleAndMessage("Favorites", "Login to see your favorites.");
		}

        this.processInAppMessages();

		// Locks on the adapter, the same lock the service callbacks take before refreshing it.
		synchronized(expandableAdapter) {
			expandableAdapter.notifyDataSetChanged();
		}
		
		priceUpdated();

        // Revalidates the menu only when returning from the background with a menu already loaded;
        // the flag is then cleared so a later resume does not repeat it.
        if(AppContext.cameFromBackground && AppContext.hasLoadedMenu()){
            service.validateMenuStatus(AppContext.selectedMerchant);
        }
        AppContext.unsetCameFromBackground();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(newLocationReceiver);
		AppContext.activityStopped(this);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Only inflate a menu if the cart is not empty
        int cart_size = AppContext.currentCart.size();
        // When the cart goes from empty to non-empty, onCartChanged invalidates the menu so this
        // runs again and the cart action appears.
        if(cart_size > 0) {
            inflater.inflate(R.menu.cart_menu_actions, menu);
            final MenuItem item = menu.findItem(R.id.action_cart);
            if(item != null)
            {
                cartMenuItem = (IcomoonBackgroundTextView) item.getActionView();
                cartMenuItem.backgroundView.setText(getResources().getString(R.string.icon_uni63_bag));
                cartMenuItem.foregroundView.setTextColor(getResources().getColor(R.color.YUM_HEADER_BACKGROUND_COLOR));
                cartMenuItem.backgroundView.setTextColor(getResources().getColor(R.color.YUM_HEADER_FONT_COLOR));
                cartMenuItem.foregroundView.setText("" + cart_size);
                // One listener is set on both text layers, so tapping either the bag icon or the
                // count opens checkout.
                View.OnClickListener menuClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent ci = new Intent();
                        ci.setClass(MenuListView.this, CheckoutListView.class);

                        MenuListView.this.startActivity(ci);
                    }
                };
                cartMenuItem.backgroundView.setOnClickListener(menuClickListener);
                cartMenuItem.foregroundView.setOnClickListener(menuClickListener);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)cartMenuItem.foregroundView.getLayoutParams();
                // Pushes the count 3 pixels down within the bag icon.
                lp.setMargins(0, 3, 0, 0);

                cartMenuItem.foregroundView.setLayoutParams(lp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Handle item selection
        int item_id = item.getItemId();
        // Home finishes the screen; action_cart is consumed with no action, because the action
        // view's own click listeners do the navigation.
        if (item_id == android.R.id.home)
        {  // Handle the action bar back icon variant
            this.finish();
            handled = true;
        }
        else if (item_id == R.id.action_cart)
        {
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCartChanged() {
        super.onCartChanged();
        // Forces onCreateOptionsMenu to rebuild, so the cart action follows the current cart size.
        this.invalidateOptionsMenu();
    }

    /**
     * Three states: delivery info within the radius shows the arrow; no delivery info hides both
     * icons; delivery info outside the radius shows the alert.
     */
    private void resetDeliveryIcon() {
		View alertIcon = delivery.findViewById(R.id.alertIcon);
		View arrowIcon = delivery.findViewById(R.id.arrowIcon);
		if (alertIcon != null && arrowIcon != null) {
			if (AppContext.selectedMerchant.deliveryInfo != null && AppContext.withinRadius()) {
				alertIcon.setVisibility(View.GONE);
				arrowIcon.setVisibility(View.VISIBLE);				
			} else if (AppContext.selectedMerchant.deliveryInfo == null) {
				alertIcon.setVisibility(View.GONE);
				arrowIcon.setVisibility(View.GONE);				
			} else {
				alertIcon.setVisibility(View.VISIBLE);
				arrowIcon.setVisibility(View.GONE);				
			}
		}
	}
	
	/**
	 * The button hides when the cart is empty or no merchant or menu is loaded; the subtotal text
	 * is still written either way.
	 */
	public void priceUpdated() {
		
		if (AppContext.currentCart.size() == 0 || AppContext.selectedMerchant == null || AppContext.selectedMerchant.menu == null) {
			this.addToCartButton.setVisibility(View.GONE);
		} else {
			this.addToCartButton.setVisibility(View.VISIBLE);
		}
		
		TextView priceText = (TextView) addToCartButton.findViewById(R.id.priceBox);
		priceText.setText(AppContext.getCartSubTotalWords());

	}
	
	/**
	 * Queried on nearly every adapter call; its answer decides whether group 0 is Favorites and
	 * whether later groups are offset by one.
	 */
	private boolean hasFavorites(){
		ArrayList<SiFavorite> previousOrders = AppContext.getFavorites();
		if (previousOrders.size() > 0) {
			return true;
		}	
		return false;
	}
	
	@Override
	public void serviceSucceededWithObject(WebService service, Object object) {
		// These branches compare references with ==, so only the exact favorites list or the
		// current selectedMenu object matches; anything else reaches the JSONObject check.
		if (object == AppContext.getFavorites()) {
			synchronized(this.expandableAdapter) {
				this.expandableAdapter.notifyDataSetChanged();
			}			
		}else if (object == AppContext.selectedMenu) {
			this.resetDeliveryIcon();
			synchronized(this.expandableAdapter) {
				this.expandableAdapter.notifyDataSetChanged();
			}
			// Rebuilds the options menu so the cart action matches the cart after the menu loads.
			onCartChanged();

			// Keeps the two toggle buttons in line with AppContext's delivery mode.
			if (AppContext.isDelivery()) {
				takeoutButton.setSelected(false);
				deliveryButton.setSelected(true);
			} else {
				takeoutButton.setSelected(true);
				deliveryButton.setSelected(false);
			}		
			
			// A logged-in delivery user with no location gets the default address if there is one;
			// if not, AddressesActivity opens.
			if(SiUserSession.isLoggedInWithRealUser() && AppContext.isDelivery()){
				if (AppContext.getSelectedDeliveryLocation() == null && !AppContext.selectDefaultAddress()) {
		    		Intent ci = new Intent();
		    		ci.setClass(this, AddressesActivity.class);
		    		startActivity(ci);		    		
		    	}				
			}
		} else if (object instanceof JSONObject) {
			//very lame hard core to just do the detail text here for now
			this.merchantInfo = (JSONObject) object;

            // Each entry of "hours" is an object checked by its first key; when that key equals
            // the current day string, its value becomes todays_hours, shown as "Open Today " plus
            // that value. A later match overwrites an earlier one. A JSONException keeps whatever
            // was found before it.
            String todays_hours = null;
            try {
                JSONArray hoursArray = merchantInfo.getJSONArray("hours");
                String currentDayOfWeekString = WebService.currentDayOfWeekString();

                int hoursArrayLength = hoursArray.length();
                for (int i = 0; i < hoursArrayLength; i++) {
                    JSONObject o = hoursArray.getJSONObject(i);
                    if (o.keys().next().equals(currentDayOfWeekString)) {
                        todays_hours = o.getString(currentDayOfWeekString);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

			if (this.headerView != null) {
				// Falls back to the merchant's display name when there is no first address line.
				if (AppContext.selectedMerchant.address1 != null) {
					((TextView)headerView.findViewById(R.id.merchant_detail_address)).setText(AppContext.selectedMerchant.address1); 
				} else {
					((TextView)headerView.findViewById(R.id.merchant_detail_address)).setText(AppContext.selectedMerchant.displayName); 
				}
				// Without today's hours the line stays empty.
				((TextView)headerView.findViewById(R.id.merchant_detail_hours)).setText(todays_hours == null ? "" : "Open Today " + todays_hours);
			}
			
		}
	}
	
	@Override
	public void serviceFailedWithObject(Object object) {
		// On failure the list is only redrawn from whatever menu data is already in AppContext.
		synchronized(this.expandableAdapter) {
			this.expandableAdapter.notifyDataSetChanged();
		}		
	}

	/**
	 * Maps a group position to a menu type: with favorites present, group 0 is Favorites and group
	 * g is menuTypes[g-1]; without them, group g is menuTypes[g].
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		private Activity _context;
		private ExpandableListView listview;

		/**
		 * Row view for every child; it keeps its SiMenuItem so the click handlers can read the
		 * item back from the clicked view.
		 */
		public class CellRendererView extends LinearLayout {
			private TextView label;
			private SiMenuItem item;
			public CellRendererView() {
				super(_context);
				_createUI();
			}

			private void _createUI() {
				LayoutInflater vi = _context.getLayoutInflater();
				View v = vi.inflate(R.layout.menu_item, null);

				label = (TextView) v.findViewById(R.id.label);
				addView(v);
			}

			public void displayTitle(String string) {
				label.setText(string);
			}

			/**
			 * Expects a group index that already has the favorites offset removed, since getChild
			 * indexes menuTypes directly.
			 */
			public void display(int group, int child, boolean highlight) {
				item = getChild(group, child);
				label.setText(item.itemName);
			}

			public Object object;
		}

		/**
		 * Binds itself to the list and hides the group indicator; groups start collapsed.
		 */
		public MyExpandableListAdapter(Activity context, ExpandableListView list) {
			_context = context;
			listview = list;
			listview.setAdapter(this);
			listview.setGroupIndicator(null);
			if (AppContext.selectedMenu != null) {
				for (int i = 0; i < this.getGroupCount(); i++) {
					listview.collapseGroup(i);
					if(i == 0 && hasFavorites()){
					}
				}
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (AppContext.selectedMenu != null) {
				for (int i = 0; i < this.getGroupCount(); i++) {
					listview.collapseGroup(i);
				}
			}
		}


		/**
		 * Uses groupPosition as a raw menuTypes index, with no favorites offset.
		 */
		public SiMenuItem getChild(int groupPosition, int childPosition) {
			SiMenuType menuType = AppContext.selectedMenu.menuTypes.get(groupPosition);
			return menuType.menuItems.get(childPosition);
		}

		/**
		 * Ids are just positions; hasStableIds reports them as stable.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * With favorites and 2 menu types, group 0 counts favorites, group 1 counts menuTypes[0]
		 * and group 2 counts menuTypes[1].
		 */
		public int getChildrenCount(int groupPosition) {
			if(hasFavorites() && groupPosition == 0){
				ArrayList<SiFavorite> previousOrders = AppContext.getFavorites();
				return previousOrders.size();
			}else{
				if(hasFavorites())groupPosition--;
				SiMenuType menuType = AppContext.selectedMenu.menuTypes.get(groupPosition);
				return menuType.menuItems.size();
			}
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			CellRendererView v;

			// The cast holds because this adapter creates every child row as a CellRendererView.
			if (convertView == null) {
				v = new CellRendererView();
				cells.add(v);
			} else {
				v = (CellRendererView) convertView;
			}
			if(hasFavorites() && groupPosition == 0){				
				ArrayList<SiFavorite> previousOrders = AppContext.getFavorites();
				SiFavorite  favorite = previousOrders.get(childPosition);
				try {
					new JSONObject(favorite.favoriteOrder);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				v.displayTitle(favorite.favoriteName);
				// Tags tell favorite rows ("Favorite" + index) apart from menu rows ("Row" +
				// index).
				v.setTag("Favorite" + childPosition);				
				v.object = favorite;
			}else{		
				// Removes the Favorites offset before CellRendererView.display calls getChild.
				if(hasFavorites())groupPosition--;
				v.display(groupPosition, childPosition, false);
				v.setTag("Row" + childPosition);				
			}
			// Clears focusability so that taps reach the list's click listeners.
			parent.setFocusable(false);
			v.setFocusable(false);
			return v;
		}

		public SiMenuType getGroup(int groupPosition) {
			return AppContext.selectedMenu.menuTypes.get(groupPosition);
		}

		/**
		 * With no menu there are no groups; 4 menu types plus favorites give 5.
		 */
		public int getGroupCount() {
			if (AppContext.selectedMenu == null) {
				return 0;
			} else {
				int groupsCount = AppContext.selectedMenu.menuTypes.size();
				if(hasFavorites()){
					groupsCount++;
				}
				return groupsCount;
			}
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v;

			if (convertView == null) {
				LayoutInflater vi = _context.getLayoutInflater();
				v = vi.inflate(R.layout.section_row_merchant, null);
			} else {
				v = convertView;
			}

			TextView tv = (TextView) v.findViewById(R.id.label);
			// The header text applies the same favorites offset as the child methods.
			if(hasFavorites() && groupPosition == 0){
				tv.setText("Favorites");				
			}else if(hasFavorites()){
				tv.setText(this.getGroup(groupPosition - 1).menuTypeName);
			}else{
				tv.setText(this.getGroup(groupPosition).menuTypeName);
			}
			tv.setFocusable(false);
			v.setFocusable(false);
			return v;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Adds the checkout button to mainpanel and stores the badge; onResume and priceUpdated depend
	 * on both fields.
	 */
	@Override
	public View createList(Activity activity) {
			
		View v = super.createList(activity);
		
		this.addToCartButton = this.getLayoutInflater().inflate(R.layout.checkout_now_button, null);
		this.cartCount = (TextView) this.addToCartButton.findViewById(R.id.cartCount);
		this.addToCartButton.setOnClickListener(this);
		this.mainpanel.addView(this.addToCartButton);
		mainpanel.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));
		return v;
	}

	@Override
	public void onClick(View v) {
		Intent ci = new Intent();
		ci.setClass(MenuListView.this, CheckoutListView.class);
		startActivity(ci);
	}

	/**
	 * Builds the ExpandableListView together with its header and the header's click handlers.
	 */
	@Override
	public ListView getListView(Activity activity) {
		
		ExpandableListView listview = new ExpandableListView(activity);
		
		this.expandableListView = listview;
		listview.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));
		this.setupEmptyGrabsFocus();
		this.innerTitle();
		expandableListView.setOnChildClickListener(this);
		// Returns true so groups never expand; it passes the menu-type index with the offset
		// removed, or 0 with isFavoritesMenu true for the Favorites group.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				
				boolean isFavoritesMenu = false;
				
				if(hasFavorites() && groupPosition == 0){
					isFavoritesMenu = true;
				}else if(hasFavorites()){
					groupPosition--;
				}
				
				Intent ci = new Intent();
				ci.putExtra("com.alrotec.activities.groupPosition", groupPosition);
				ci.putExtra("com.alrotec.activities.isFavoritesMenu", isFavoritesMenu);
				ci.setClass(context, MenuGroupListView.class);
				
				startActivity(ci);
				return true;
			}
		});
	    expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {
				Log.d("Alrotec MenuList", "On Group Collapse");				
			}
		});
	    
	    this.headerView = this.getLayoutInflater().inflate(R.layout.merchant_header, listview, false);
		this.merchantDetail = headerView.findViewById(R.id.merchant_detail_container);
		this.merchantDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent ci = new Intent();
				if(merchantInfo != null){
					ci.putExtra("com.alrotec.activities.merchantInfo", merchantInfo.toString());
				}
				ci.setClass(context, MerchantDetail.class);
				startActivity(ci);
			}
		});
		
		this.delivery = headerView.findViewById(R.id.delivery);
		// The delivery row opens AddressesActivity to choose a location.
		this.delivery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent ci = new Intent();
				ci.setClass(context, AddressesActivity.class);
				startActivity(ci);
			}
		});
		this.delivery.setVisibility(View.GONE);
		this.deliveryButton = headerView.findViewById(R.id.delivery_menu_button);
		// The delivery button is shown only when the merchant supports delivery.
		if (AppContext.selectedMerchantSupportsDelivery()) {
			this.deliveryButton.setVisibility(View.VISIBLE);
			this.deliveryButton.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// The loaded menu is dropped only when the mode really changes, so a fresh
					// menu is fetched for the new mode; tapping the current mode with a menu
					// loaded fetches nothing.
					if (!AppContext.isDelivery()) {
						AppContext.selectedMenu = null;
					}
					delivery.setVisibility(View.VISIBLE);
					AppContext.setDelivery(true);
					if (AppContext.selectedMenu == null) {
						MenuListView.this.service.getMerchantMenu(AppContext.selectedMerchant, false);
					}
				}
			});
		} else {
			this.deliveryButton.setVisibility(View.GONE);
		}
		
		this.takeoutButton = headerView.findViewById(R.id.takeout_menu_button);
		this.takeoutButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Mirror of the delivery handler: the menu is dropped and refetched only when
				// leaving delivery mode.
				if (AppContext.isDelivery()) {
					AppContext.selectedMenu = null;
				}
				delivery.setVisibility(View.GONE);
				AppContext.setDelivery(false);
				if (AppContext.selectedMenu == null) {
					MenuListView.this.service.getMerchantMenu(AppContext.selectedMerchant, false);
				}
			}
		});
		
	    // The header is added as not selectable.
	    listview.addHeaderView(headerView, null, false);		
		
		listview.setDivider(null);
		return listview;
	}
	
	@Override
	public String getTitleText() {
		// Stays "Error" unless this is a solo app, which uses the app name, or a merchant with a
		// non-null name exists, which uses its displayName.
		String name = "Error";
		if (AppContext.isSoloApp()) {
			name = getResources().getString(R.string.app_name);
		} else if (AppContext.selectedMerchant != null && AppContext.selectedMerchant.name != null) {
			name = AppContext.selectedMerchant.displayName;
		}
		return name;
	}

	@Override
	protected void bindListViewToAdapter(Activity ctx, ListView listview) {
		// The adapter attaches itself to the list in its constructor; the selection listener only
		// logs.
		expandableAdapter = new MyExpandableListAdapter(ctx, (ExpandableListView) listview);
		listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.w("Alrotec ", "Selected " + view.getClass());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.w("Alrotec ", "Nothing Selected");
			}
		});
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		// A favorite is loaded into the app state by index and checkout opens; a menu row's item
		// is wrapped in a new OrderedItem as currentItem for ModifyItemView.
		if(hasFavorites() && groupPosition == 0){
			AppContext.useFavoriteNumbered(childPosition);
    		Intent ci = new Intent();
    		ci.setClass(this, CheckoutListView.class);
    		startActivity(ci);
		}else{
			SiMenuItem item = ((MyExpandableListAdapter.CellRendererView) v).item;
			AppContext.currentItem = new OrderedItem(item);
			Intent ci = new Intent();
			ci.setClass(this, ModifyItemView.class);
			startActivity(ci);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Same path as a menu-item child click: read the item from the row view and open
		// ModifyItemView.
		SiMenuItem item = ((MyExpandableListAdapter.CellRendererView) v).item;
		AppContext.currentItem = new OrderedItem(item);
		Intent ci = new Intent();
		ci.setClass(this, ModifyItemView.class);
		startActivity(ci);
	}
}
