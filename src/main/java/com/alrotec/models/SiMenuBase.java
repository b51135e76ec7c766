/*
 * Builds menu objects from JSON and makes copies of them. fromJSONArray passes each array element
 * to SiMenu.fromJSONObject. fromJSONObject here reads each scalar key into a String field, turns
 * the three nested arrays into lists through each element type's fromJSONArray, and calls
 * initWithJSONObject last. A missing key never stops a parse: scalar fields stay null and list
 * fields become empty. duplicate returns a new SiMenu with every field here except jsonString
 * copied, and the list instances are shared.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiMenuBase extends BaseModel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * getJSONObject throws for an element that is not a JSON object, and that element is logged
	 * with a stack trace and skipped. The result can therefore be shorter than the input: an array
	 * holding an object, the number 5 and an object gives two menus.
	 */
	public static ArrayList<SiMenu> fromJSONArray(JSONArray objects) {
		ArrayList<SiMenu> realObjects = new ArrayList<SiMenu>();
		for (int i = 0; i < objects.length(); i++) {
			try {
				realObjects.add( SiMenu.fromJSONObject(objects.getJSONObject(i)) );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return realObjects;
	}
	
	/**
	 * This is a shallow copy. The scalar strings are immutable, but the lists are not.
	 */
	public SiMenu duplicate() {
		SiMenu duplicate = new SiMenu();
		duplicate.chargeModifiersLoyaltyPurchase = this.chargeModifiersLoyaltyPurchase;
		duplicate.created = this.created;
		duplicate.description = this.description;
		duplicate.externalMenuId = this.externalMenuId;
		duplicate.lastMenuChange = this.lastMenuChange;
		duplicate.logicalDelete = this.logicalDelete;
		duplicate.menuId = this.menuId;
		duplicate.menuKey = this.menuKey;
		duplicate.mimetype = this.mimetype;
		duplicate.modified = this.modified;
		duplicate.name = this.name;
		duplicate.timeToRetrieveMenu = this.timeToRetrieveMenu;
		duplicate.version = this.version;
		// The three lists are assigned by reference, so adding to duplicate.combos also changes
		// this menu's combos.
		duplicate.combos = this.combos;
		duplicate.menuTypes = this.menuTypes;
		duplicate.modifierGroups = this.modifierGroups;
		return duplicate;
	}

	public static SiMenu fromJSONObject(JSONObject object) {
		// Logs a warning for every menu parsed, including each one reached through fromJSONArray.
		Log.w("SiMenuBase","JSONObject");
		SiMenu realObject = new SiMenu();
		// get throws JSONException when a key is missing, which leaves the field null. A present
		// value of any type is stored in its toString form, so 3 becomes "3" and a JSON null
		// becomes "null".
		try { realObject.chargeModifiersLoyaltyPurchase = object.get("charge_modifiers_loyalty_purchase").toString(); } catch ( JSONException e ) {}
		try { realObject.created = object.get("created").toString(); } catch ( JSONException e ) {}
		try { realObject.description = object.get("description").toString(); } catch ( JSONException e ) {}
		try { realObject.externalMenuId = object.get("external_menu_id").toString(); } catch ( JSONException e ) {}
		try { realObject.lastMenuChange = object.get("last_menu_change").toString(); } catch ( JSONException e ) {}
		try { realObject.logicalDelete = object.get("logical_delete").toString(); } catch ( JSONException e ) {}
		try { realObject.menuId = object.get("menu_id").toString(); } catch ( JSONException e ) {}
		try { realObject.menuKey = object.get("menu_key").toString(); } catch ( JSONException e ) {}
		try { realObject.mimetype = object.get("mimetype").toString(); } catch ( JSONException e ) {}
		try { realObject.modified = object.get("modified").toString(); } catch ( JSONException e ) {}
		try { realObject.name = object.get("name").toString(); } catch ( JSONException e ) {}
		try { realObject.timeToRetrieveMenu = object.get("time_to_retrieve_menu").toString(); } catch ( JSONException e ) {}
		try { realObject.version = object.get("version").toString(); } catch ( JSONException e ) {}
		
		// A missing list key, or a value that is present but not an array, gives an empty list
		// rather than null.
		try { realObject.combos = SiCombo.fromJSONArray((JSONArray) object.get("combos")); } catch (ClassCastException e) {	realObject.combos = new ArrayList<SiCombo>(); } catch (JSONException e) { realObject.combos = new ArrayList<SiCombo>(); } 
		try { realObject.menuTypes = SiMenuType.fromJSONArray((JSONArray) object.get("menu_types")); } catch (ClassCastException e) { realObject.menuTypes = new ArrayList<SiMenuType>(); } catch (JSONException e) { realObject.menuTypes = new ArrayList<SiMenuType>(); } 
		try { realObject.modifierGroups = SiModifierGroup.fromJSONArray((JSONArray) object.get("modifier_groups")); } catch (ClassCastException e) { realObject.modifierGroups = new ArrayList<SiModifierGroup>(); } catch (JSONException e) { realObject.modifierGroups = new ArrayList<SiModifierGroup>(); }
		
		// This hook runs only after every field is set, so an override can read the parsed values.
		// The version here does nothing.
		realObject.initWithJSONObject(object);
		return realObject;
	}
	
	/**
	 * Neither the parse nor duplicate shown here sets this field.
	 */
	public String jsonString;
	
	/*	Since this is our Menu object for the app, we need to keep track of 
	*	extra fields here.
	*/
	public String menuId;
	/**
	 * Each scalar holds the raw string form of its JSON value and is never parsed into a number or
	 * boolean here.
	 */
	public String chargeModifiersLoyaltyPurchase;
	public String created;
	public String description;
	public String externalMenuId;
	public String lastMenuChange;
	public String logicalDelete;
	public String menuKey;
	public String mimetype;
	public String modified;
	public String name;
	public String timeToRetrieveMenu;
	public String version;

	/**
	 * These lists are null on an instance made with new until fromJSONObject or duplicate fills
	 * them.
	 */
	public ArrayList<SiCombo> combos;
	
	public ArrayList<SiMenuType> menuTypes;
	public ArrayList<SiModifierGroup> modifierGroups;
	
	// This is where we initialize our stuff
	public void initWithJSONObject(JSONObject o) {
		
	}
}
