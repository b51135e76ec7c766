/*
 * Reads item size prices from server JSON into SiSizePrice objects with ten string fields.
 * fromJSONArray sends each element through fromJSONObject, which fills the fields from fixed keys
 * and then calls the initWithJSONObject hook. duplicate copies those ten fields. SiSizePrice turns
 * points and price into numbers, so their text form decides what it returns.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiSizePriceBase extends BaseModel 
{

	private static final long serialVersionUID = 1L; 		 

	public String active;
	public String brandPointsId;
	public String itemId;
	public String itemSizeId;
	/**
	 * Kept as text; SiSizePrice.getPoints gives 0 unless it is a whole number such as "150".
	 */
	public String points;
	/**
	 * Kept as text; SiSizePrice.getPrice parses it, so a numeric 4.5 becomes "4.5" here and 4.5f
	 * there.
	 */
	public String price;
	public String priority;
	public String sizeId;
	public String sizeName;
	public String taxGroup;
	public String jsonString;

	/**
	 * Elements that are not JSON objects are logged and skipped.
	 */
	static public ArrayList<SiSizePrice> fromJSONArray(JSONArray jsonArray) 	{		

		ArrayList<SiSizePrice> objects = new ArrayList<SiSizePrice>();

		for (int i = 0; i < jsonArray.length(); i++) 
		{
			try 
			{                 
				objects.add(SiSizePrice.fromJSONObject(jsonArray.getJSONObject(i)));                 
			} 
			catch (JSONException e) 
			{                 
				e.printStackTrace();             
			}         
		}         
		return objects;     
	} 

	static public SiSizePrice fromJSONObject(JSONObject jsonObject) 	{ 

		Log.w("SiSizePriceBase", "JSONObject");		

		SiSizePrice object = new SiSizePrice();

		// A missing key leaves its field null, and a JSON null is stored as "null". Both make the
		// numeric readers in SiSizePrice return 0.
		try {
			object.active = jsonObject.get("active").toString();
		} catch (JSONException ignore) { }

		try {
			object.brandPointsId = jsonObject.get("brand_points_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.itemId = jsonObject.get("item_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.itemSizeId = jsonObject.get("item_size_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.points = jsonObject.get("points").toString();
		} catch (JSONException ignore) { }

		try {
			object.price = jsonObject.get("price").toString();
		} catch (JSONException ignore) { }

		try {
			object.priority = jsonObject.get("priority").toString();
		} catch (JSONException ignore) { }

		try {
			object.sizeId = jsonObject.get("size_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.sizeName = jsonObject.get("size_name").toString();
		} catch (JSONException ignore) { }

		try {
			object.taxGroup = jsonObject.get("tax_group").toString();
		} catch (JSONException ignore) { }

		// Called after all ten fields are set; the base version does nothing.
		object.initWithJSONObject(jsonObject);
		return object; 
	}  

	public void initWithJSONObject(JSONObject jsonObject) { } // Override this method in SiSizePrice class.

	public SiSizePrice duplicate()
	{
		SiSizePrice newObject = new SiSizePrice();
		newObject.active = this.active;
		newObject.brandPointsId = this.brandPointsId;
		newObject.itemId = this.itemId;
		newObject.itemSizeId = this.itemSizeId;
		newObject.points = this.points;
		newObject.price = this.price;
		newObject.priority = this.priority;
		newObject.sizeId = this.sizeId;
		newObject.sizeName = this.sizeName;
		newObject.taxGroup = this.taxGroup;
		return newObject;
	}
}
