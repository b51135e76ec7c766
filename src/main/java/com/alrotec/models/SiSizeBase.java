/*
 * Parses size records from server JSON into SiSize objects holding eight string fields.
 * fromJSONArray passes each element to fromJSONObject, which reads one key per field and then
 * calls the initWithJSONObject hook. duplicate copies the same eight fields into a new SiSize.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiSizeBase extends BaseModel 
{

	private static final long serialVersionUID = 1L; 		 

	public String active;
	public String description;
	public String externalSizeId;
	public String menuTypeId;
	public String priority;
	public String sizeId;
	public String sizeName;
	public String sizePrintName;
	public String jsonString;

	/**
	 * Elements that are not JSON objects are logged and dropped, so positions in the list may not
	 * match positions in the array.
	 */
	static public ArrayList<SiSize> fromJSONArray(JSONArray jsonArray) 	{		

		ArrayList<SiSize> objects = new ArrayList<SiSize>();

		for (int i = 0; i < jsonArray.length(); i++) 
		{
			try 
			{                 
				objects.add(SiSize.fromJSONObject(jsonArray.getJSONObject(i)));                 
			} 
			catch (JSONException e) 
			{                 
				e.printStackTrace();             
			}         
		}         
		return objects;     
	} 

	static public SiSize fromJSONObject(JSONObject jsonObject) 	{ 

		Log.w("SiSizeBase", "JSONObject");		

		SiSize object = new SiSize();

		// A missing key leaves only its field null. A numeric value such as priority 3 is stored
		// as "3", and a JSON null is stored as "null".
		try {
			object.active = jsonObject.get("active").toString();
		} catch (JSONException ignore) { }

		try {
			object.description = jsonObject.get("description").toString();
		} catch (JSONException ignore) { }

		try {
			object.externalSizeId = jsonObject.get("external_size_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.menuTypeId = jsonObject.get("menu_type_id").toString();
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
			object.sizePrintName = jsonObject.get("size_print_name").toString();
		} catch (JSONException ignore) { }

		// Runs after every field is filled. The base version does nothing, and SiSize does not
		// override it.
		object.initWithJSONObject(jsonObject);
		return object; 
	}  

	public void initWithJSONObject(JSONObject jsonObject) { } // Override this method in SiSize class.

	/**
	 * The copy gets only the eight parsed fields.
	 */
	public SiSize duplicate()
	{
		SiSize newObject = new SiSize();
		newObject.active = this.active;
		newObject.description = this.description;
		newObject.externalSizeId = this.externalSizeId;
		newObject.menuTypeId = this.menuTypeId;
		newObject.priority = this.priority;
		newObject.sizeId = this.sizeId;
		newObject.sizeName = this.sizeName;
		newObject.sizePrintName = this.sizePrintName;
		return newObject;
	}
}
