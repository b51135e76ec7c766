/*
 * Reads a modifier item entry (item id, minimum, timestamps and delete flag) from JSON into text
 * fields, one object at a time or for a whole array. Each key is read on its own so absent keys
 * leave nulls; the initWithJSONObject hook runs after them, and duplicate copies the five parsed
 * fields.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiComesWithModifierItemBase extends BaseModel {
    private static final long serialVersionUID = 1L;
    //region Fields
    public String created;
    public String logicalDelete;
    public String modItemMin;
    public String modified;
    public String modifierItemId;
    public String jsonString;
    //endregion

    public static ArrayList<SiComesWithModifierItem> fromJSONArray(JSONArray jsonArray) {
        // Elements that fail getJSONObject are printed and dropped.
        ArrayList<SiComesWithModifierItem> objects = new ArrayList<SiComesWithModifierItem>();
        for (int i = 0; i < jsonArray.length(); i += 1) {
            try {
                objects.add(SiComesWithModifierItem.fromJSONObject(jsonArray.getJSONObject(i)));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return objects;
    }

    public static SiComesWithModifierItem fromJSONObject(JSONObject jsonObject) {
        Log.w("SiComesWithModifierItemBase", "JSONObject");
        SiComesWithModifierItem object = new SiComesWithModifierItem();
        try {
            object.created = jsonObject.get("created").toString();
        } catch (JSONException ex) {
        }
        try {
            object.logicalDelete = jsonObject.get("logical_delete").toString();
        } catch (JSONException ex) {
        }
        try {
            // mod_item_min stays text; nothing here checks that it is numeric, and a JSON null is
            // stored as "null".
            object.modItemMin = jsonObject.get("mod_item_min").toString();
        } catch (JSONException ex) {
        }
        try {
            object.modified = jsonObject.get("modified").toString();
        } catch (JSONException ex) {
        }
        try {
            object.modifierItemId = jsonObject.get("modifier_item_id").toString();
        } catch (JSONException ex) {
        }
        // Runs after all fields are set; the base version does nothing.
        object.initWithJSONObject(jsonObject);
        return object;
    }


    public void initWithJSONObject(JSONObject jsonObject) {

    }

    /**
     * The copy shares the same strings and does not carry jsonString.
     */
    public SiComesWithModifierItem duplicate() {
        SiComesWithModifierItem duplicate = new SiComesWithModifierItem();
        duplicate.created = this.created;
        duplicate.logicalDelete = this.logicalDelete;
        duplicate.modItemMin = this.modItemMin;
        duplicate.modified = this.modified;
        duplicate.modifierItemId = this.modifierItemId;
        return duplicate;
    }
}
