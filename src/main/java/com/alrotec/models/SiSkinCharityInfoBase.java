/*
 * Builds SiSkinCharityInfo objects from server JSON, storing seven charity settings as strings.
 * fromJSONArray gives each element to fromJSONObject, which reads one key per field and then calls
 * the initWithJSONObject hook. duplicate copies the seven fields into a new SiSkinCharityInfo.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiSkinCharityInfoBase extends BaseModel 
{

	private static final long serialVersionUID = 1L; 		 

	public String charityActive;
	public String charityAlertBody;
	public String charityAlertCancel;
	public String charityAlertOkay;
	public String charityAlertTitle;
	public String charityNavText;
	public String charityWebHostBase;
	public String jsonString;

	/**
	 * Only JSONException is caught, which comes from an element that is not an object. That
	 * element is logged and left out, and an empty array yields an empty list.
	 */
	static public ArrayList<SiSkinCharityInfo> fromJSONArray(JSONArray jsonArray) 	{		

		ArrayList<SiSkinCharityInfo> objects = new ArrayList<SiSkinCharityInfo>();

		for (int i = 0; i < jsonArray.length(); i++) 
		{
			try 
			{                 
				objects.add(SiSkinCharityInfo.fromJSONObject(jsonArray.getJSONObject(i)));                 
			} 
			catch (JSONException e) 
			{                 
				e.printStackTrace();             
			}         
		}         
		return objects;     
	} 

	static public SiSkinCharityInfo fromJSONObject(JSONObject jsonObject) 	{ 

		Log.w("SiSkinCharityInfoBase", "JSONObject");		

		SiSkinCharityInfo object = new SiSkinCharityInfo();

		// Each key is tried alone, so a missing key leaves only that field null. A boolean such as
		// true for charity_active becomes "true", and a JSON null becomes "null".
		try {
			object.charityActive = jsonObject.get("charity_active").toString();
		} catch (JSONException ignore) { }

		try {
			object.charityAlertBody = jsonObject.get("charity_alert_body").toString();
		} catch (JSONException ignore) { }

		try {
			object.charityAlertCancel = jsonObject.get("charity_alert_cancel").toString();
		} catch (JSONException ignore) { }

		try {
			object.charityAlertOkay = jsonObject.get("charity_alert_okay").toString();
		} catch (JSONException ignore) { }

		try {
			object.charityAlertTitle = jsonObject.get("charity_alert_title").toString();
		} catch (JSONException ignore) { }

		try {
			object.charityNavText = jsonObject.get("charity_nav_text").toString();
		} catch (JSONException ignore) { }

		try {
			object.charityWebHostBase = jsonObject.get("charity_web_host_base").toString();
		} catch (JSONException ignore) { }

		// Runs after every field is set. The base version does nothing, and SiSkinCharityInfo does
		// not override it.
		object.initWithJSONObject(jsonObject);
		return object; 
	}  

	public void initWithJSONObject(JSONObject jsonObject) { } // Override this method in SiSkinCharityInfo class.

	/**
	 * Copies only the seven parsed fields into a new object.
	 */
	public SiSkinCharityInfo duplicate()
	{
		SiSkinCharityInfo newObject = new SiSkinCharityInfo();
		newObject.charityActive = this.charityActive;
		newObject.charityAlertBody = this.charityAlertBody;
		newObject.charityAlertCancel = this.charityAlertCancel;
		newObject.charityAlertOkay = this.charityAlertOkay;
		newObject.charityAlertTitle = this.charityAlertTitle;
		newObject.charityNavText = this.charityNavText;
		newObject.charityWebHostBase = this.charityWebHostBase;
		return newObject;
	}
}
