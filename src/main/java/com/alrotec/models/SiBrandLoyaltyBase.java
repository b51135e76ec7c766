/*
 * Builds a brand loyalty account from JSON: code numbers, points and a usd balance as strings,
 * plus nested lists of attributes and transactions parsed by their own fromJSONArray.
 * fromJSONObject fills each value in its own try block, then calls the initWithJSONObject hook;
 * duplicate copies the fields into a new SiBrandLoyalty.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiBrandLoyaltyBase extends BaseModel {
    private static final long serialVersionUID = 1L;
    //region Fields
    public String barcodeNumber;
    public String qrcodeNumber;
    public String loyaltyNumber;
    public String loyaltyPoints;
    public String usd;
    public ArrayList<SiLoyaltyAttribute> loyaltyAttributes;
    public ArrayList<SiLoyaltyTransaction> loyaltyTransactions;
    public String jsonString;
    //endregion

    public static ArrayList<SiBrandLoyalty> fromJSONArray(JSONArray jsonArray) {
        // Any exception while parsing an element, not only a JSON error, is printed and that
        // element is skipped.
        ArrayList<SiBrandLoyalty> objects = new ArrayList<SiBrandLoyalty>();
        for (int i = 0; i < jsonArray.length(); i += 1) {
            try {
                objects.add(SiBrandLoyalty.fromJSONObject(jsonArray.getJSONObject(i)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return objects;
    }

    public static SiBrandLoyalty fromJSONObject(JSONObject jsonObject) {
        Log.w("SiBrandLoyaltyBase", "JSONObject");
        SiBrandLoyalty object = new SiBrandLoyalty();
        try {
            object.barcodeNumber = jsonObject.get("barcode_number").toString();
        } catch (Exception ex) {
        }
        try {
            object.qrcodeNumber = jsonObject.get("qrcode_number").toString();
        } catch (Exception ex) {
        }
        try {
            object.loyaltyNumber = jsonObject.get("loyalty_number").toString();
        } catch (Exception ex) {
        }
        try {
            object.loyaltyPoints = jsonObject.get("loyalty_points").toString();
        } catch (Exception ex) {
        }
        try {
            // usd is kept only when the JSON value is a string other than "null"; a number, a JSON
            // null or the text "null" leaves usd null.
            Object usd = jsonObject.get("usd");
            if (usd instanceof String) {
                String balance = usd.toString();
                if (balance != null && !balance.equals("null")) {
                    object.usd = balance;
                }
            }
        } catch (Exception ex) {
        }
        try {
            // A missing key or a value that is not an array (the cast fails) falls back to an
            // empty list, so both lists are non-null after parsing.
            object.loyaltyAttributes = SiLoyaltyAttribute.fromJSONArray((JSONArray) jsonObject.get("loyalty_attributes"));
        } catch (Exception ex) {
            object.loyaltyAttributes = new ArrayList<SiLoyaltyAttribute>();
        }
        try {
            object.loyaltyTransactions = SiLoyaltyTransaction.fromJSONArray((JSONArray) jsonObject.get("loyalty_transactions"));
        } catch (Exception ex) {
            object.loyaltyTransactions = new ArrayList<SiLoyaltyTransaction>();
        }
        object.initWithJSONObject(jsonObject);
        return object;
    }


    public void initWithJSONObject(JSONObject jsonObject) {

    }

    public SiBrandLoyalty duplicate() {
        SiBrandLoyalty duplicate = new SiBrandLoyalty();
        duplicate.barcodeNumber = this.barcodeNumber;
        duplicate.qrcodeNumber = this.qrcodeNumber;
        duplicate.loyaltyNumber = this.loyaltyNumber;
        duplicate.loyaltyPoints = this.loyaltyPoints;
        duplicate.usd = this.usd;
        // The lists are shared, not copied: adding to or removing from one object's list changes
        // the duplicate's too.
        duplicate.loyaltyAttributes = this.loyaltyAttributes;
        duplicate.loyaltyTransactions = this.loyaltyTransactions;
        return duplicate;
    }
}
