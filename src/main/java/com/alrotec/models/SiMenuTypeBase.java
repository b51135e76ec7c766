/*
 * Builds menu types from JSON and makes copies of them. fromJSONArray hands each element to
 * SiMenuType.fromJSONObject. fromJSONObject here reads nine scalar keys as strings, turns the
 * menu_items and sizes arrays into lists, and then calls initWithJSONObject. The menu_items step
 * runs the full item parse for every entry, so one menu type parse also builds all of its items.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiMenuTypeBase extends BaseModel {
	private static final long serialVersionUID = 1L;

	/**
	 * An element that is not a JSON object is printed and skipped, so the returned list may have
	 * fewer entries than the array.
	 */
	public static ArrayList<SiMenuType> fromJSONArray(JSONArray objects) {
		ArrayList<SiMenuType> realObjects = new ArrayList<SiMenuType>();
		for (int i = 0; i < objects.length(); i++) {
			try {
				realObjects.add( SiMenuType.fromJSONObject(objects.getJSONObject(i)) );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return realObjects;
	}

	/**
	 * A shallow copy: menuItems and sizes are the same list objects in both instances.
	 */
	public SiMenuType duplicate() {
		SiMenuType duplicate = new SiMenuType();
		duplicate.active = this.active;
		duplicate.catId = this.catId;
		duplicate.endTime = this.endTime;
		duplicate.menuId = this.menuId;
		duplicate.menuTypeDescription = this.menuTypeDescription;
		duplicate.menuTypeId = this.menuTypeId;
		duplicate.menuTypeName = this.menuTypeName;
		duplicate.priority = this.priority;
		duplicate.startTime = this.startTime;
		duplicate.menuItems = this.menuItems;
		duplicate.sizes = this.sizes;
		return duplicate;
	}

	public static SiMenuType fromJSONObject(JSONObject object) {
		// Logs a warning once per menu type parsed.
		Log.w("SiMenuTypeBase","JSONObject");
		SiMenuType realObject = new SiMenuType();
		// A missing key leaves the field null. A present value is kept as its toString text, so a
		// JSON null becomes "null".
		try { realObject.active = object.get("active").toString(); } catch ( JSONException e ) {}
		try { realObject.catId = object.get("cat_id").toString(); } catch ( JSONException e ) {}
		try { realObject.endTime = object.get("end_time").toString(); } catch ( JSONException e ) {}
		try { realObject.menuId = object.get("menu_id").toString(); } catch ( JSONException e ) {}
		try { realObject.menuTypeDescription = object.get("menu_type_description").toString(); } catch ( JSONException e ) {}
		try { realObject.menuTypeId = object.get("menu_type_id").toString(); } catch ( JSONException e ) {}
		try { realObject.menuTypeName = object.get("menu_type_name").toString(); } catch ( JSONException e ) {}
		try { realObject.priority = object.get("priority").toString(); } catch ( JSONException e ) {}
		try { realObject.startTime = object.get("start_time").toString(); } catch ( JSONException e ) {}
		
		// Only a missing key falls back to an empty list here. A value that is present but not an
		// array raises ClassCastException out of fromJSONObject.
		try { realObject.menuItems = SiMenuItem.fromJSONArray((JSONArray) object.get("menu_items")); } catch (JSONException e) { realObject.menuItems = new ArrayList<SiMenuItem>(); }
		try { realObject.sizes = SiSize.fromJSONArray((JSONArray) object.get("sizes")); } catch (JSONException e) { realObject.sizes = new ArrayList<SiSize>(); }
		
		// Runs after all fields are set. The version here does nothing.
		realObject.initWithJSONObject(object);
		return realObject;
	}
	
	/**
	 * Neither the parse nor duplicate fills this field.
	 */
	public String jsonString;
	
	/*	Since this is our Menu Type object for the app, we need to keep track of 
	 *	extra fields here. Everything in camelCase instead of underscore_style
	 */
	public String active;
	public String catId;
	public String endTime;
	public String menuId;
	public String menuTypeDescription;
	public String menuTypeId;
	public String menuTypeName;
	public String priority;
	public String startTime;
	
	/**
	 * hasPhotos iterates this list without a null check, so it needs the list set, as
	 * fromJSONObject does on a missing key.
	 */
	public ArrayList<SiMenuItem> menuItems;
	public ArrayList<SiSize> sizes;
	
	/*	Used to initialize Menu Type with predetermined values.
	*/
	
	public void initWithJSONObject(JSONObject o) {
		
	}
	
}
