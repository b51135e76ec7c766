/*
 * Shows the cart before checkout as a vertical panel: a list whose header carries the notes and
 * promo button frames and a loyalty number field, then one row per cart item, then any upsell
 * rows, with a checkout button under the list. The cart, note, promo code and offer all live in
 * static AppContext fields. This screen reads and writes those fields and redraws the header and
 * button label from them through updateHeaderInformation and updateCartTotal. onCreate must build
 * the views through createList first, because both update methods dereference views assigned
 * there. Checkout needs a logged-in real user and, for delivery, a sub-total at least the
 * merchant's minimum.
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.alrotec.models.SiMenuItem;
import com.alrotec.models.SiModifierItem;
import com.alrotec.models.SiPromo;
import com.alrotec.models.SiUserSession;
import com.alrotec.widget.IcomoonBackgroundTextView;
import com.alrotec.widget.MessageEntryDialog;
import com.alrotec.widget.PromoPickerDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutListView extends SiBaseActivityListView implements ExpandableListView.OnChildClickListener, PromoPickerDialog.OnPromoSelectedListener, WebServiceDelegate
{
    boolean 					needsPhoneNumber = false;

    /**
     * Assigned in getListView from the inflated header. updateHeaderInformation dereferences
     * these, so it cannot run before getListView.
     */
    private View notesButtonFrame;
    private View promoButtonFrame;
    private TextView notesText;
    private TextView promoText;
    private EditText loyaltyNumber;
    /**
     * Assigned in createList. updateCartTotal dereferences it, so onResume depends on onCreate
     * having built the layout.
     */
    private Button checkoutButton;
	@Override
	public void onCartChanged() {

		// The adapter reads AppContext.currentCart live, so a data-set notification is enough to
		// redraw rows; the button label is refreshed separately.
		cartAdapter.notifyDataSetChanged();
		updateCartTotal();
	}
	Calendar nowContext;
	
	/**
	 * Registered as AppContext.gotValidOfferListener in onCreate, so the header is redrawn when
	 * AppContext reports a validated offer.
	 */
	private AppContext.NotifyListener onPromoValidatedListener = new AppContext.NotifyListener() {
		@Override
		public void onNotify() {
			updateHeaderInformation();
		}
	};

	private MessageEntryDialog.OnConfirmClickListener promoClickListener = new MessageEntryDialog.OnConfirmClickListener() {
		@Override
		public void onConfirmClick(DialogInterface dialog, CharSequence message) {
			// Validation runs through AppContext; the header is redrawn now and again when
			// gotValidOfferListener fires.
			AppContext.validatePromo(message.toString());
			updateHeaderInformation();
		}
	};

	private MessageEntryDialog.OnConfirmClickListener notesClickListener = new MessageEntryDialog.OnConfirmClickListener() {
		@Override
		public void onConfirmClick(
				DialogInterface dialog,
				CharSequence message) {
			// An empty entry stores null, so the header falls back to the plain "Notes" label.
			AppContext.note = TextUtils.isEmpty(message) ? null : message.toString();
			updateHeaderInformation();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		simpleRewardr = true;

        AppContext.track("CHECKOUT_SCREEN");

		setContentView(handleCheckoutSupport(createList(this)));
		setupTitleView();
		
		nowContext = Calendar.getInstance();

		// Replaces whatever listener was registered before; onDestroy clears it only while it is
		// still this one.
		AppContext.gotValidOfferListener = onPromoValidatedListener;

        View titleContainer = findViewById(R.id.RelativeLayout01);
        if (titleContainer != null) {
            // A listener that returns immediately makes taps on the title container do nothing on
            // this screen.
            titleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    return;
                }
            });
        }

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	public void onResume() {
		super.onResume();
        // Login state or cart contents may change while the login or modify screen is on top, so
        // the button label is rebuilt on each return.
        updateCartTotal();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared field is cleared if it still holds this screen's listener, so a later
		// validation does not reach a destroyed screen.
		if (AppContext.gotValidOfferListener == onPromoValidatedListener) {
			AppContext.gotValidOfferListener = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The favorite action appears only for a real logged-in user. Its action view must be an
        // IcomoonBackgroundTextView, and taps on its background view call showMakeFavorite.
        if (SiUserSession.isLoggedInWithRealUser()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.favorite_actions, menu);

            MenuItem item = menu.findItem(R.id.action_favorite_layout);
            if (item != null) {
                IcomoonBackgroundTextView favoriteMenuItem = (IcomoonBackgroundTextView) item.getActionView();
                favoriteMenuItem.backgroundView.setText(getResources().getString(R.string.icon_uni66_favorites));
                favoriteMenuItem.foregroundView.setTextColor(getResources().getColor(R.color.COLOR_FONT_ON_ACTION_ITEM));
                favoriteMenuItem.backgroundView.setTextColor(getResources().getColor(R.color.COLOR_BACKGROUND_ON_ACTION_ITEM));
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMakeFavorite();
                    }
                };
                favoriteMenuItem.backgroundView.setOnClickListener(listener);
            }
        }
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
	 * Left empty; the title is set by innerTitle during createList.
	 */
	@Override
	public void setupTitleView() {
	}
	
	@Override
	public void innerTitle()
	{
		setActionBarTitle(getTitleText());
	}
	
	@Override
	protected void bindListViewToAdapter(Activity ctx, ListView listview) {
        // Arrow indicators for the expanded and collapsed states
        StateListDrawable stateListOpen = new StateListDrawable();
        
        Path openPath = new Path();
        openPath.moveTo(0, 17);
        openPath.lineTo(14, 17);
        openPath.lineTo(7, 26);
        
        // PathShape scales the path from a 44 by 44 reference box to the drawable bounds, so the
        // triangle (0,17), (14,17), (7,26) points down.
        ShapeDrawable openShape = new ShapeDrawable(new PathShape(openPath, 44, 44));
        openShape.getPaint().setColor(getResources().getColor(R.color.fontColorOnBackground));
        openShape.invalidateSelf();
        
        stateListOpen.addState(new int[] { android.R.attr.state_expanded }, openShape);
        
        Path closePath = new Path();
        closePath.moveTo(2, 15);
        closePath.lineTo(12, 20);
        // This triangle (2,15), (12,20), (2,25) points right, for the collapsed state.
        closePath.lineTo(2, 25);

        ShapeDrawable closeShape = new ShapeDrawable(new PathShape(closePath, 44, 44));
        closeShape.getPaint().setColor(getResources().getColor(R.color.fontColorOnBackground));
        
        // An empty state set matches every state. StateListDrawable picks the first matching
        // entry, so this must come after the expanded entry.
        stateListOpen.addState(new int[] { }, closeShape);
        
        // A transparent ColorDrawable leaves rows with no divider line and no press
        // highlight.
        listview.setDivider(new ColorDrawable(Color.TRANSPARENT));              
        listview.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// The adapter constructor attaches itself to the list view.
		cartAdapter = new CheckoutListAdapter(ctx,listview);
	}

	CheckoutListAdapter cartAdapter;
	/**
	 * Row positions start after the list header. The first currentCart.size() rows are cart items,
	 * then come one upsell label and the upsell items. Example: 3 cart items and 2 upsells give 6
	 * rows; rows 0–2 are cart items, row 3 is the label, and rows 4–5 are upsells.
	 */
	private static class CheckoutListAdapter extends BaseAdapter {

		private Context _context;
		private Currency _currency;
		
		public CheckoutListAdapter(Context context, ListView listView) {
			_context = context;
			_currency = NumberFormat.getCurrencyInstance().getCurrency();
			listView.setAdapter(this);
		}

		// One label row plus one row per upsell item, or nothing when there are none
		private int rowCountForUpSellItems() {
			final int upsellItemCount = AppContext.availableUpsellItems().size();
			// Example: 2 upsell items give 3 rows; 0 items give 0, so no label is shown.
			return upsellItemCount == 0 ? 0 : upsellItemCount + 1;
		}

		@Override
		public int getCount() {
			return AppContext.currentCart.size() + rowCountForUpSellItems();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Wraps the upsell menu item in a new OrderedItem as currentItem and opens the modify
		 * screen. The cart itself is not touched here.
		 */
		private void modifyItem(String itemId) {
			SiMenuItem item = AppContext.selectedMenu.findMenuItemForId(itemId);
			AppContext.currentItem = new OrderedItem(item);

			AppContext.track("ADD_UPSELL");

			launchModifyActivity();
		}

		private void launchModifyActivity() {
			Intent modifyIntent = new Intent();
	        modifyIntent.setClass(_context, MerchantModifyItemView.class);
	        _context.startActivity(modifyIntent);
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			if (row < (AppContext.currentCart.size()))
			{
				View itemCell = convertView; 

				// The list mixes three layouts without declaring view types, so a recycled view is
				// reused only when its id is checkout_item_cell; upsell rows are replaced by a
				// fresh inflation.
				if (itemCell == null || itemCell.getId() != R.id.checkout_item_cell) {
					itemCell = LayoutInflater.from(_context).inflate(R.layout.checkout_item_cell, parent, false);
				}

				TextView nameLabel = (TextView) itemCell.findViewById(R.id.name);
				TextView priceLabel = (TextView) itemCell.findViewById(R.id.price);
				TextView descriptionLabel = (TextView) itemCell.findViewById(R.id.description);
			
				final OrderedItem orderedItem = AppContext.currentCart.get(row);
				String name = orderedItem.item.itemName;
	
				// Size and quantity are appended only when they add information. Example: a
				// two-size item bought twice reads "Latte - Large (2)".
				if (orderedItem.item.sizePrices.size() > 1) {
					name = name + " - " + orderedItem.sizePrice.sizeName;
				}
	
				int itemQuantity = orderedItem.getItemQuantity();
				if (itemQuantity > 1) {
					name += " (" + itemQuantity + ")";
				}
	
				descriptionLabel.setText(getDescription(orderedItem));
	
				nameLabel.setText(name);
	
				priceLabel.setText(orderedItem.pricingWordsWithCaching(true));
	
				// A tap edits the existing cart entry in place by making it currentItem. Upsell
				// taps, by contrast, create a new OrderedItem.
				itemCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppContext.currentItem = orderedItem;
						launchModifyActivity();
					}
				});

				// Returning true consumes the long press, so the click listener does not also open
				// the modify screen. Removal happens only after "Remove" is confirmed.
				itemCell.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						AlertDialog.Builder alert = AppContext.simpleAlertWithTitleAndMessage("Remove item", "Are you sure you wish to remove this item from your cart?", null, false);
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						alert.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppContext.removeItemFromCart(orderedItem);
							}
						});
						alert.show();
						return true;
					}
				});

				return itemCell;
			} else  {
				// Upsell rows follow the cart rows
				int realRow = row - AppContext.currentCart.size();

				View itemCell = convertView;
				// Upsell rows ignore convertView and are always inflated. realRow 0 is the label,
				// and realRow n shows upsell entry n-1.
				if (realRow == 0) {
					itemCell = LayoutInflater.from(_context).inflate(R.layout.upsell_label, parent, false);
				} else {

					final String itemId = AppContext.availableUpsellItems().get(realRow - 1);
					final SiMenuItem item = AppContext.selectedMenu.findMenuItemForId(itemId);

					itemCell = LayoutInflater.from(_context).inflate(R.layout.upsell_item, parent, false);
					TextView nameLabel = (TextView) itemCell.findViewById(R.id.name);
					nameLabel.setText("+ Add " + item.itemName);

					itemCell.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							modifyItem(itemId);
						}
					});
				}
				return itemCell;
			}
		}

		/**
		 * Joins the names of non-quantity-type modifiers with a positive quantity, then appends
		 * the note. Example: Cheese ×2, Onion ×1 and note "no salt" give "Cheese (2) / Onion - no
		 * salt". With no such modifiers, the note alone yields " - no salt".
		 */
		private String getDescription(OrderedItem orderedItem) {
			ArrayList<String> modifierNames = new ArrayList<String>();

			for (SiModifierItem modifierItem : orderedItem.modifierItems) {
				if (!modifierItem.isQuantityType() && modifierItem.getQuantity() > 0) {
					String name = modifierItem.modifierItemName;
					if (modifierItem.hasAParentModifierItem) {
	    				name = modifierItem.getParentChildCombinedName();
	    			}
	
	    			int quantity = modifierItem.getQuantity();
	    			if (quantity > 1) {
						name += " (" + quantity + ")";
					}
	    		
	    			modifierNames.add(name);
				}
			}

			String description = TextUtils.join(" / ", modifierNames);
			if (!TextUtils.isEmpty(orderedItem.note)) {
				description = description.concat(" - " + orderedItem.note);
			}
	
			return description;
		}

	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// groupPosition is used directly as the cart index. This path opens ModifyItemView, not
		// the MerchantModifyItemView used by row taps.
		OrderedItem orderedItem = AppContext.currentCart.get(groupPosition);

		AppContext.currentItem = orderedItem;
		
		AppContext.track("EDIT_ITEM");
    	
		Intent modifyIntent = new Intent();
        modifyIntent.setClass(this, ModifyItemView.class);
        startActivity(modifyIntent);

		return true;
	}

	public void onAddPromoClick(View v) {
		// Both entry dialogs open prefilled with the current AppContext value.
		showEntryDialog("Promo", AppContext.promoCode, promoClickListener);
	}

	public void onNotesClick(View v) {
		showEntryDialog("Notes", AppContext.note, notesClickListener);
	}

	private void showEntryDialog(CharSequence title, CharSequence offerMessage, MessageEntryDialog.OnConfirmClickListener confirmClickListener) {
		MessageEntryDialog messageDialog = new MessageEntryDialog(this, title, offerMessage);
		messageDialog.setOnConfirmClickListener(confirmClickListener);
		messageDialog.show();
	}

	private void showPromoDialog() {
		PromoPickerDialog promoDialog = new PromoPickerDialog(this);
		promoDialog.setOnPromoSelectedListener(this);
		promoDialog.show(AppContext.offer, AppContext.promoCode);
	}

	@Override
	public void onExistingPromoSelected(SiPromo promo) {
		// The typed promo code is cleared before the chosen offer is applied.
		AppContext.clearPromo();
		AppContext.selectOffer(promo);
	}

	private boolean needToValidatePromoCode = false;
    @Override
    public void onPromoCodeSelected(String code) {
    	AppContext.clearPromo();
		// An empty code only clears the promo and redraws the header. A non-empty code starts
		// validation, and the header updates through the registered listener.
		if (!TextUtils.isEmpty(code)) {
			AppContext.validatePromo(code);
		} else {
			updateHeaderInformation();
		}
    }

	public void onCheckoutClick(View v) {
		if (SiUserSession.isLoggedInWithRealUser()) {
			if (AppContext.isDelivery()) {
				// minimumOrder is a string. A non-numeric value makes parseFloat throw
				// NumberFormatException. Example: minimum "15.00" with a sub-total of 12.50 shows
				// "$15.00" and stops here.
				float deliveryMinimum = Float.parseFloat(AppContext.selectedMerchant.deliveryInfo.minimumOrder);

				if (AppContext.getSubTotal() < deliveryMinimum) {
					AppContext.simpleAlertWithTitleAndMessage("Minimum Order Not Met",
							String.format(
									"Delivery orders require a minimum sub-total of $%1.2f.\nPlease add additional items.",
									deliveryMinimum));
					AppContext.track("HIT_MINIMUM_WARNING");
					return;
				}
			}

			if (needToValidatePromoCode) {
            	validatePromoCode();
            }
			
            showCheckoutView();
		} else {
			Intent loginIntent = new Intent();
			loginIntent.setClass(this, Login.class);
			startActivity(loginIntent);
		}
	}

	public void showCheckoutView() {
        Intent checkoutIntent = new Intent();
        checkoutIntent.setClass(this, MerchantCheckoutView.class);
        startActivity(checkoutIntent);
	}

    private void updateCartTotal() {
        if (SiUserSession.isLoggedInWithRealUser()) {
            // The label changes with login state because the same button leads to Login when no
            // real user is signed in.
            checkoutButton.setText("Proceed to Checkout " + AppContext.getCartSubTotalWords());
        } else {
            checkoutButton.setText("Login to Proceed " + AppContext.getCartSubTotalWords());
        }
    }

	@Override
	public ListView getListView(Activity ctx) {
		listview = new ListView(ctx);
		// createList later replaces these params with a weight of 1.
		listview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		listview.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));


       // Inflating with the list as parent but not attaching keeps the header's layout params
       // valid for a list child.
       final View headerView = getLayoutInflater().inflate(R.layout.checkout_header, listview, false);
        headerView.findViewById(R.id.notesAndPromo).setVisibility(View.GONE);
        notesButtonFrame = headerView.findViewById(R.id.notesButtonFrame);
        promoButtonFrame = headerView.findViewById(R.id.promoButtonFrame);
        notesText = (TextView)headerView.findViewById(R.id.notesButtonText);
        promoText = (TextView)headerView.findViewById(R.id.promoButtonText);
        loyaltyNumber = (EditText)headerView.findViewById(R.id.loyaltyNumber);
        updateHeaderInformation();

		// Passing false makes the header unselectable. It is added here, before
		// bindListViewToAdapter sets the adapter, which older platform versions require.
		listview.addHeaderView(headerView, null, false);

		return listview;
	}

    private void updateHeaderInformation() {
        if (TextUtils.isEmpty(AppContext.note)) {
            notesButtonFrame.setBackgroundResource(R.drawable.button_bg);
            notesText.setText("Notes");
        } else {
            notesButtonFrame.setBackgroundResource(R.drawable.button_on_bg);
            notesText.setText(AppContext.note);
        }

        String promo = AppContext.promoCode;
        // When an offer description exists, it is shown instead of the raw code. Example: code
        // "SAVE10" with offer "10% off" shows "10% off".
        String offer = AppContext.offer == null ? null : AppContext.offer.description;
        if (TextUtils.isEmpty(promo) && TextUtils.isEmpty(offer)) {
            promoButtonFrame.setBackgroundResource(R.drawable.button_bg);
            promoText.setText("Add Promo");
        } else {
            if (!TextUtils.isEmpty(offer)) {
                promo = offer;
            }
            promoButtonFrame.setBackgroundResource(R.drawable.button_on_bg);
            promoText.setText(promo);
        }
    }

    private void validatePromoCode()
    {
    	// Results arrive in serviceSucceededWithObject or serviceFailedWithObject, because this
    	// activity is the delegate.
    	WebService ws = new WebService();
		ws.activityContext = this;
		ws.delegate = this;
		ws.validatePromoCode();
		needToValidatePromoCode = false;
    }
	
	@Override
	public View createList(Activity ctx) {
		// The order matters: getListView assigns the header views, and bindListViewToAdapter then
		// sets the adapter after the header exists.
		mainpanel = new LinearLayout(ctx);
		mainpanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mainpanel.setOrientation(LinearLayout.VERTICAL);
		
		innerTitle();
		mainpanel.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));

		listview = getListView(ctx);
		listview.setCacheColorHint(Color.TRANSPARENT);
		listview.setVerticalFadingEdgeEnabled(false);
		
		bindListViewToAdapter(ctx,listview);
		// A weight of 1 lets the list take the space left above the bottom button.
		listview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		mainpanel.addView(listview);

		View pickupTimeButton = getLayoutInflater().inflate(R.layout.pickup_time_button, null);
		// The checkout button lives inside the inflated pickup_time_button layout, which is added
		// below the list.
		checkoutButton = (Button) pickupTimeButton.findViewById(R.id.checkoutButton);
		mainpanel.addView(pickupTimeButton);
		
		return mainpanel;
	}
	@Override
	public void serviceFailedWithObject(Object object) {
	}

    @Override
    public void serviceSucceededWithObject(WebService service, Object object) {
    	
    	try {
		// The reply must be a JSONObject, or the cast throws. If either key is missing, the
		// JSONException is printed and the order count is not incremented.
		AppContext.getSession().pointsCurrent = ((JSONObject) object).getString("points_current");
		AppContext.getSession().pointsLifetime = ((JSONObject) object).getString("points_lifetime");
		AppContext.getSession().incrementTotalOrders();
		} catch (JSONException e) {
			e.printStackTrace();
		}

    }

	@Override
	public String getTitleText() {
		// The action bar title is the selected merchant's first address line.
		return AppContext.selectedMerchant.address1;
	}
	
}
