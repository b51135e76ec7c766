/*
 * Turns combo records from JSON into objects with text fields for status, names, ids and price.
 * fromJSONArray passes each element to fromJSONObject, which copies each key in its own try block
 * and then calls initWithJSONObject. SiCombo overrides that hook to read its modifier item lists,
 * so the call must stay after the field copies.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiComboBase extends BaseModel {
    private static final long serialVersionUID = 1L;
    //region Fields
    public String active;
    public String comboDescription;
    public String comboExternalId;
    public String comboId;
    public String comboName;
    public String menuId;
    public String price;
    public String jsonString;
    //endregion

    public static ArrayList<SiCombo> fromJSONArray(JSONArray jsonArray) {
        // Non-object elements are printed and skipped; the rest keep their relative order.
        ArrayList<SiCombo> objects = new ArrayList<SiCombo>();
        for (int i = 0; i < jsonArray.length(); i += 1) {
            try {
                objects.add(SiCombo.fromJSONObject(jsonArray.getJSONObject(i)));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return objects;
    }

    public static SiCombo fromJSONObject(JSONObject jsonObject) {
        Log.w("SiComboBase", "JSONObject");
        SiCombo object = new SiCombo();
        try {
            // An absent key makes get throw and leaves the field null; a price of 4.5 in JSON is
            // stored as the text "4.5".
            object.active = jsonObject.get("active").toString();
        } catch (JSONException ex) {
        }
        try {
            object.comboDescription = jsonObject.get("combo_description").toString();
        } catch (JSONException ex) {
        }
        try {
            object.comboExternalId = jsonObject.get("combo_external_id").toString();
        } catch (JSONException ex) {
        }
        try {
            object.comboId = jsonObject.get("combo_id").toString();
        } catch (JSONException ex) {
        }
        try {
            object.comboName = jsonObject.get("combo_name").toString();
        } catch (JSONException ex) {
        }
        try {
            object.menuId = jsonObject.get("menu_id").toString();
        } catch (JSONException ex) {
        }
        try {
            object.price = jsonObject.get("price").toString();
        } catch (JSONException ex) {
        }
        object.initWithJSONObject(jsonObject);
        return object;
    }


    public void initWithJSONObject(JSONObject jsonObject) {

    }

    /**
     * Copies the seven fields listed into a new SiCombo; jsonString is left null.
     */
    public SiCombo duplicate() {
        SiCombo duplicate = new SiCombo();
        duplicate.active = this.active;
        duplicate.comboDescription = this.comboDescription;
        duplicate.comboExternalId = this.comboExternalId;
        duplicate.comboId = this.comboId;
        duplicate.comboName = this.comboName;
        duplicate.menuId = this.menuId;
        duplicate.price = this.price;
        return duplicate;
    }
}
