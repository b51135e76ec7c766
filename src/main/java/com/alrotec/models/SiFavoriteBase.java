/*
 * Holds a favorite's fields as strings and builds them from JSON, singly or from an array.
 * fromJSONObject copies the known keys and then calls the initWithJSONObject hook that SiFavorite
 * overrides. duplicate returns a field-by-field copy.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiFavoriteBase extends BaseModel {
	
	private static final long serialVersionUID = 1L;
	public String created;
	public String favoriteId;
	public String favoriteName;
	public String favoriteOrder;
	public String jsonString;
	public String logicalDelete;
	public String merchantId;
	public String modified;
	public String userId;
	/**
	 * Any exception while reading an element skips that element, so one bad entry does not stop
	 * the rest.
	 */
	public static ArrayList<SiFavorite> fromJSONArray(JSONArray array) {
		ArrayList<SiFavorite> objects = new ArrayList<SiFavorite>();
		for (int i = 0; i < array.length(); i++) {
			try {
				objects.add(SiFavorite.fromJSONObject(array.getJSONObject(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return objects;
	}

	/**
	 * favorite_order arrives as a nested object but is stored as its JSON text, which
	 * SiFavorite.favOrderObject parses again when the order is needed. Each key has its own try
	 * block, so a missing key leaves only that field null.
	 */
	public static SiFavorite fromJSONObject(JSONObject obj) {
		Log.w("SiFavoriteBase", "JSONObject");
		SiFavorite object = new SiFavorite();
		try {object.created = obj.get("created").toString();} catch(Exception e){};
		try {object.favoriteId = obj.get("favorite_id").toString();} catch(Exception e){};
		try {object.favoriteName = obj.get("favorite_name").toString();} catch(Exception e){};
		try {object.favoriteOrder = obj.get("favorite_order").toString();} catch(Exception e){};
		try {object.logicalDelete = obj.get("logical_delete").toString();} catch(Exception e){};
		try {object.merchantId = obj.get("merchant_id").toString();} catch(Exception e){};
		try {object.modified = obj.get("modified").toString();} catch(Exception e){};
		try {object.userId = obj.get("user_id").toString();} catch(Exception e){};
		object.initWithJSONObject(obj);
		return object;
	}
	/**
	 * Empty here; fromJSONObject calls it last, and SiFavorite overrides it.
	 */
	public void initWithJSONObject(JSONObject obj) {
		
	}

	public SiFavorite duplicate() {
		SiFavorite duplicate = new SiFavorite();
		duplicate.created = this.created;
		duplicate.favoriteId = this.favoriteId;
		duplicate.favoriteName = this.favoriteName;
		duplicate.favoriteOrder = this.favoriteOrder;
		duplicate.logicalDelete = this.logicalDelete;
		duplicate.merchantId = this.merchantId;
		duplicate.modified = this.modified;
		duplicate.userId = this.userId;
		return duplicate;
	}
}
