/*
 * Holds one loyalty attribute as strings and builds it from JSON. fromJSONArray calls
 * fromJSONObject for each element, which copies five keys and then calls the empty
 * initWithJSONObject hook. duplicate copies the same five fields.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiLoyaltyAttributeBase extends BaseModel {
	
	private static final long serialVersionUID = 1L;
	public String editable;
	public String jsonString;
	public String key;
	public String name;
	public String type;
	public String value;
	/**
	 * Elements that fail to read are skipped, so the list may be shorter than the array.
	 */
	public static ArrayList<SiLoyaltyAttribute> fromJSONArray(JSONArray array) {
		ArrayList<SiLoyaltyAttribute> objects = new ArrayList<SiLoyaltyAttribute>();
		for (int i = 0; i < array.length(); i++) {
			try {
				objects.add(SiLoyaltyAttribute.fromJSONObject(array.getJSONObject(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return objects;
	}

	/**
	 * Non-string values are kept as text, e.g. an editable of true becomes "true". A missing key
	 * leaves its field null without stopping the others.
	 */
	public static SiLoyaltyAttribute fromJSONObject(JSONObject obj) {
		Log.w("SiLoyaltyAttributeBase", "JSONObject");
		SiLoyaltyAttribute object = new SiLoyaltyAttribute();
		try {object.editable = obj.get("editable").toString();} catch(Exception e){};
		try {object.key = obj.get("key").toString();} catch(Exception e){};
		try {object.name = obj.get("name").toString();} catch(Exception e){};
		try {object.type = obj.get("type").toString();} catch(Exception e){};
		try {object.value = obj.get("value").toString();} catch(Exception e){};
		object.initWithJSONObject(obj);
		return object;
	}
	public void initWithJSONObject(JSONObject obj) {
		
	}

	public SiLoyaltyAttribute duplicate() {
		SiLoyaltyAttribute duplicate = new SiLoyaltyAttribute();
		duplicate.editable = this.editable;
		duplicate.key = this.key;
		duplicate.name = this.name;
		duplicate.type = this.type;
		duplicate.value = this.value;
		return duplicate;
	}
}
