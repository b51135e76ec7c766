/*
 * Holds one delivery address as string fields and builds it from JSON, singly or from an array.
 * fromJSONArray hands each element to fromJSONObject, which copies the known keys and then calls
 * the initWithJSONObject hook so a subclass can read more. duplicate returns a field-by-field
 * copy.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiDeliveryLocationBase extends BaseModel {
	
	private static final long serialVersionUID = 1L;
	public String address1;
	public String address2;
	public String business_name;
	public String city;
	public String instructions;
	public String jsonString;
	public String lat;
	public String lng;
	public String logicalDelete;
	public String modified;
	public String name;
	public String phoneNo;
	public String state;
	public String userAddrId;
	public String userId;
	public String zip;
	/**
	 * Elements that are not JSON objects are skipped with a stack trace, so the list may be
	 * shorter than the array; an empty array gives an empty list.
	 */
	public static ArrayList<SiDeliveryLocation> fromJSONArray(JSONArray array) {
		ArrayList<SiDeliveryLocation> objects = new ArrayList<SiDeliveryLocation>();
		for (int i = 0; i < array.length(); i++) {
			try {
				objects.add(SiDeliveryLocation.fromJSONObject(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return objects;
	}

	/**
	 * Each key is read in its own try block, so a missing key leaves only that field null and the
	 * others still load. A JSON null becomes the text "null", and a number becomes its text, e.g.
	 * a lat of 40.5 becomes "40.5". Some keys differ from the field names: phone_no, user_addr_id
	 * and user_id.
	 */
	public static SiDeliveryLocation fromJSONObject(JSONObject obj) {
		Log.w("SiDeliveryLocationBase", "JSONObject");
		SiDeliveryLocation object = new SiDeliveryLocation();
		try {object.address1 = obj.get("address1").toString();} catch(JSONException ignored){};
		try {object.address2 = obj.get("address2").toString();} catch(JSONException ignored){};
		try {object.city = obj.get("city").toString();} catch(JSONException ignored){};
		try {object.business_name = obj.get("business_name").toString();} catch(JSONException ignored){};
		try {object.instructions = obj.get("instructions").toString();} catch(JSONException ignored){};
		try {object.lat = obj.get("lat").toString();} catch(JSONException ignored){};
		try {object.lng = obj.get("lng").toString();} catch(JSONException ignored){};
		try {object.name = obj.get("name").toString();} catch(JSONException ignored){};
		try {object.phoneNo = obj.get("phone_no").toString();} catch(JSONException ignored){};
		try {object.state = obj.get("state").toString();} catch(JSONException ignored){};
		try {object.userAddrId = obj.get("user_addr_id").toString();} catch(JSONException ignored){};
		try {object.userId = obj.get("user_id").toString();} catch(JSONException ignored){};
		try {object.zip = obj.get("zip").toString();} catch(JSONException ignored){};
		// The hook runs after the fields are set, so an override sees them filled in.
		object.initWithJSONObject(obj);
		return object;
	}
	/**
	 * Empty hook; fromJSONObject calls it as its last step.
	 */
	public void initWithJSONObject(JSONObject obj) {
		
	}

	public SiDeliveryLocation duplicate() {
		SiDeliveryLocation duplicate = new SiDeliveryLocation();
		duplicate.address1 = this.address1;
		duplicate.address2 = this.address2;
		duplicate.city = this.city;
		duplicate.business_name = this.business_name;
		duplicate.instructions = this.instructions;
		duplicate.lat = this.lat;
		duplicate.lng = this.lng;
		duplicate.logicalDelete = this.logicalDelete;
		duplicate.modified = this.modified;
		duplicate.name = this.name;
		duplicate.phoneNo = this.phoneNo;
		duplicate.state = this.state;
		duplicate.userAddrId = this.userAddrId;
		duplicate.userId = this.userId;
		duplicate.zip = this.zip;
		return duplicate;
	}
}
