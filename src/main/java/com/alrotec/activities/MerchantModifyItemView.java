/*
 * Lets the user configure the order item held in AppContext.currentItem (size, modifier quantities
 * and a note) and add it to the cart for cash or loyalty points. An expandable list carries a
 * header with photo, name, description, size spinner and a mode toggle, plus an optional notes
 * footer. Its adapter shows either every allowed modifier group (customize mode) or only the
 * groups failing validation plus a "Current Selections" section (review mode). Every row cell is
 * kept in the shared cells list, and any quantity or size change re-renders all of them, which in
 * turn calls priceUpdated to refresh the button labels. Adding to the cart first validates each
 * allowed group, then writes the size and note back and closes the screen.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiAllowedModifierGroup;
import com.alrotec.models.SiModifierGroup;
import com.alrotec.models.SiModifierItem;
import com.alrotec.models.SiModifierSizeMap;
import com.alrotec.models.SiPhoto;
import com.alrotec.models.SiSizePrice;
import com.alrotec.widget.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class MerchantModifyItemView extends SiBaseActivityListView implements ExpandableListView.OnChildClickListener {
	/**
	 * Intent extra keys read by ChildModifiersView when onChildClick opens it for a parent
	 * modifier row.
	 */
	static final String GROUP_NAME = "GROUP_NAME";
	protected static final String MODIFIER_GROUP_ID = "MODIFIER_GROUP_ID";
	protected static final String PARENT_NAME = "PARENT_NAME";
	
	protected ModifierItemListAdapter expandableAdapter;
	Spinner sizeSpinner;
	private View paywithPointsButtons;
	/**
	 * Registry of every cell the adapter has created; the size spinner and the cell buttons loop
	 * over it to re-render all rows after a change.
	 */
	public ArrayList cells = new ArrayList<ModifierItemListAdapter.CellRendererView>();
	private Button priceButton;
	private Button pointsButton;
	EditText notes;
	View addToCartButton;
	/**
	 * True shows every allowed modifier group with editing controls; false shows only invalid
	 * groups plus the current selections.
	 */
	protected boolean advanced = false;

	private View toggleButton;
	private View iconEdit;
	private View iconCheck;
	private TextView toggleButtonText;
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Customize mode is on from the start, which matches the "Review Item" toggle label set at
        // the end of setupHeaderView.
        advanced = true;

        setContentView(createList(this));
        setupTitleView();
        AppContext.track("VIEW_ITEM_DETAIL");

        // Needs priceButton and pointsButton, which createList assigns inside the setContentView
        // call above, so this must come after it.
        priceUpdated();
        // An item with nothing to configure, not yet in the cart and with no points choice is
        // added straight away; addToCart calls finish, so the screen closes at once.
        if (AppContext.currentItem.item.hasNoConfigurationOptions() && !AppContext.currentItemIsInCart() && ! this.shouldOfferPayWithPoints()) {
	        this.addToCart(false);
	        Toast.makeText(this, AppContext.currentItem.item.itemName + " added to cart", Toast.LENGTH_SHORT).show();
        }
    }
    
    
    @Override
	public void onResume() {
		super.onResume();
		// The current item is shared through AppContext, so quantities changed elsewhere, such as
		// on the child modifier screen started from onChildClick, are reflected in the prices and
		// rows on return.
		priceUpdated();
		this.expandableAdapter.notifyDataSetChanged();
	}


	@Override
	protected void bindListViewToAdapter(Activity activity, ListView listview) {
		this.expandableAdapter = new ModifierItemListAdapter((MerchantModifyItemView) activity, (ExpandableListView) listview);
		((ExpandableListView) listview).setOnChildClickListener(this);
	}

	@Override
	public ListView getListView(Activity activity) {
		final ExpandableListView listview = new ExpandableListView(activity);
		listview.setBackgroundColor(this.getResources().getColor(R.color.YUM_BACKGROUND_COLOR));
		// Returning true consumes the click, so the default toggle never collapses a group;
		// together with the collapse listener below, every group stays expanded.
		listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				Log.d("Alrotec MenuList", "On Group Click");
				listview.expandGroup(groupPosition);
				return true;
			}

		});

		listview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				Log.d("Alrotec MenuList", "On Group Collapse");
				// Re-expands straight away, so groups cannot be closed.
				listview.expandGroup(groupPosition);
			}

		});

        // Must run before the list is returned; it also builds the size spinner and the notes
        // field that addToCart later reads.
        setupHeaderView(listview);
        
		listview.setDivider(null);
         
        advanced = true;
		
		return listview;
	}

	/**
	 * Fills the header from the current item, wires the mode toggle and size spinner, and attaches
	 * the notes footer unless the hides_notes resource is true. The notes EditText is taken from
	 * the footer in both cases, so addToCart can always read it; when the footer is hidden it
	 * simply holds the item's existing note.
	 */
	protected void setupHeaderView(ExpandableListView listview) {
		View header = this.getLayoutInflater().inflate(R.layout.order_detail_headerx, null);

		WebImageView menuItemImageView = ((WebImageView) header.findViewById(R.id.menuItemImageView));
		SiPhoto photo = null;
		// A large photo is only looked up when the item has at least one photo; otherwise the
		// image view is hidden.
		if (AppContext.currentItem.item.photos != null && AppContext.currentItem.item.photos.size() > 0)
			photo = AppContext.currentItem.item.largePhoto();
		if (photo != null) {
			menuItemImageView.setPlaceholderImage(R.drawable.menu_item_placeholder_large);
			menuItemImageView.setImageUrl(photo.url);
			menuItemImageView.setVisibility(View.VISIBLE);
		} else {
			menuItemImageView.setVisibility(View.GONE);
		}
		
		TextView name = (TextView) header.findViewById(R.id.menuItemName);
		name.setText(AppContext.currentItem.item.itemName);

		TextView description = (TextView) header.findViewById(R.id.description);
		description.setText(AppContext.currentItem.item.description);

		listview.addHeaderView(header);
		
		View footer = this.getLayoutInflater().inflate(R.layout.order_detail_footer, null);
		if (!getResources().getBoolean(R.bool.hides_notes)) {
			listview.addFooterView(footer);
		}
		toggleButton = header.findViewById(R.id.toggleButton);
		toggleButtonText = (TextView) toggleButton.findViewById(R.id.toggleButtonText);
		iconEdit = header.findViewById(R.id.iconEdit);
		iconCheck = header.findViewById(R.id.iconCheck);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flipping the mode changes which sections exist, so the filtered lists are
				// rebuilt before the adapter is told to redraw.
				advanced = ! advanced;
				if (advanced) {
					AppContext.track("BUTTON_CUSTOMIZE");
					toggleButtonText.setText("Review Item");
					iconCheck.setVisibility(View.VISIBLE);
					iconEdit.setVisibility(View.GONE);
				} else {
					AppContext.track("BUTTON_REVIEW");
					toggleButtonText.setText("Customize this item");
					iconCheck.setVisibility(View.GONE);
					iconEdit.setVisibility(View.VISIBLE);
				}
				expandableAdapter.setupFilteredList();
				expandableAdapter.notifyDataSetChanged();
			}
		});
		setupSizeSpinner(header);
		
		notes = (EditText) footer.findViewById(R.id.notes);
		notes.setImeOptions(EditorInfo.IME_ACTION_DONE);
		if (AppContext.currentItem.note != null)
			notes.setText(AppContext.currentItem.note);
		// Initial label and icons match the starting customize mode set in onCreate and
		// getListView.
		toggleButtonText.setText("Review Item");
		iconCheck.setVisibility(View.VISIBLE);
		iconEdit.setVisibility(View.GONE);
	}


	/**
	 * Spinner positions match sizePrices indices one to one because getSizes builds its array in
	 * list order, which the selection listener and addToCart both rely on.
	 */
	private void setupSizeSpinner(View header) {
		sizeSpinner = (Spinner) header.findViewById(R.id.sizeSpinner);
        String[] sizes = getSizes();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(adapter);
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Stores the chosen size on the current item, refreshes the prices and re-renders
				// every cell, since modifier add-on prices are looked up per size.
				SiSizePrice sizePrice = AppContext.currentItem.item.sizePrices.get(sizeSpinner.getSelectedItemPosition());
				AppContext.currentItem.setSizePrice(sizePrice);
				priceUpdated();
		        for (Object object : MerchantModifyItemView.this.cells) {
					ModifierItemListAdapter.CellRendererView cell = (ModifierItemListAdapter.CellRendererView) object;
					cell.reDisplay();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
        
        // Preselects the item's current size; this can also fire the listener above.
        sizeSpinner.setSelection(getCurrentSizePosition());
        
        // With a single size there is nothing to choose, so the whole spinner wrapper is hidden.
        if (sizes.length == 1) {
        	header.findViewById(R.id.sizeSpinnerWrapper).setVisibility(View.GONE);
        }
	}

	/**
	 * Finds the current size in the item's size list; if it is not there (indexOf gives -1), the
	 * first size is used, e.g. an unmatched size maps to position 0.
	 */
	private int getCurrentSizePosition() {
		int i = AppContext.currentItem.item.sizePrices.indexOf(AppContext.currentItem.getSizePrice());
		if (i < 0) i = 0;
		return i;
	}

	/**
	 * Builds the spinner labels in sizePrices order, using "Default" for a size with no name.
	 */
	private String[] getSizes() {
		String[] sizes = new String[AppContext.currentItem.item.sizePrices.size()];
		int i = 0;
		for (SiSizePrice price : AppContext.currentItem.item.sizePrices) {
			String name = price.sizeName;
			if (name == null) name = "Default";
			sizes[i++] = name;
		}
		return sizes;
	}
	
    @Override
    public View createList(Activity activity) {
        // The buttons bar is appended to mainpanel after the base list is built.
        View v = super.createList(activity);
        paywithPointsButtons = this.getLayoutInflater().inflate(R.layout.pay_with_points_buttons, null);
        priceButton = (Button) paywithPointsButtons.findViewById(R.id.priceButton);
        priceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both buttons add only after every modifier group passes validation; the price
				// button pays normally and the points button pays with points.
				if (itemIsComplete()) {
					MerchantModifyItemView.this.addToCart(false);
				}
			}
		});
        pointsButton = (Button) paywithPointsButtons.findViewById(R.id.pointsButton);
        pointsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemIsComplete()) {
					MerchantModifyItemView.this.addToCart(true);
				}
			}
		});
        
        // Needs paywithPointsButtons and pointsButton assigned above, since it toggles their
        // visibility.
        this.configureAddToOrderButtons();
        
        mainpanel.addView(paywithPointsButtons);
        return v;
    }

    /**
     * Asks the current item for a validation message for each allowed modifier group and collects
     * the non-null ones. If any exist, they are joined with a blank line after each (e.g. "A" and
     * "B" give "A\n\nB\n\n"), shown in one alert, and false is returned.
     */
    private boolean itemIsComplete() {
    	ArrayList<String> errorMessages = new ArrayList<String>();
    	for (Iterator iterator = AppContext.currentItem.item.allowedModifierGroups.iterator(); iterator.hasNext();) {
			SiAllowedModifierGroup allowedModifierGroup = (SiAllowedModifierGroup) iterator.next();
			String errorMessage = AppContext.currentItem.validationErrorMessageForAllowedModifierGroup(allowedModifierGroup);
			if (errorMessage != null) {
				errorMessages.add(errorMessage);
			}
		}
    	boolean isComplete;
		if (errorMessages.size() > 0) {
			String listString = "";
			for (Iterator iterator = errorMessages.iterator(); iterator.hasNext();) {
				String s = (String) iterator.next();
				listString = listString + s + "\n\n";
			}
			AppContext.track("ITEM_ERROR");
			AppContext.simpleAlertWithTitleAndMessage("Sorry, item not complete.", listString, this);
			isComplete = false;
    	} else {
    		isComplete = true;
    	}
		return isComplete;
	}

	/**
	 * The spinner position is read again here so the stored size matches the visible choice even
	 * if the selection listener has not run. Size and note are written before the cart call so the
	 * cart entry carries them, and finish then closes the screen.
	 */
	private void addToCart(boolean usePoints) {
		SiSizePrice sizePrice = AppContext.currentItem.item.sizePrices.get(sizeSpinner.getSelectedItemPosition());
		AppContext.currentItem.setSizePrice(sizePrice);		
		AppContext.currentItem.note = notes.getText().toString();		
		AppContext.track("ADD_ITEM");
		AppContext.addCurrentItemToCart(usePoints);
		finish();
	}
	

	/**
	 * Refreshes the points button's visibility and both button labels from the current item's
	 * totals; cells call it on every re-render.
	 */
	public void priceUpdated() {
		this.configureAddToOrderButtons();
		// Formats the total with two decimals, e.g. 4.5 becomes "$4.50".
		priceButton.setText(String.format("$%1.2f", AppContext.currentItem.totalPrice(false)));
		pointsButton.setText(AppContext.currentItem.pointsWords());

		TextView addOn = (TextView) findViewById(R.id.addOnAmount);
		if (addOn != null) {
			// Switches the item to points mode only long enough to price what remains payable in
			// cash, then restores the saved flag so the item's real payment mode is unchanged.
			boolean saved = AppContext.currentItem.getUsingPoints();
			AppContext.currentItem.setUsingPoints(true);
			addOn.setText(String.format("+ $%1.2f (Add-on)", AppContext.currentItem.totalPrice(false)));
			AppContext.currentItem.setUsingPoints(saved);
		}

		View addOnView = findViewById(R.id.addOns);
		if (AppContext.currentItem.hasAddons()) {
			addOnView.setVisibility(View.VISIBLE);
		} else {
			addOnView.setVisibility(View.GONE);
		}
	}


	@Override
	public String getTitleText() {
		return "Item Detail";
	}


    /**
     * Points are offered only when the app supports them, the session has brand loyalty data, the
     * item's size costs more than zero points and the balance covers it; e.g. a 50-point item with
     * 40 points available is not offered.
     */
    private boolean shouldOfferPayWithPoints() {
		boolean showPayWithPointsButton = false;
		int itemPoints = AppContext.currentItem.sizePrice.getPoints();
		if (AppContext.supportsPayWithPoints() && AppContext.getSession().brandLoyalty != null) {
			if (itemPoints > 0 && AppContext.getSession().brandLoyalty.getLoyaltyPoints() >= itemPoints) {
				showPayWithPointsButton = true;
			} else {
				showPayWithPointsButton = false;
			}
		}
		return showPayWithPointsButton;
	}
	
    
	/**
	 * Maps the item's modifier groups onto expandable-list sections; which sections and rows exist
	 * depends on the activity's advanced flag.
	 */
	public class ModifierItemListAdapter extends BaseExpandableListAdapter {

		private MerchantModifyItemView _context;
		private ExpandableListView expandableListView;
		/**
		 * Review-mode data rebuilt by setupFilteredList: selected items from valid groups, ids of
		 * failing groups in allowed-group order, and all the item's modifier entries for each
		 * failing group.
		 */
		protected ArrayList<SiModifierItem> filteredList = new ArrayList<SiModifierItem>();
		protected ArrayList <String> invalidModifierGroups = new ArrayList<String>();
		protected Hashtable<String,ArrayList<SiModifierItem>> invalidModifierItems = new Hashtable<String,ArrayList<SiModifierItem>>();

		protected HashMap<String, ArrayList<SiModifierItem>> parentToChildModifiers = new HashMap<String, ArrayList<SiModifierItem>>();

		public ModifierItemListAdapter() {
			
		}
		/**
		 * The list view is stored before setupFilteredList runs, because that method expands
		 * groups through it.
		 */
		public ModifierItemListAdapter(MerchantModifyItemView activity, ExpandableListView listview) {
	    	super();
	        _context = activity;
	        expandableListView = listview;
	        listview.setAdapter(this);
	        listview.setGroupIndicator(null);
	        setupFilteredList();
	        for (int i = 0; i < this.getGroupCount(); i++) {
				listview.expandGroup(i);
			}
	    }
			
		
		/**
		 * A row with a parent modifier is labelled by its parent. If any children are chosen, they
		 * are listed after the parent name, e.g. "Toppings - Onion, Cheese (2)": each child adds "
		 * name," or " name (n),", and the last comma is cut off. With none chosen, the label is a
		 * space followed by the parent name.
		 */
		protected String getLabelText(SiModifierItem modifierItem) {
			String labelText;
			if (modifierItem.hasAParentModifierItem) {
				int quantity = AppContext.currentItem.getQuantityForParentsWithName(modifierItem.parentModifierName);
				if (quantity > 0) {
					StringBuffer text = new StringBuffer();
					
					text.append(modifierItem.parentModifierName + " -");
					ArrayList<SiModifierItem> modifierItems = AppContext.currentItem.getModifierItemsWithParentNamed(modifierItem.parentModifierName);
					for (SiModifierItem modItem : modifierItems) {
						if (modItem.getQuantity() > 0) {
							if (modItem.getQuantity() == 1) {
								text.append(" " + modItem.childModifierName + ",");
							} else {
								text.append(String.format(" %s (%d),", modItem.childModifierName, modItem.getQuantity()));
							}
						}
					}
					labelText = text.toString();
					labelText = labelText.substring(0, labelText.length() - 1);
				} else {
					labelText = " " + modifierItem.parentModifierName;
				}

			} else {
				labelText = modifierItem.modifierItemName;
			}
			return labelText;
		}

		/**
		 * Each group that fails validation becomes an invalid group. Items with quantity above
		 * zero in valid groups go to the current-selections list, and every item of an invalid
		 * group, whatever its quantity, goes to that group's bucket. Zero-quantity items of valid
		 * groups are left out.
		 */
		private void setupFilteredList() {

			filteredList = new ArrayList<SiModifierItem>();
			invalidModifierGroups = new ArrayList<String>();
			invalidModifierItems = new Hashtable<String,ArrayList<SiModifierItem>>();
			parentToChildModifiers = new HashMap<String, ArrayList<SiModifierItem>>();
			
			OrderedItem orderedItem = AppContext.currentItem;
			for (Iterator iterator = AppContext.currentItem.item.allowedModifierGroups.iterator(); iterator.hasNext();) {
				SiAllowedModifierGroup group = (SiAllowedModifierGroup) iterator.next();

				String validationErrorMessageForAllowedModifierGroup = orderedItem.validationErrorMessageForAllowedModifierGroup(group );
				if (validationErrorMessageForAllowedModifierGroup != null) {
					invalidModifierGroups.add(group.modifierGroupId);
				}
			}

			for (Iterator iterator = orderedItem.modifierItems.iterator(); iterator.hasNext();) {
				SiModifierItem modifierItem = (SiModifierItem) iterator.next();
				if (modifierItem.getQuantity() > 0 && !invalidModifierGroups.contains(modifierItem.modifierGroupId)) {
					filteredList.add(modifierItem);
				} else if (invalidModifierGroups.contains(modifierItem.modifierGroupId)) {
					ArrayList<SiModifierItem> items = invalidModifierItems.get(modifierItem.modifierGroupId);
					if (items == null) {
						items = new ArrayList<SiModifierItem>();
						invalidModifierItems.put(modifierItem.modifierGroupId, items);
					}
					items.add(modifierItem);
				}
			}
			
			// The group count may have changed with the rebuilt lists, so every section is
			// expanded again.
			for (int i = 0; i < this.getGroupCount(); i++) {
				expandableListView.expandGroup(i);
			}

		}

		/**
		 * In review mode, sections 0 to n-1 are the n invalid groups and section n is the current
		 * selections. In customize mode, a section is the matching allowed group's items. When
		 * that group's first item has a parent, the list is cut to the first item for each parent
		 * name, e.g. Pizza/Small, Pizza/Large, Salad/Small gives two rows, Pizza and Salad.
		 */
		protected ArrayList<SiModifierItem> itemsForSection(int section) {
			ArrayList<SiModifierItem> items;
			if (!advanced) {
				if (section == invalidModifierGroups.size()) {
					items = filteredList;
				} else {
					items = invalidModifierItems.get(invalidModifierGroups.get(section));
				}
			} else {
				SiModifierGroup modifierGroup = modifierGroupForSection(section);
				items = modifierGroup.modifierItems;
				// for a parent/child modifier group keep only one item per parent name
				if (items.size() > 0) { 
					SiModifierItem firstItem = items.get(0);
					if (firstItem.hasAParentModifierItem) {
						ArrayList<SiModifierItem> trimedItems = new ArrayList<SiModifierItem>();
						ArrayList<String> names = new ArrayList<String>();
						for (SiModifierItem modifierItem : items) {
							String name = modifierItem.parentModifierName;
							if (!names.contains(name)) {
								trimedItems.add(modifierItem);
								names.add(name);
							}
						}
						items = trimedItems;
					}
				}
			}
			return items;
		}
		
		protected SiModifierGroup modifierGroupForSection(int section) {
			SiAllowedModifierGroup allowedModifierGroup = allowedModifierGroupForSection(section);
			return allowedModifierGroup.getModifierGroup();
		}
		
		

		/**
		 * Rows come from the group definition, but quantities must be read and changed on the
		 * current item's own entries, so the matching entry with the same group id and item id is
		 * returned; null if there is none.
		 */
		protected SiModifierItem modifierItemForSectionAndRow(int section,
				int row) {
			ArrayList<SiModifierItem> items = itemsForSection(section);
			SiModifierItem modifierItem = items.get(row);			
			for (Iterator<SiModifierItem> iterator = AppContext.currentItem.modifierItems.iterator(); iterator
					.hasNext();) {
				SiModifierItem item = iterator.next();
				if (item.modifierGroupId.equals(modifierItem.modifierGroupId)) {
					if (item.modifierItemId.equals(modifierItem.modifierItemId)) {
						return item;
					}
				}
			}
			return null;
		}
		
		/**
		 * Section index equals the index in allowedModifierGroups, so this only matches sections
		 * in customize mode.
		 */
		private SiAllowedModifierGroup allowedModifierGroupForSection(int section) {
			ArrayList<SiAllowedModifierGroup> groups = AppContext.currentItem.item.allowedModifierGroups;
			return groups.get(section);
		}
		
		
		  @Override
	        public Object getChild(int groupPosition, int childPosition) {
			  // Children are resolved through modifierItemForSectionAndRow instead.
			  return null;
	        }

	        @Override
	        public long getChildId(int groupPosition, int childPosition) {
	            return childPosition;
	        }

	        @Override
	        public int getChildrenCount(int groupPosition) {
	            return itemsForSection(groupPosition).size();
	        }

	        protected CellRendererView getCellRendererView() {
	        	CellRendererView cell = new CellRendererView();
	        	cell.plainMode = true;
	        	return cell;
	        }

	        @Override
	        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	                View convertView, ViewGroup parent) {
	            CellRendererView cell = null;
	            // Only newly created cells are registered in the shared cells list; a recycled
	            // view is already in it.
	            if (convertView == null) {
	                cell = getCellRendererView();
	                _context.cells.add(cell);
	            } else {
	                cell = (CellRendererView) convertView;
	            }
	            SiModifierItem modifierItem = modifierItemForSectionAndRow(groupPosition, childPosition);
	            // Rows of a failing group always show editing controls, even in review mode, so
	            // the user can fix them.
	            if (invalidModifierGroups.contains(modifierItem.modifierGroupId)) {
	            	cell.advanced = true;
	            } else {
	            	cell.advanced = advanced;
	            }
	            // The third argument (selected) is always false here.
	            cell.display(groupPosition, childPosition, false);
	            return cell;
	        }

	        @Override
	        public int getGroupCount() {
	        	int sections;
				// E.g. with two invalid groups, review mode has three sections, the last being
				// "Current Selections".
				if (advanced) {
					sections = AppContext.currentItem.item.allowedModifierGroups.size();
				} else {
					sections = invalidModifierGroups.size() + 1;
				}
                return sections;
	        }

	        @Override
	        public long getGroupId(int groupPosition) {
	            return groupPosition;
	        }

	        @Override
	        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	                ViewGroup parent) {
	        	View v;
                if (convertView == null) {
                    LayoutInflater vi =_context.getLayoutInflater();
                    v = vi.inflate(R.layout.section_row, null);
                } else {
                    v = convertView;
                }				

				TextView label = (TextView) v.findViewById(R.id.label);
				label.setText(getLabelNameForSection(groupPosition));
	            return v;
	        }
	        
	        
			/**
			 * In review mode, an invalid group's display name is found by id among the allowed
			 * groups; if none matches, the label stays empty.
			 */
			protected String getLabelNameForSection(int groupPosition) {
				
				String labelName = "";
				if (advanced) {
					labelName = this.allowedModifierGroupForSection(groupPosition).displayName;
				} else {
					if (groupPosition == invalidModifierGroups.size()) {
						labelName = "Current Selections";
					} else {
						String groupId = invalidModifierGroups.get(groupPosition);
						for (Iterator iterator = AppContext.currentItem.item.allowedModifierGroups.iterator(); iterator.hasNext();) {
							SiAllowedModifierGroup group = (SiAllowedModifierGroup) iterator.next();
							if (groupId.equals(group.modifierGroupId)) {
								labelName = group.displayName;
							}
						}
					}
				}
				return labelName;
			}			

	        public boolean isChildSelectable(int groupPosition, int childPosition) {
	            return true;
	        }

	        /**
	         * Ids are plain positions from getGroupId and getChildId.
	         */
	        @Override
	        public boolean hasStableIds() {
	            return true;
	        }

	        
	        /**
	         * One modifier row. It renders its item's label, add-on price and quantity, and its
	         * add, delete and check buttons change the current item's quantities and then
	         * re-render every registered cell.
	         */
	        public class CellRendererView extends LinearLayout {

	    		private TextView label;
	    		private View addButton;
	    		private View checkButton;
	    		private View deleteButton;
	    		private SiModifierItem item;
				private TextView quantityLabel;
				/**
				 * Set by getCellRendererView; in customize mode, parent rows in plain mode show
				 * only the quantity and no buttons.
				 */
				public boolean plainMode;
				public boolean advanced;

	    		public CellRendererView() {
	    			super(_context);
	    			_createUI();
	    		}

	    		private void _createUI() {
	    			View v = _context.getLayoutInflater().inflate(R.layout.modifier_item, null);
	    			addView(v);
	    		}

	    		/**
	    		 * Recomputes the label style, price and controls for the cell's item. It needs
	    		 * display to have run first, so the item and views are set.
	    		 */
	    		public void reDisplay() {
	    			boolean canIncrementModifierItem = AppContext.currentItem.canIncrementModifierItem(item);

	    			int labelStyle = R.style.LabelOnRowBackground_MODIFIERITEMTEXT;
	    			int extraStyle = R.style.LabelOnRowBackground_MODIFIERITEMEXTRA;
	    			// A single-choice option (maximum 1) with a visible check box, not chosen and
	    			// unable to be added, is shown in the unavailable styles.
	    			if (checkButton.getVisibility() == View.VISIBLE && !canIncrementModifierItem && item.getQuantity() == 0
	    					&& item.getMaximum() == 1) {
	    				labelStyle = R.style.LabelOnRowBackground_MODIFIERITEMTEXTUNAVAILABLE;
	    				extraStyle = R.style.LabelOnRowBackground_MODIFIERITEMEXTRAUNAVAILABLE;
	    			}

					String labelText = getLabelText(item);
					String extraText = null;

	    			// The add-on price depends on the current size. With no price map, only the
	    			// plain label is set; the quantity label, the price buttons and the button
	    			// states are refreshed only in the branch below.
	    			SiModifierSizeMap map = item.modSizePriceIdForSizeId(AppContext.currentItem.getSizePrice().sizeId);
	    			if (map == null) {
	    				label.setText(labelText, TextView.BufferType.SPANNABLE);
						label.invalidate();
	    			} else { // Add the price to the label
	    				String modifierPrice = map.modifierPrice;
	    				try {
	    					// Parsed only to test for a positive amount; the raw string is shown,
	    					// e.g. "0.50" gives " + $0.50". Zero or unparseable prices add no
	    					// suffix.
	    					double price = Double.parseDouble(modifierPrice);
	    					if (price > 0) {
	    						StringBuilder sb = new StringBuilder();
	    						sb.append(" + $");
								sb.append(modifierPrice);
								extraText = sb.toString();
	    					}
	    				} catch (NumberFormatException e) {
	    				}
						StringBuilder sb = new StringBuilder();
						if (labelText != null) {
							sb.append(labelText);
						}
						if (extraText != null) {
							sb.append(extraText);
						}
						SpannableString text = new SpannableString(sb.toString());
						// Label and suffix each get their own style; e.g. "Cheese" + " + $0.50"
						// styles 0..6 and 6..14.
						int labelLength = 0;
						if (labelText != null) {
							labelLength = labelText.length();
							if (labelLength > 0) {
								text.setSpan(new TextAppearanceSpan(getContext(), labelStyle), 0, labelLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
						if (extraText != null) {
							int extraLength = extraText.length();
							if (extraLength > 0) {
								int start = 0;
								int end = extraLength;
								if (labelLength > 0) {
									start = labelLength;
									end += labelLength;
								}
								text.setSpan(new TextAppearanceSpan(getContext(), extraStyle), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
						label.setText(text, TextView.BufferType.SPANNABLE);
						label.invalidate();

		    			StringBuilder quantityText = new StringBuilder();
						// Shows e.g. "2x" for a quantity of 2 and nothing for zero.
						if (item.getQuantity() > 0)
							quantityText.append(item.getQuantity()).append("x");
						quantityLabel.setText(quantityText.toString());
		    			quantityLabel.invalidate();

		    			_context.priceUpdated();

		    			setupButtonToggle();
	    			}

	    		}

	    		/**
	    		 * Binds the cell to the row's item and picks which controls show. In customize
	    		 * mode, rows default to +/- buttons with a quantity. Single-choice rows (item or
	    		 * group maximum below 2) get a check box instead, and parent rows in plain mode
	    		 * show only the quantity. Review mode hides every button.
	    		 */
	    		public void display(int groupPosition, int childPosition, boolean selected) {
			            label = (TextView) findViewById(R.id.label);
			            quantityLabel = (TextView) findViewById(R.id.quantity);
			            item = modifierItemForSectionAndRow(groupPosition, childPosition); 
			            
						// The buttons are looked up only once per cell; label, quantity and item
						// are refreshed on every bind, since recycled cells show other rows.
						if (addButton == null || deleteButton == null || checkButton == null) {
							addButton = findViewById(R.id.addButtonImage);
							deleteButton = findViewById(R.id.deleteButtonImage);
							checkButton = findViewById(R.id.checkButtonImage);

						}
						
						if (advanced) {
							addButton.setVisibility(View.VISIBLE);
							deleteButton.setVisibility(View.VISIBLE);
							quantityLabel.setVisibility(View.VISIBLE);
							checkButton.setVisibility(View.GONE);
							if (item.getMaximum() < 2 || item.groupMaxAllowed() < 2) {
								addButton.setVisibility(View.GONE);
								deleteButton.setVisibility(View.GONE);
								checkButton.setVisibility(View.VISIBLE);
								quantityLabel.setVisibility(View.GONE);
							}
							if (item.hasAParentModifierItem && plainMode) {
								addButton.setVisibility(View.GONE);
								deleteButton.setVisibility(View.GONE);
								checkButton.setVisibility(View.GONE);
								quantityLabel.setVisibility(View.VISIBLE);
							}

						} else {
							addButton.setVisibility(View.GONE);
							deleteButton.setVisibility(View.GONE);
							checkButton.setVisibility(View.GONE);
						}
						
						reDisplay();
						setupButtonToggle();

						// Listeners are set again on each bind and read the cell's item field at
						// click time, so a recycled cell acts on its current row.
						addButton.setOnClickListener(new OnClickListener() {
	    			    	@Override
	    			    	public void onClick(View v) {
	    			    		if (AppContext.currentItem.canIncrementModifierItem(item)) {
	    			    			AppContext.currentItem.incrementModifierItem(item);
		    				        for (Object object : _context.cells) {
		    		    				CellRendererView cell = (CellRendererView) object;
		    		    				cell.reDisplay();
		    		    			}
	    			    		}
	    			    	}
						});
						deleteButton.setOnClickListener(new OnClickListener() {
	    			    	@Override
	    			    	public void onClick(View v) {
	    			    		AppContext.currentItem.decrementModifierItem(item);
	    				        for (Object object : _context.cells) {
	    		    				CellRendererView cell = (CellRendererView) object;
	    		    				cell.reDisplay();
	    		    			}
	    			    	}
						});

                        // The check box's selected state, kept equal to "quantity above zero" by
                        // setupButtonToggle, decides whether a tap removes or adds the item;
                        // adding is skipped when the item cannot be increased.
                        checkButton.setOnClickListener(new OnClickListener() {
	    			    	@Override
	    			    	public void onClick(View v) {
	    			    		if (v.isSelected()) {
	    			    			v.setSelected(false);
    			    				AppContext.currentItem.decrementModifierItem(item);
		    				        for (Object object : _context.cells) {
		    		    				CellRendererView cell = (CellRendererView) object;
		    		    				cell.reDisplay();
		    		    			}
	    			    		} else {
			    			    	if (AppContext.currentItem.canIncrementModifierItem(item)) {
			    			    			v.setSelected(true);
			    			    			AppContext.currentItem.incrementModifierItem(item);
			    		    		        for (Object object : _context.cells) {
			    		    				CellRendererView cell = (CellRendererView) object;
			    		    				cell.reDisplay();
			    		    			}
	    			    			}
	    			    	}
	    			    	}
						});
	    		}
				
	    		/**
	    		 * Selected and enabled states follow whether the item's quantity is above zero.
	    		 */
	    		private void setupButtonToggle() {
	    			boolean enabled = item.getQuantity() > 0;
		            addButton.setSelected(enabled);
		            deleteButton.setEnabled(enabled);
		            checkButton.setSelected(enabled);
		            deleteButton.setEnabled(enabled);
				}
			}

	        

			@Override
			public Object getGroup(int groupPosition) {
				return null;
			}

	}
	
    
    
    

    /**
     * Parent rows open ChildModifiersView with the group's display name, the parent name and the
     * group id. Single-choice rows toggle in place, and other rows only change through their
     * buttons. Returning true marks the click as handled.
     */
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition,
    		long id) {
		SiModifierItem modifierItem = expandableAdapter.modifierItemForSectionAndRow(groupPosition, childPosition);
		if (modifierItem.hasAParentModifierItem) {
			SiAllowedModifierGroup allowedModifierGroup = modifierItem.getAllowedModifierGroup();
			Intent intent = new Intent();
			intent.setClass( this, ChildModifiersView.class);
			intent.putExtra(GROUP_NAME, allowedModifierGroup.displayName);
			intent.putExtra(PARENT_NAME, modifierItem.parentModifierName);
			intent.putExtra(MODIFIER_GROUP_ID, allowedModifierGroup.modifierGroupId);
			startActivity(intent);
		} else if (modifierItem.getMaximum() < 2 || modifierItem.groupMaxAllowed() < 2) {
			selectCheckboxModifierItem(modifierItem);
		}
		return true;
    }
    
    /**
     * Adds the item when the current item allows it; otherwise decrements it, so tapping a chosen
     * single-choice item removes it. The adapter is then told to redraw.
     */
    public void selectCheckboxModifierItem(SiModifierItem modifierItem) {
		if (AppContext.currentItem.canIncrementModifierItem(modifierItem)) {
			AppContext.currentItem.incrementModifierItem(modifierItem);
		} else {
			AppContext.currentItem.decrementModifierItem(modifierItem);
		}
		expandableAdapter.notifyDataSetChanged();    	
    }
    

	/**
	 * The separator and the points button are shown or hidden together, following
	 * shouldOfferPayWithPoints.
	 */
	private void configureAddToOrderButtons() {
		View priceAndPointsSeparator = paywithPointsButtons.findViewById(R.id.priceAndPointsSeparator);
		boolean showPayWithPointsButton = shouldOfferPayWithPoints();
		if (showPayWithPointsButton) {
			priceAndPointsSeparator.setVisibility(View.VISIBLE);
			pointsButton.setVisibility(View.VISIBLE);
		} else {
			priceAndPointsSeparator.setVisibility(View.GONE);
			pointsButton.setVisibility(View.GONE);
		}
	}

}
