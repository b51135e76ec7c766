/*
 * Turns server JSON into SiModifierSizeMap objects that hold every value as a string.
 * fromJSONArray calls fromJSONObject for each element, and fromJSONObject copies seven known keys
 * into fields and then calls the initWithJSONObject hook so a subclass can read more. duplicate
 * builds a fresh SiModifierSizeMap with the same seven fields.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiModifierSizeMapBase extends BaseModel 
{

	private static final long serialVersionUID = 1L; 		 

	public String active;
	public String merchantId;
	public String modifierItemId;
	public String modifierPrice;
	public String modifierSizeId;
	public String priority;
	public String sizeId;
	public String jsonString;

	/**
	 * An element that is not a JSON object makes getJSONObject throw. That element is logged and
	 * skipped, so the list can be shorter than the array, and an empty array gives an empty list.
	 */
	static public ArrayList<SiModifierSizeMap> fromJSONArray(JSONArray jsonArray) 	{		

		ArrayList<SiModifierSizeMap> objects = new ArrayList<SiModifierSizeMap>();

		for (int i = 0; i < jsonArray.length(); i++) 
		{
			try 
			{                 
				objects.add(SiModifierSizeMap.fromJSONObject(jsonArray.getJSONObject(i)));                 
			} 
			catch (JSONException e) 
			{                 
				e.printStackTrace();             
			}         
		}         
		return objects;     
	} 

	static public SiModifierSizeMap fromJSONObject(JSONObject jsonObject) 	{ 

		Log.w("SiModifierSizeMapBase", "JSONObject");		

		SiModifierSizeMap object = new SiModifierSizeMap();

		// Each key is read in its own try, so a missing key leaves only its field null. Numbers
		// come back in text form, so 12.5 becomes "12.5", and a JSON null becomes "null".
		try {
			object.active = jsonObject.get("active").toString();
		} catch (JSONException ignore) { }

		try {
			object.merchantId = jsonObject.get("merchant_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.modifierItemId = jsonObject.get("modifier_item_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.modifierPrice = jsonObject.get("modifier_price").toString();
		} catch (JSONException ignore) { }

		try {
			object.modifierSizeId = jsonObject.get("modifier_size_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.priority = jsonObject.get("priority").toString();
		} catch (JSONException ignore) { }

		try {
			object.sizeId = jsonObject.get("size_id").toString();
		} catch (JSONException ignore) { }

		object.initWithJSONObject(jsonObject);
		return object; 
	}  

	public void initWithJSONObject(JSONObject jsonObject) { } // Override this method in SiModifierSizeMap class.

	public SiModifierSizeMap duplicate()
	{
		SiModifierSizeMap newObject = new SiModifierSizeMap();
		newObject.active = this.active;
		newObject.merchantId = this.merchantId;
		newObject.modifierItemId = this.modifierItemId;
		newObject.modifierPrice = this.modifierPrice;
		newObject.modifierSizeId = this.modifierSizeId;
		newObject.priority = this.priority;
		newObject.sizeId = this.sizeId;
		return newObject;
	}
}
