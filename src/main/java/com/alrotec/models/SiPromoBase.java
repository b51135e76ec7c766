/*
 * Maps a promo record from server JSON onto a SiPromo with twenty-two string fields. fromJSONArray
 * feeds each array element to fromJSONObject, which reads one key per field and then calls the
 * initWithJSONObject hook. duplicate copies the same twenty-two fields into a new SiPromo. SiPromo
 * reads several of these strings as dates and numbers, so their text form matters beyond this
 * class.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiPromoBase extends BaseModel 
{

	private static final long serialVersionUID = 1L; 		 

	public String active;
	public String created;
	public String currentDollarsSpent;
	/**
	 * SiPromo.getDetails parses currentNumberOfRedemptions and maxRedemptions with
	 * Integer.parseInt and subtracts them, so 3 and 10 give "7 out of 10 left". A decimal or null
	 * value stops the details at that point.
	 */
	public String currentNumberOfRedemptions;
	public String description;
	/**
	 * SiPromo.getDetails expects yyyy-MM-dd here and shows an expiry only when the date is less
	 * than a month ahead.
	 */
	public String endDate;
	public String logicalDelete;
	/**
	 * SiPromo.getDetails parses this as a float and shows it as a minimum order when it is above
	 * zero.
	 */
	public String maxDollarsToSpend;
	public String maxRedemptions;
	public String maxUse;
	public String modified;
	public String offer;
	public String payorMerchantUserId;
	/**
	 * When this is not empty, SiPromo.getDescriptionWithPoints shows it after the description, as
	 * in "Free drink - 50 pts".
	 */
	public String points;
	public String promoId;
	public String promoKeyWord;
	public String promoType;
	public String isPublic;
	public String reallocate;
	public String showInApp;
	public String startDate;
	public String validOnFirstOrderOnly;
	public String jsonString;

	/**
	 * A non-object element is logged and skipped, so the result may hold fewer promos than the
	 * array.
	 */
	static public ArrayList<SiPromo> fromJSONArray(JSONArray jsonArray) 	{		

		ArrayList<SiPromo> objects = new ArrayList<SiPromo>();

		for (int i = 0; i < jsonArray.length(); i++) 
		{
			try 
			{                 
				objects.add(SiPromo.fromJSONObject(jsonArray.getJSONObject(i)));                 
			} 
			catch (JSONException e) 
			{                 
				e.printStackTrace();             
			}         
		}         
		return objects;     
	} 

	static public SiPromo fromJSONObject(JSONObject jsonObject) 	{ 

		Log.w("SiPromoBase", "JSONObject");		

		SiPromo object = new SiPromo();

		// Each key is read in its own try, so a missing key leaves only that field null. Numbers
		// are stored in text form, and a JSON null is stored as "null".
		try {
			object.active = jsonObject.get("active").toString();
		} catch (JSONException ignore) { }

		try {
			object.created = jsonObject.get("created").toString();
		} catch (JSONException ignore) { }

		try {
			object.currentDollarsSpent = jsonObject.get("current_dollars_spent").toString();
		} catch (JSONException ignore) { }

		try {
			object.currentNumberOfRedemptions = jsonObject.get("current_number_of_redemptions").toString();
		} catch (JSONException ignore) { }

		try {
			object.description = jsonObject.get("description").toString();
		} catch (JSONException ignore) { }

		try {
			object.endDate = jsonObject.get("end_date").toString();
		} catch (JSONException ignore) { }

		try {
			object.logicalDelete = jsonObject.get("logical_delete").toString();
		} catch (JSONException ignore) { }

		try {
			object.maxDollarsToSpend = jsonObject.get("max_dollars_to_spend").toString();
		} catch (JSONException ignore) { }

		try {
			object.maxRedemptions = jsonObject.get("max_redemptions").toString();
		} catch (JSONException ignore) { }

		try {
			object.maxUse = jsonObject.get("max_use").toString();
		} catch (JSONException ignore) { }

		try {
			object.modified = jsonObject.get("modified").toString();
		} catch (JSONException ignore) { }

		try {
			object.offer = jsonObject.get("offer").toString();
		} catch (JSONException ignore) { }

		try {
			object.payorMerchantUserId = jsonObject.get("payor_merchant_user_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.points = jsonObject.get("points").toString();
		} catch (JSONException ignore) { }

		try {
			object.promoId = jsonObject.get("promo_id").toString();
		} catch (JSONException ignore) { }

		try {
			object.promoKeyWord = jsonObject.get("promo_key_word").toString();
		} catch (JSONException ignore) { }

		try {
			object.promoType = jsonObject.get("promo_type").toString();
		} catch (JSONException ignore) { }

		try {
			object.isPublic = jsonObject.get("is_public").toString();
		} catch (JSONException ignore) { }

		try {
			object.reallocate = jsonObject.get("reallocate").toString();
		} catch (JSONException ignore) { }

		try {
			object.showInApp = jsonObject.get("show_in_app").toString();
		} catch (JSONException ignore) { }

		try {
			object.startDate = jsonObject.get("start_date").toString();
		} catch (JSONException ignore) { }

		try {
			object.validOnFirstOrderOnly = jsonObject.get("valid_on_first_order_only").toString();
		} catch (JSONException ignore) { }

		// Called last so an override sees every parsed field; the base version does nothing.
		object.initWithJSONObject(jsonObject);
		return object; 
	}  

	public void initWithJSONObject(JSONObject jsonObject) { } // Override this method in SiPromo class.

	/**
	 * The copy shares the field strings, which cannot change, so later reassigning a field on
	 * either object leaves the other as it was.
	 */
	public SiPromo duplicate()
	{
		SiPromo newObject = new SiPromo();
		newObject.active = this.active;
		newObject.created = this.created;
		newObject.currentDollarsSpent = this.currentDollarsSpent;
		newObject.currentNumberOfRedemptions = this.currentNumberOfRedemptions;
		newObject.description = this.description;
		newObject.endDate = this.endDate;
		newObject.logicalDelete = this.logicalDelete;
		newObject.maxDollarsToSpend = this.maxDollarsToSpend;
		newObject.maxRedemptions = this.maxRedemptions;
		newObject.maxUse = this.maxUse;
		newObject.modified = this.modified;
		newObject.offer = this.offer;
		newObject.payorMerchantUserId = this.payorMerchantUserId;
		newObject.points = this.points;
		newObject.promoId = this.promoId;
		newObject.promoKeyWord = this.promoKeyWord;
		newObject.promoType = this.promoType;
		newObject.isPublic = this.isPublic;
		newObject.reallocate = this.reallocate;
		newObject.showInApp = this.showInApp;
		newObject.startDate = this.startDate;
		newObject.validOnFirstOrderOnly = this.validOnFirstOrderOnly;
		return newObject;
	}
}
