package com.alrotec.models;

import android.util.Log;

import com.alrotec.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderedItem {
	
	/**
	 * Marks the cached total as not yet computed. It is compared by exact equality, so clearing
	 * the cache must assign this same constant.
	 */
	private static final float NO_TOTAL = -88888.00f;
	public SiMenuItem item;
	public ArrayList<SiModifierItem> modifierItems = new ArrayList<SiModifierItem>();
	public SiSizePrice sizePrice;
	public SiSize size;
	public String note;
	boolean recalcPrice;
	float totalPrice;
	private float totalPriceCached;	
	private HashMap<String, ArrayList<SiModifierItem>> groupToModifierItemsCache = new HashMap<String, ArrayList<SiModifierItem>>();
	private int itemQuantity;

	private boolean usingPoints;
	HashMap<String, ArrayList<SiModifierItem>> parentNameToModifierItems = new HashMap<String, ArrayList<SiModifierItem>>();

	
	// -----------------------------------
	private String udid;
	
	public OrderedItem() {
	}
	
	public OrderedItem(SiMenuItem menuItem) {
		this.item = menuItem.duplicate();				// Make sure we have a copy and not a reference
		udid = UUID.randomUUID().toString();
		this.groupToModifierItemsCache = new HashMap<String, ArrayList<SiModifierItem>>();
		
		for (SiAllowedModifierGroup allowed_g : this.item.allowedModifierGroups) {
			SiModifierGroup g = AppContext.selectedMerchant.menu.findModifierGroupForId(allowed_g.modifierGroupId);
			for (SiModifierItem modifierItem : g.modifierItems) {
				modifierItem = modifierItem.duplicate();																// Duplicate the modifier item
				modifierItem.allowedModifierGroup = allowed_g;												// Set the allowed modifier group
				modifierItem.modifierGroup = g;																// Set the modifier group
				for (SiComesWithModifierItem cw : this.item.comesWithModifierItems) {				// Find any modifier items that come with the food item
					if (cw.modifierItemId.equals(modifierItem.modifierItemId)) {								// If we have a "comes with" for this modifier item...
						modifierItem.increment();																// Increment this modifier item since it comes with the item
						modifierItem.comesWithModifierItem = cw;												// Set this modifier items "comes with"
						break;
					}
				}
				
				modifierItem.modifierGroupId = g.modifierGroupId;
				addModifierItem(modifierItem);
			}
		}
		

		this.totalPriceCached = NO_TOTAL;
		// Starts on the first size price, so sizePrices must not be empty.
		setSizePrice(this.item.sizePrices.get(0));
		udid = UUID.randomUUID().toString();
	}
	
	private void addModifierItem(SiModifierItem mi) {
		// Every addition marks the cart as modified.
		AppContext.modifiedCart = true;
		this.modifierItems.add(mi);
	}



	public boolean canIncrementModifierItem(SiModifierItem mi) {
		
		// A null map means the modifier has no price for this item's size.
		if (mi.modSizePriceIdForSizeId(this.getSizePrice().sizeId) == null)							// Check to see if this modifier item can be added to the size of this item (ex: macho nachos can't be added to small nachos) 
			return false;
		
		int q = mi.getQuantity();
		
		// modifierItemMax is a numeric string, and parseInt throws on anything else.
		if (q >= Integer.parseInt(mi.modifierItemMax))												// If we're trying to set the quantity to more than this item's max... 
			return false;
		
		for (SiAllowedModifierGroup g : this.item.allowedModifierGroups) {							// Find the allowed modifier group for this modifier item
			
			if (g.modifierGroupId.equals(mi.modifierGroupId)) {
				
				int max = g.getMax();
				int total_q = totalQuantityForModifierGroup(g.getModifierGroup());
				// With a single-choice group already full, another item of it may still be picked,
				// because incrementModifierItem clears the group first. The item already chosen (q
				// == max) cannot go higher.
				if (max > total_q || (max == total_q && max == 1 && q != max)) {
					return true;
				} else {
					return false;
				}
				
			}
			
		}
		
		// Also false when the modifier's group is not allowed on this item.
		return false;
		
	}
	
	public void incrementModifierItem(SiModifierItem modifierItem) {		
		modifierItem.menuItem = this.item;
				
		int max = modifierItem.groupMaxAllowed();
		int total_q = this.totalQuantityForModifierGroup(modifierItem.getModifierGroup());
		
		// Single-choice group already full: every ordered item of the group is decremented so the
		// new pick replaces the old one.
		if (max == total_q && max == 1) {													// If the max allowed is 1, have to make sure we're decrementing all others first
			for (SiModifierItem groupItem : modifierItem.getModifierGroup().modifierItems) {
				for (SiModifierItem mi : this.modifierItems) {
					if (groupItem.modifierItemId.equals(mi.modifierItemId))
						this.decrementModifierItem(mi);
				}
			}
		}
		
		// Picking an item in a controlling group makes the dependent groups with the matching
		// combo tag required.
		if (modifierItem.allowedModifierGroup.hasControlKeyForDependantGroups()) {
			String controlKey = modifierItem.allowedModifierGroup.getMatchingComboTag();
			
			for (SiAllowedModifierGroup agp : this.item.allowedModifierGroups) {
				if (agp.comboTag.equals(controlKey)) {
					agp.min = "1";
				}
			}
		}
				
		AppContext.modifiedCart = true;
		this.udid = UUID.randomUUID().toString();
		modifierItem.increment();
	}
	
	public void decrementModifierItem(SiModifierItem mi) {
		
		// Reverses the increment rule, so dependent groups with the matching combo tag become
		// optional again.
		if (mi.allowedModifierGroup.hasControlKeyForDependantGroups()) {
			String controlKey = mi.allowedModifierGroup.getMatchingComboTag();
			
			for (SiAllowedModifierGroup agp : this.item.allowedModifierGroups) {
				if (agp.comboTag.equals(controlKey)) {
					agp.min = "0";
				}
			}
		}
		
		mi.decrement();
	}
	
	public int totalQuantityForModifierGroup(SiModifierGroup mg) {
		int total = 0;
		
		ArrayList<SiModifierItem> items = this.getIncludedModifierItemsForGroup(mg);
		
		for (SiModifierItem mi : items) {
			total += mi.getQuantity();
		}
		
		return total;
	}

	
	
	public ArrayList<SiModifierItem> getIncludedModifierItemsForGroup(SiModifierGroup g) {
		// Lists are cached per group id and hold the same modifier objects, so quantities read
		// through them stay current, but membership is fixed at the first call.
		ArrayList<SiModifierItem> list = groupToModifierItemsCache.get(g.modifierGroupId);
		if (list != null)
			return list;
		
		list = new ArrayList<SiModifierItem>();
		for (SiModifierItem mi : this.modifierItems) {
			if (mi.modifierGroupId.equals(g.modifierGroupId))
				list.add(mi);
		}
		
		groupToModifierItemsCache.put(g.modifierGroupId, list);
		
		return list;
	}

	/**
	 * Returns null when the total is in range, an empty string when it is over the max, and a
	 * prompt when it is under the min. The count is left out of the prompt when min is 1.
	 */
	public String validationErrorMessageForAllowedModifierGroup(SiAllowedModifierGroup g) {
				
		int min = g.getMin();
		int max = g.getMax();
		
		int total = this.totalQuantityForModifierGroup(g.getModifierGroup());
		
		if (total < min)
			return "Please select " + (min > 1 ? min : "") + " from " + g.displayName + ".";
		else if (total > max)
			return "";
		
		return null;
	}
	
	// Assumes cached price
	float totalPrice() {
		return this.totalPrice(true);
	}
	
	public void setUsingPoints(boolean b) {
		this.usingPoints = b;
		this.totalPriceCached = NO_TOTAL;
	}
	
	public boolean getUsingPoints() {
		return this.usingPoints;
	}
	
	public float totalPrice(boolean useCache) {

		if (useCache && this.totalPriceCached != NO_TOTAL) {

			Log.w("** Alrotec", "Using cached price " + this.totalPriceCached);
			return this.totalPriceCached;
		}

		// 1249 pennies gives 12 dollars and 49 cents, which is 12.49.
		int p = this.totalPricePennies();
		int dollars = p / 100;
		int cents = p - (dollars * 100);
		float f_price = dollars + cents/100f;
		
		this.totalPriceCached = f_price;
		return f_price;
	}
		
	
	
	// Takes a string in dollars and makes it into an int in pennies
	int integerFromStringDollars(String d) {
		// Drops the decimal point, so "12.49" gives 1249. The string needs exactly two digits
		// after the point, since "1.5" would give 15.
		return Integer.parseInt(d.replace(".", ""));
	}

	
	public int totalPoints() {
		return this.sizePrice.getPoints();
	}
	
	public boolean hasAddons() {
		return this.totalPrice() > sizePrice.getPrice();
	}
	
	public String pricingWordsWithCaching(boolean caching) {
		if (this.usingPoints) {
			if (this.totalPrice() > 0) {
				// Both $ and points
				
				return String.format("$%1.2f + %d points", totalPrice(caching), totalPoints());
				
			} else {

				// Only points

				return String.format("%d points", totalPoints());
			}
		} else {

			return String.format("$%1.2f", totalPrice(caching));
			
		}
	}

	
	public int totalPricePennies() {
		int price = 0;
		
		if (AppContext.selectedMerchant == null || AppContext.selectedMerchant.menu == null)
			return price;

		// Set all of the quantity prices to quantity by default and account for comes with
		for (SiModifierItem modifierItem : this.modifierItems) {
			int quantity = modifierItem.getQuantity();
			
			SiComesWithModifierItem cwmi = modifierItem.comesWithModifierItem;
			
			// comesWith override price
			if (cwmi != null && quantity > 0) {
				SiAllowedModifierGroup amg = modifierItem.allowedModifierGroup;
				if (integerFromStringDollars(amg.priceOverride) == 0) 
					quantity--;
			}
			
			modifierItem.quantityForPrice = quantity;
			modifierItem.quantityOverriddenByCombo = 0;
		}
			
		// Check for applicable modifier combos
		ArrayList<SiCombo> combos = AppContext.selectedMerchant.menu.combos;				
		
		// Each id appears once per chargeable unit, and only for mods that belong to some combo.
		// The break keeps an item from being listed again for a second combo.
		ArrayList<String> allMods = new ArrayList<String>();			// Have a master list (with possible duplicates) of all modifier IDs selected
		for (SiModifierItem mi : this.modifierItems)
			for (SiCombo combo : combos) {
				if (mi.quantityForPrice > 0 && combo.containsModifierItem(mi)) {
					for (int i = 0; i < mi.quantityForPrice; i++) {
						allMods.add(mi.modifierItemId);
					}
					break;
				}
			}
		
		
		ArrayList<String> comboPrices = new ArrayList<String>();
		for (int i = 0; i < combos.size(); i++) {
			
			SiCombo combo = combos.get(i);
			ArrayList<String> matching_combos = new ArrayList<String>();
			
			// Each inner list is one slot of the combo. A slot is filled by any one remaining id
			// from its list, taken from the set in no fixed order. A unit taken by one slot is not
			// offered to the next.
			ArrayList<String> remaining = new ArrayList<String>(allMods);
			for (ArrayList<String> combo_mods : combo.modifierItemLists) {
				HashSet<String> intersect = new HashSet<String>(remaining);
				intersect.retainAll(new HashSet<String>(combo_mods));
				if (intersect.size() > 0) {
					String match = (String) intersect.toArray()[0];
					matching_combos.add(match);
					remaining.remove(match);
				}
			}

			
			// The combo applies only when every slot found a match.
			if (matching_combos.size() == combo.modifierItemLists.size()) {
				comboPrices.add(combo.price);
				for (String modifierItemId : matching_combos) {
					// Removes one occurrence per slot, so each unit of a mod serves one combo
					// only.
					allMods.remove(allMods.indexOf(modifierItemId));
					
					// Mark the mods used by this combo
					for (SiModifierItem mi1 : this.modifierItems) {
						// Every ordered mod with this id is counted, and below those units come
						// off its chargeable quantity.
						if (modifierItemId.equals(mi1.modifierItemId)) {
							mi1.quantityOverriddenByCombo++;
						}
					}
					
				}
				// Retries the same combo on the leftover mods, so it applies as often as the
				// selection allows. Two of A and two of B against a combo with slots {A} and {B}
				// add its price twice. The loop moves on once a slot finds no match.
				i--;					// Try the same combo again with the remaining mods
			}			
		}
		
		
		// Store the price to the penny
		ArrayList<String> priceList = new ArrayList<String>();
		
		// Add the size price to the list
		if (!usingPoints) {
			// Paying with points leaves out the size price.
			priceList.add(this.getSizePrice().price.replace(".", ""));
		}
				
		
		// Add modifier item prices
		this.itemQuantity = 1;
		// Modifier charges are skipped when paying with points, unless the menu says to charge for
		// them.
		if (this.usingMoney() || AppContext.selectedMerchant.menu.shouldChargeForModifierItemsWhenUsingPoints()) for (SiAllowedModifierGroup grpAllowed : this.item.allowedModifierGroups) {

			int max = integerFromStringDollars(grpAllowed.getPriceMax());
			int override = integerFromStringDollars(grpAllowed.getPriceOverride());

			int total = 0;

			for (SiModifierItem mi1 : this.modifierItems) {
				if (grpAllowed == mi1.allowedModifierGroup) {
					int quantity = mi1.quantityForPrice - mi1.quantityOverriddenByCombo;		// Only add to the price of mods which are not overridden by combo
					if (quantity > 0 && this.getSizePrice() != null) {

						SiModifierSizeMap match = mi1.modSizePriceIdForSizeId(this.getSizePrice().sizeId);
						if (match != null) {
							total += integerFromStringDollars(match.modifierPrice) * quantity;			// Add all modifier prices
						}

						// A quantity-type modifier sets the multiplier applied to the whole price
						// below. It is reset to 1 on every calculation.
						if (mi1.isQuantityType()) {
							this.itemQuantity = mi1.getQuantity();
						}
						
					}
				}
			}

			// Order matters: override first, then the floor at zero, then the cap. Mods of 300
			// with override 100 and max 150 give 150; mods of 80 with override 100 give 0.
			total -= override;														// Take off the group's price override
			if (total < 0) total = 0;												// Free
			if (total > max) total = max;											// Max is max!
			
			priceList.add(total + "");
			
		}

		// Add combos here after mods have removed any items overridden by combos
		for (String s : comboPrices) {
			priceList.add(integerFromStringDollars(s) + "");						// Add combos
		}
		
		// Add all prices
		price = 0;
		for (String p : priceList) {
			price += Integer.parseInt(p);
		}
			
		// The multiplier covers size price, modifiers and combos alike.
		price *= this.itemQuantity;
		
		return price;
	}








	public int getItemQuantity() {
		return this.itemQuantity;
	}

	public String priceAsString() {
		return this.priceAsString(true);
	}
	
	public String priceAsString(boolean caching) {		
		return String.format("%1.2f", this.totalPrice(caching));
	}
	
	// -----------------------------------
	// Save / Restore
	// -----------------------------------

	public JSONObject toDictionary() {
		
		JSONObject dict = new JSONObject();
		
		try {
			dict.put("itemId", this.item.itemId);
			dict.put("menuTypeId", this.item.menuTypeId);
			// Stored under "sizeId" but holds the size price's itemSizeId, which fromDictionary
			// matches against.
			dict.put("sizeId", this.getSizePrice().itemSizeId);
			dict.put("udid", this.udid);
			
			if (this.note != null) {
				dict.put("note", this.note);
			}
			
			JSONArray modItems = new JSONArray();
			
			for (SiModifierItem mod : this.modifierItems) {
				JSONObject modItemDict = new JSONObject();
				modItemDict.put("id", mod.modifierItemId);
				// Quantity is written as a string, and fromDictionary casts it back to String
				// before parsing.
				modItemDict.put("quantity", mod.getQuantity() + "");
				modItemDict.put("modGroupId", mod.modifierGroupId + "");
				
				modItems.put(modItemDict);
			}
			
			dict.put("modItems", modItems);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		return dict;
	}	
	
	
	/**
	 * Reads the favourite format, whose keys differ from toDictionary's. Returns null when the
	 * item is not on the selected merchant's menu. Unlike the constructor, this uses the menu item
	 * as is rather than a copy.
	 */
	public OrderedItem setupWithFavoriteDictionary(JSONObject fav) throws JSONException {
		SiMenu menu = AppContext.selectedMerchant.menu;
		
		String itemId = fav.getString("item_id");
		SiMenuItem item = menu.findMenuItemForId(itemId);

		OrderedItem oi = null;	
		if (item == null) {
			oi = null;
		} else {
			setupWithMenuItem(item);		
			setModifierItemQuantitiesWithJSONArray(fav.getJSONArray("mods"));

			String sizePriceId;
			sizePriceId = fav.getString("sizeprice_id");
			for (SiSizePrice p : this.item.sizePrices) {
				if (p.itemSizeId.equals(sizePriceId)) {
					this.sizePrice = p;
				}
			}
			
			try {
				String sizeId = fav.getString("size_id");
				menu.findSizeForSizeId(sizeId);
			} catch (JSONException e) {
				menu.findSizeForSizePrice(this.sizePrice);
			}
			
			if (this.sizePrice == null && this.size == null) {
				oi = null;
			} else {
				// Quantity
				try {
					// Quantity and note share one try, so a missing quantity also leaves the note
					// unread.
					itemQuantity = fav.getInt("quantity");
					note = fav.getString("note");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Force price calc
				this.totalPriceCached = NO_TOTAL;
				oi = this;
			}
		}
			
		return oi;
	}
	
	private void setModifierItemQuantitiesWithJSONArray(JSONArray modItems) throws JSONException {
		
		// Zeroed first so comes-with defaults do not survive when the favourite lists other
		// quantities.
		zeroOutModifierItemQuantities();
		
		for (int i = 0; i < modItems.length(); i++) {
			JSONObject modDict = modItems.getJSONObject(i);
			String modifierItemId = null;
			// Either key name is accepted for the modifier id.
			try {
				modifierItemId = modDict.getString("modifier_item_id");
			} catch (JSONException e) {
				modifierItemId = modDict.getString("mod_item_id");
			}
			String modifierSizeId = null;

			if (modDict.has("mod_sizeprice_id")) {
				modifierSizeId = modDict.getString("mod_sizeprice_id");
			}
			
			if (modifierItemId == null && modifierSizeId != null) {
				for (SiModifierItem modItem : this.modifierItems) {
					for (SiModifierSizeMap sizeMap : modItem.modifierSizeMaps) {
						if (sizeMap.modifierSizeId.equals(modifierSizeId)) {
							modifierItemId = sizeMap.modifierItemId;
							break;
						}						
					}
				}
			}

			for (SiModifierItem m : this.modifierItems) {
				if (m.modifierItemId.equals(modifierItemId)) {
					m.setQuantity(modDict.getInt("mod_quantity"));
				}
			}
		}
		
		// Dependent groups are made required whenever the item has a controlling group, whatever
		// the restored quantities.
		for (SiModifierItem mi1 : this.modifierItems) {
			if (mi1.allowedModifierGroup.hasControlKeyForDependantGroups()) {
				String controlKey = mi1.allowedModifierGroup.getMatchingComboTag();
				
				for (SiAllowedModifierGroup agp : this.item.allowedModifierGroups) {
					if (agp.comboTag.equals(controlKey)) {
						agp.setMin(1);
					}
				}
			}
		}
	}

	private void zeroOutModifierItemQuantities() {

		// Zero out all modifier items
		for (SiModifierItem item : this.modifierItems) {
			item.setQuantity(0);
		}
		
	}
	
	
	private void setupWithMenuItem(SiMenuItem menuItem) {
		this.item = menuItem;
		
		for (SiAllowedModifierGroup allowed_g : this.item.allowedModifierGroups) {
			SiModifierGroup g = AppContext.selectedMerchant.menu.findModifierGroupForId(allowed_g.modifierGroupId);
			for (SiModifierItem modifierItem : g.modifierItems) {
				modifierItem = modifierItem.duplicate();																// Duplicate the modifier item
				modifierItem.allowedModifierGroup = allowed_g;												// Set the allowed modifier group
				modifierItem.modifierGroup = g;																// Set the modifier group
				for (SiComesWithModifierItem cw : this.item.comesWithModifierItems) {				// Find any modifier items that come with the food item
					if (cw.modifierItemId.equals(modifierItem.modifierItemId)) {								// If we have a "comes with" for this modifier item...
						modifierItem.comesWithModifierItem = cw;												// Set this modifier items "comes with"
						modifierItem.increment();																// Increment this modifier item since it comes with the item
						break;
					}
				}
				
				modifierItem.modifierGroupId = g.modifierGroupId;
				addModifierItem(modifierItem);
			}
		}
	}	
	
	public static OrderedItem fromDictionary(JSONObject dict) {
		OrderedItem oi = null;
		
		try {
			
			String itemId = dict.get("itemId").toString();
			String menuTypeId = dict.get("menuTypeId").toString();
			String sizePriceId = dict.get("sizeId").toString();
			
			JSONArray modItems = (JSONArray) dict.get("modItems");
			
			// Find the initial menu item based on menuTypeId and itemId
			SiMenu menu = AppContext.selectedMerchant.menu;
			
			for (SiMenuType menuType : menu.menuTypes) {
				if (menuType.menuTypeId.equals(menuTypeId)) {
					for (SiMenuItem i : menuType.menuItems) {
						if (i.itemId.equals(itemId)) {
							// Building through the constructor applies comes-with defaults, which
							// the saved quantities below overwrite.
							oi = new OrderedItem(i);
						}
					}
				}
			}
			
			
			// Note and udid share one try. toDictionary omits a null note, so such an item keeps
			// the fresh udid from the constructor.
			try {
				oi.note = dict.get("note").toString();
				oi.udid = dict.get("udid").toString();
			} catch (JSONException je) {
				// No note
			}
			
			// Deal with sizePrice
			for (SiSizePrice p : oi.item.sizePrices) {
				if (p.itemSizeId.equals(sizePriceId)) {
					oi.setSizePrice(p);
				}
			}
			
			// Loop through all modItems and set the quantities of the matching modifiers
			for (int i = 0; i < modItems.length(); i++) {
				
				JSONObject modDict = (JSONObject) modItems.get(i);
				
				for (SiModifierItem m : oi.modifierItems) {
					if (m.modifierItemId.equals(modDict.get("id"))) {
						m.setQuantity(Integer.parseInt((String) modDict.get("quantity")));
						m.modifierGroupId = (String) modDict.get("modGroupId");
					}
				}
			}
			
			
			// Dependent group minimums are not saved, so they are rebuilt here from the
			// controlling groups.
			for (SiModifierItem mi : oi.modifierItems) {
				if (mi.allowedModifierGroup.hasControlKeyForDependantGroups()) {
					String controlKey = mi.allowedModifierGroup.getMatchingComboTag();
					
					for (SiAllowedModifierGroup agp : oi.item.allowedModifierGroups) {
						if (agp.comboTag.equals(controlKey)) {
							agp.min = "1";
						}
					}
				}
			}
			
		} catch (Throwable je) {
			if (AppContext.debug()) {
				je.printStackTrace();
			}
		}
		
		return oi;

	}	
		
	
	// For re-ordering
	public OrderedItem duplicate() {
		
		// We're going to take advantage of toDictionary and fromDictionary.  These are basically 
		// deep copy functions
		
		// The copy is null when the item is no longer on the selected merchant's menu.
		return fromDictionary(toDictionary());
	}

	public void setSizePrice(SiSizePrice sizePrice) {

		this.sizePrice = sizePrice;
		
		for (SiModifierItem mod : this.modifierItems) {
			// Modifiers priced per size are zeroed when the new size has no price for them. Ones
			// with a default size price keep their quantity.
			if (!mod.hasDefaultSizePrice())					// Check to see if this modifier item has a "all" size price prefix
				mod.setToZeroIfSizeNotSupported(this.sizePrice.sizeId);
		}
	}
	

	public String pointsWords() {		
		return String.format("%d points", this.totalPoints());
	}

	public SiSizePriceBase getSizePrice() {
		return this.sizePrice;
	}
	
	
	/**
	 * Results are cached per parent name and never rebuilt.
	 */
	public ArrayList<SiModifierItem> getModifierItemsWithParentNamed(String name) {
		
		ArrayList<SiModifierItem> items = this.parentNameToModifierItems.get(name);
		
		if (items == null) {
		
			items = new ArrayList<SiModifierItem>();
			for (SiModifierItem mi : this.modifierItems) {
				if (mi.hasAParentModifierItem && mi.hasParentNamed(name))
					items.add(mi);
			}
			
			parentNameToModifierItems.put(name, items);		
			
		}
		
		return items;
	}
	
	public int getQuantityForParentsWithName(String name) {
		ArrayList<SiModifierItem> items = this.getModifierItemsWithParentNamed(name);
		int q = 0;
		
		for (SiModifierItem mi : items) {
			q += mi.getQuantity();
		}
		
		return q;
	}
	
	private boolean usingMoney() {
		return !this.usingPoints;
	}
		
}
