/*
 * Holds one loyalty transaction as strings and builds it from JSON. fromJSONArray passes each
 * element to fromJSONObject, which copies seven keys into fields and then calls the empty
 * initWithJSONObject hook. duplicate copies the same seven fields.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiLoyaltyTransactionBase extends BaseModel {
	
	private static final long serialVersionUID = 1L;
	public String balance;
	public String jsonString;
	public String pointsAdded;
	public String storeNumber;
	/**
	 * Only text in yyyy-MM-dd HH:mm:ss form can be reformatted by
	 * SiLoyaltyTransaction.formattedDateString; other text is shown unchanged.
	 */
	public String transactionDate;
	public String transactionType;
	public String transactionDescription;
	public String transactionAmount;
	/**
	 * Any element that fails to read is skipped, so the list may be shorter than the array.
	 */
	public static ArrayList<SiLoyaltyTransaction> fromJSONArray(JSONArray array) {
		ArrayList<SiLoyaltyTransaction> objects = new ArrayList<SiLoyaltyTransaction>();
		for (int i = 0; i < array.length(); i++) {
			try {
				objects.add(SiLoyaltyTransaction.fromJSONObject(array.getJSONObject(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return objects;
	}

	/**
	 * Two keys are renamed: description feeds transactionDescription and amount feeds
	 * transactionAmount. Numbers are kept as their text, e.g. a points_added of 25 becomes "25". A
	 * missing key leaves only its own field null.
	 */
	public static SiLoyaltyTransaction fromJSONObject(JSONObject obj) {
		Log.w("SiLoyaltyTransactionBase", "JSONObject");
		SiLoyaltyTransaction object = new SiLoyaltyTransaction();
		try {object.balance = obj.get("balance").toString();} catch(Exception e){};
		try {object.pointsAdded = obj.get("points_added").toString();} catch(Exception e){};
		try {object.storeNumber = obj.get("store_number").toString();} catch(Exception e){};
		try {object.transactionDate = obj.get("transaction_date").toString();} catch(Exception e){};
		try {object.transactionType = obj.get("transaction_type").toString();} catch(Exception e){};
		try {object.transactionDescription = obj.get("description").toString();} catch(Exception e){};
		try {object.transactionAmount = obj.get("amount").toString();} catch(Exception e){};
		object.initWithJSONObject(obj);
		return object;
	}
	public void initWithJSONObject(JSONObject obj) {
		
	}

	public SiLoyaltyTransaction duplicate() {
		SiLoyaltyTransaction duplicate = new SiLoyaltyTransaction();
		duplicate.balance = this.balance;
		duplicate.pointsAdded = this.pointsAdded;
		duplicate.storeNumber = this.storeNumber;
		duplicate.transactionDate = this.transactionDate;
		duplicate.transactionType = this.transactionType;
		duplicate.transactionDescription = this.transactionDescription;
		duplicate.transactionAmount = this.transactionAmount;
		return duplicate;
	}
}
