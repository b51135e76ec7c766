/*
 * Holds a merchant's delivery settings read from JSON: cost, increment, distance, days ahead,
 * minimum order and minimum delivery time, plus ids, flags and timestamps, all kept as text.
 * fromJSONArray runs fromJSONObject on each element, and fromJSONObject copies each key in its own
 * try block so a missing key only leaves that field null. duplicate copies the twelve parsed
 * fields into a new SiDeliveryInfo.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiDeliveryInfoBase extends BaseModel {
    private static final long serialVersionUID = 1L;
    //region Fields
    public String active;
    public String created;
    /**
     * Money and distance values keep the server's text, e.g. a JSON 2.5 becomes "2.5"; callers
     * must parse them and handle "null".
     */
    public String deliveryCost;
    public String deliveryIncrement;
    public String logicalDelete;
    public String maxDaysOut;
    public String maxDistance;
    public String merchantDeliveryId;
    public String merchantId;
    public String minimumDeliveryTime;
    public String minimumOrder;
    public String modified;
    public String jsonString;
    //endregion

    public static ArrayList<SiDeliveryInfo> fromJSONArray(JSONArray jsonArray) {
        // The loop prints and skips any element that is not a JSON object; a null array throws
        // from length().
        ArrayList<SiDeliveryInfo> objects = new ArrayList<SiDeliveryInfo>();
        for (int i = 0; i < jsonArray.length(); i += 1) {
            try {
                objects.add(SiDeliveryInfo.fromJSONObject(jsonArray.getJSONObject(i)));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return objects;
    }

    public static SiDeliveryInfo fromJSONObject(JSONObject jsonObject) {
        Log.w("SiDeliveryInfoBase", "JSONObject");
        SiDeliveryInfo object = new SiDeliveryInfo();
        try {
            // A missing key throws JSONException inside get, which is caught, so the field stays
            // null and reading continues with the next key. A JSON null counts as present and is
            // stored as the text "null".
            object.active = jsonObject.get("active").toString();
        } catch (JSONException ex) {
        }
        try {
            object.created = jsonObject.get("created").toString();
        } catch (JSONException ex) {
        }
        try {
            object.deliveryCost = jsonObject.get("delivery_cost").toString();
        } catch (JSONException ex) {
        }
        try {
            object.deliveryIncrement = jsonObject.get("delivery_increment").toString();
        } catch (JSONException ex) {
        }
        try {
            object.logicalDelete = jsonObject.get("logical_delete").toString();
        } catch (JSONException ex) {
        }
        try {
            object.maxDaysOut = jsonObject.get("max_days_out").toString();
        } catch (JSONException ex) {
        }
        try {
            object.maxDistance = jsonObject.get("max_distance").toString();
        } catch (JSONException ex) {
        }
        try {
            object.merchantDeliveryId = jsonObject.get("merchant_delivery_id").toString();
        } catch (JSONException ex) {
        }
        try {
            object.merchantId = jsonObject.get("merchant_id").toString();
        } catch (JSONException ex) {
        }
        try {
            object.minimumDeliveryTime = jsonObject.get("minimum_delivery_time").toString();
        } catch (JSONException ex) {
        }
        try {
            object.minimumOrder = jsonObject.get("minimum_order").toString();
        } catch (JSONException ex) {
        }
        try {
            object.modified = jsonObject.get("modified").toString();
        } catch (JSONException ex) {
        }
        // Returns whatever keys were found; an empty JSON object yields an instance with every
        // field null.
        return object;
    }

    /**
     * New SiDeliveryInfo sharing the same twelve strings; jsonString is not carried over.
     */
    public SiDeliveryInfo duplicate() {
        SiDeliveryInfo duplicate = new SiDeliveryInfo();
        duplicate.active = this.active;
        duplicate.created = this.created;
        duplicate.deliveryCost = this.deliveryCost;
        duplicate.deliveryIncrement = this.deliveryIncrement;
        duplicate.logicalDelete = this.logicalDelete;
        duplicate.maxDaysOut = this.maxDaysOut;
        duplicate.maxDistance = this.maxDistance;
        duplicate.merchantDeliveryId = this.merchantDeliveryId;
        duplicate.merchantId = this.merchantId;
        duplicate.minimumDeliveryTime = this.minimumDeliveryTime;
        duplicate.minimumOrder = this.minimumOrder;
        duplicate.modified = this.modified;
        return duplicate;
    }
}
