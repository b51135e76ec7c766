/*
 * Builds menu items from JSON and makes copies of them. fromJSONArray hands each array element to
 * SiMenuItem.fromJSONObject. fromJSONObject here copies eight scalar keys into String fields,
 * converts four nested arrays into typed lists through each element type's fromJSONArray, and then
 * runs the initWithJSONObject hook. duplicate gives a new SiMenuItem whose fields, apart from
 * jsonString, match this one, with the same list objects shared.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiMenuItemBase extends BaseModel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Any element that getJSONObject rejects, such as a string, is printed and dropped, so indexes
	 * in the result need not match indexes in the input.
	 */
	public static ArrayList<SiMenuItem> fromJSONArray(JSONArray objects) {
		ArrayList<SiMenuItem> realObjects = new ArrayList<SiMenuItem>();
		for (int i = 0; i < objects.length(); i++) {
			try {
				realObjects.add( SiMenuItem.fromJSONObject(objects.getJSONObject(i)) );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return realObjects;
	}
	
	/**
	 * The copy is shallow: changing an element of duplicate.photos also changes it for this item.
	 */
	public SiMenuItem duplicate() {
		SiMenuItem duplicate = new SiMenuItem();
		duplicate.active = this.active;
		duplicate.description = this.description;
		duplicate.itemId = this.itemId;
		duplicate.itemName = this.itemName;
		duplicate.itemPrintName = this.itemPrintName;
		duplicate.menuTypeId = this.menuTypeId;
		duplicate.priority = this.priority;
		duplicate.taxGroup = this.taxGroup;
		duplicate.allowedModifierGroups = this.allowedModifierGroups;
		duplicate.comesWithModifierItems = this.comesWithModifierItems;
		duplicate.sizePrices = this.sizePrices;
		duplicate.photos = this.photos;
		return duplicate;
	}

	public static SiMenuItem fromJSONObject(JSONObject object) {
		// Writes one warning log line per item, so a large menu logs once for every item it
		// contains.
		Log.w("SiMenuItemBase","JSONObject");
		SiMenuItem realObject = new SiMenuItem();
		// A missing key leaves the field null. Any present value, numeric or boolean included, is
		// kept as its toString text.
		try { realObject.active = object.get("active").toString(); } catch ( JSONException e ) {}
		try { realObject.description = object.get("description").toString(); } catch ( JSONException e ) {}
		try { realObject.itemId = object.get("item_id").toString(); } catch ( JSONException e ) {}
		try { realObject.itemName = object.get("item_name").toString(); } catch ( JSONException e ) {}
		try { realObject.itemPrintName = object.get("item_print_name").toString(); } catch ( JSONException e ) {}
		try { realObject.menuTypeId = object.get("menu_type_id").toString(); } catch ( JSONException e ) {}
		try { realObject.priority = object.get("priority").toString(); } catch ( JSONException e ) {}
		try { realObject.taxGroup = object.get("tax_group").toString(); } catch ( JSONException e ) {}
		
		// Each missing list key, or one whose value is not an array, gives an empty list, so
		// hasNoConfigurationOptions and the photo lookups never get a null list from this path.
		try { realObject.allowedModifierGroups = SiAllowedModifierGroup.fromJSONArray((JSONArray) object.get("allowed_modifier_groups")); } catch (ClassCastException e) { realObject.allowedModifierGroups = new ArrayList<SiAllowedModifierGroup>(); } catch (JSONException e) { realObject.allowedModifierGroups = new ArrayList<SiAllowedModifierGroup>(); }
		try { realObject.comesWithModifierItems = SiComesWithModifierItem.fromJSONArray((JSONArray) object.get("comes_with_modifier_items")); } catch (ClassCastException e) { realObject.comesWithModifierItems = new ArrayList<SiComesWithModifierItem>(); } catch (JSONException e) { realObject.comesWithModifierItems = new ArrayList<SiComesWithModifierItem>(); }
		try { realObject.photos = SiPhoto.fromJSONArray((JSONArray) object.get("photos")); } catch (ClassCastException e) { realObject.photos = new ArrayList<SiPhoto>(); } catch (JSONException e) { realObject.photos = new ArrayList<SiPhoto>(); }
		try { realObject.sizePrices = SiSizePrice.fromJSONArray((JSONArray) object.get("size_prices")); } catch (ClassCastException e) { realObject.sizePrices = new ArrayList<SiSizePrice>(); } catch (JSONException e) { realObject.sizePrices = new ArrayList<SiSizePrice>(); }
		
		// This runs last, so a subclass override sees every field already parsed. The version here
		// is empty.
		realObject.initWithJSONObject(object);
		return realObject;
	}
	
	/**
	 * Neither the parse nor the copy sets this field.
	 */
	public String jsonString;
	
	/*	Since this is our Menu Item object for the app, we need to keep track of 
	*	extra fields here.
	*/
	
	public String active;
	/**
	 * All scalars are kept as raw strings, so priority, for example, compares as text unless a
	 * caller parses it.
	 */
	public String description;
	public String itemId;
	public String itemName;
	public String itemPrintName;
	public String menuTypeId;
	public String priority;
	public String taxGroup;
	
	/**
	 * These lists stay null on an item built with new until fromJSONObject or duplicate assigns
	 * them.
	 */
	public ArrayList<SiAllowedModifierGroup> allowedModifierGroups;
	public ArrayList<SiComesWithModifierItem> comesWithModifierItems;
	/**
	 * hasNoConfigurationOptions treats fewer than two entries as no size choice, so both an empty
	 * list and a single price count that way.
	 */
	public ArrayList<SiSizePrice> sizePrices;
	/**
	 * smallPhoto and largePhoto parse each entry's width string and skip entries whose width does
	 * not parse.
	 */
	public ArrayList<SiPhoto> photos;
	
	/*	Used to initialize item with predetermined values.
	*/
	
	public void initWithJSONObject(JSONObject o) {
	
	}
}
