/*
 * Parses allowed-modifier-group records from JSON into an object whose fields all hold text.
 * fromJSONArray sends each element through fromJSONObject, which reads every key separately so one
 * absent key does not stop the rest, and then calls initWithJSONObject as a hook for subclasses.
 * duplicate makes a field-by-field copy into a new SiAllowedModifierGroup. Counts and prices stay
 * strings here; SiAllowedModifierGroup converts and defaults them.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiAllowedModifierGroupBase extends BaseModel {
    private static final long serialVersionUID = 1L;
    //region Fields
    public String comboTag;
    public String created;
    public String displayName;
    public String logicalDelete;
    public String mapId;
    public String max;
    public String merchantId;
    public String min;
    public String modified;
    public String modifierGroupId;
    public String priceMax;
    public String priceOverride;
    public String priority;
    public String jsonString;
    //endregion

    public static ArrayList<SiAllowedModifierGroup> fromJSONArray(JSONArray jsonArray) {
        // Elements that are not JSON objects throw JSONException from getJSONObject and are
        // printed and left out, so positions in the result may not match the input.
        ArrayList<SiAllowedModifierGroup> objects = new ArrayList<SiAllowedModifierGroup>();
        for (int i = 0; i < jsonArray.length(); i += 1) {
            try {
                objects.add(SiAllowedModifierGroup.fromJSONObject(jsonArray.getJSONObject(i)));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return objects;
    }

    public static SiAllowedModifierGroup fromJSONObject(JSONObject jsonObject) {
        Log.w("SiAllowedModifierGroupBase", "JSONObject");
        SiAllowedModifierGroup object = new SiAllowedModifierGroup();
        try {
            // get throws JSONException for an absent key, leaving the field null; a JSON null
            // becomes the text "null", which getPriceMax and getPriceOverride treat like a missing
            // value.
            object.comboTag = jsonObject.get("combo_tag").toString();
        } catch (JSONException ex) {
        }
        try {
            object.created = jsonObject.get("created").toString();
        } catch (JSONException ex) {
        }
        try {
            object.displayName = jsonObject.get("display_name").toString();
        } catch (JSONException ex) {
        }
        try {
            object.logicalDelete = jsonObject.get("logical_delete").toString();
        } catch (JSONException ex) {
        }
        try {
            object.mapId = jsonObject.get("map_id").toString();
        } catch (JSONException ex) {
        }
        try {
            // max and min keep whatever text the server sent, e.g. 3 becomes "3"; they are parsed
            // only when getMax or getMin is called.
            object.max = jsonObject.get("max").toString();
        } catch (JSONException ex) {
        }
        try {
            object.merchantId = jsonObject.get("merchant_id").toString();
        } catch (JSONException ex) {
        }
        try {
            object.min = jsonObject.get("min").toString();
        } catch (JSONException ex) {
        }
        try {
            object.modified = jsonObject.get("modified").toString();
        } catch (JSONException ex) {
        }
        try {
            object.modifierGroupId = jsonObject.get("modifier_group_id").toString();
        } catch (JSONException ex) {
        }
        try {
            object.priceMax = jsonObject.get("price_max").toString();
        } catch (JSONException ex) {
        }
        try {
            object.priceOverride = jsonObject.get("price_override").toString();
        } catch (JSONException ex) {
        }
        try {
            object.priority = jsonObject.get("priority").toString();
        } catch (JSONException ex) {
        }
        // Called after all keys are copied, so an override can rely on them.
        object.initWithJSONObject(jsonObject);
        return object;
    }


    public void initWithJSONObject(JSONObject jsonObject) {

    }

    /**
     * Copies every field except jsonString; the copy shares the same string instances, which
     * cannot change under it because strings are immutable.
     */
    public SiAllowedModifierGroup duplicate() {
        SiAllowedModifierGroup duplicate = new SiAllowedModifierGroup();
        duplicate.comboTag = this.comboTag;
        duplicate.created = this.created;
        duplicate.displayName = this.displayName;
        duplicate.logicalDelete = this.logicalDelete;
        duplicate.mapId = this.mapId;
        duplicate.max = this.max;
        duplicate.merchantId = this.merchantId;
        duplicate.min = this.min;
        duplicate.modified = this.modified;
        duplicate.modifierGroupId = this.modifierGroupId;
        duplicate.priceMax = this.priceMax;
        duplicate.priceOverride = this.priceOverride;
        duplicate.priority = this.priority;
        return duplicate;
    }
}
