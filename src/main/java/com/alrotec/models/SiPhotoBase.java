/*
 * Builds SiPhoto objects from server JSON, with each value kept as a string. fromJSONArray hands
 * every element to fromJSONObject, which fills eight fields from fixed keys and then calls the
 * initWithJSONObject hook. duplicate copies those eight fields into a new SiPhoto.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiPhotoBase extends BaseModel 
{

	private static final long serialVersionUID = 1L; 		 

	public String created;
	public String height;
	public String id;
	public String itemId;
	public String logicalDelete;
	public String modified;
	public String url;
	public String width;
	public String jsonString;

	/**
	 * Catches any Exception, not only JSONException, so an element that is not an object or fails
	 * to parse is logged and left out of the list.
	 */
	static public ArrayList<SiPhoto> fromJSONArray(JSONArray jsonArray) 	{		

		ArrayList<SiPhoto> objects = new ArrayList<SiPhoto>();

		for (int i = 0; i < jsonArray.length(); i++) 
		{
			try 
			{                 
				objects.add(SiPhoto.fromJSONObject(jsonArray.getJSONObject(i)));                 
			} 
			catch (Exception e) 
			{                 
				e.printStackTrace();             
			}         
		}         
		return objects;     
	} 

	static public SiPhoto fromJSONObject(JSONObject jsonObject) 	{ 

		Log.w("SiPhotoBase", "JSONObject");		

		SiPhoto object = new SiPhoto();

		// A missing key leaves its field null. A numeric height or width arrives as text, so 640
		// becomes "640", and a JSON null becomes "null".
		try {
			object.created = jsonObject.get("created").toString();
		} catch (Exception ignore) { }

		try {
			object.height = jsonObject.get("height").toString();
		} catch (Exception ignore) { }

		try {
			object.id = jsonObject.get("id").toString();
		} catch (Exception ignore) { }

		try {
			object.itemId = jsonObject.get("item_id").toString();
		} catch (Exception ignore) { }

		try {
			object.logicalDelete = jsonObject.get("logical_delete").toString();
		} catch (Exception ignore) { }

		try {
			object.modified = jsonObject.get("modified").toString();
		} catch (Exception ignore) { }

		try {
			object.url = jsonObject.get("url").toString();
		} catch (Exception ignore) { }

		try {
			object.width = jsonObject.get("width").toString();
		} catch (Exception ignore) { }

		// Runs after all fields are set, so an override can read them; the base version does
		// nothing.
		object.initWithJSONObject(jsonObject);
		return object; 
	}  

	public void initWithJSONObject(JSONObject jsonObject) { } // Override this method in SiPhoto class.

	public SiPhoto duplicate()
	{
		SiPhoto newObject = new SiPhoto();
		newObject.created = this.created;
		newObject.height = this.height;
		newObject.id = this.id;
		newObject.itemId = this.itemId;
		newObject.logicalDelete = this.logicalDelete;
		newObject.modified = this.modified;
		newObject.url = this.url;
		newObject.width = this.width;
		return newObject;
	}
}
