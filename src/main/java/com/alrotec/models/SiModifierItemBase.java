/*
 * Parses modifier-item JSON into SiModifierItem objects with their size maps, and makes shallow
 * copies of them. Each scalar key is stored as its string form, a missing key leaves the field
 * null, and only JSONException is caught. The initWithJSONObject hook runs last, and
 * SiModifierItem overrides it to derive parent and child names, so modifierItemName must be
 * present by then.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiModifierItemBase extends BaseModel {
    private static final long serialVersionUID = 1L;

    public String
        modifierGroupId,
        modifierItemId,
        modifierItemMax,
        modifierItemName,
        priority;

    public ArrayList<SiModifierSizeMap>
        modifierSizeMaps;

    public String
        jsonString;


    public static ArrayList<SiModifierItem> fromJSONArray(JSONArray array) {
        ArrayList<SiModifierItem> objects = new ArrayList<SiModifierItem>();
        for (int i = 0; i < array.length(); i++) {
            try {
                objects.add(SiModifierItem.fromJSONObject(array.getJSONObject(i)));
            } catch (JSONException me) {
                me.printStackTrace();
            }
        }
        return objects;

    }

    public static SiModifierItem fromJSONObject(JSONObject obj) {
        Log.w("SiModifierItemBase","JSONObject");
        SiModifierItem object = new SiModifierItem();

        try { object.modifierGroupId =
            obj.get("modifier_group_id").toString(); } catch(JSONException me) {}

        try { object.modifierItemId =
            obj.get("modifier_item_id").toString(); } catch(JSONException me) {}

        try { object.modifierItemMax =
            obj.get("modifier_item_max").toString(); } catch(JSONException me) {}

        try { object.modifierItemName =
            obj.get("modifier_item_name").toString(); } catch(JSONException me) {}

        try { object.priority =
            obj.get("priority").toString(); } catch(JSONException me) {}

        // The cast requires modifier_size_maps to be an array when present; when the key is absent
        // an empty list is set, so size lookups can iterate without a null check.
        try { object.modifierSizeMaps =
            SiModifierSizeMap.fromJSONArray((JSONArray) obj.get("modifier_size_maps")); }
        catch(JSONException me) {
            object.modifierSizeMaps = new ArrayList<SiModifierSizeMap>();
        }

        object.initWithJSONObject(obj);
        return object;
    }

    public void initWithJSONObject(JSONObject obj) {
    }

    /**
     * Copies only the parsed fields and shares the size-map list; quantity, derived names and
     * cached groups are not carried over, and SiModifierItem.duplicate reruns afterInit to rebuild
     * the names.
     */
    public SiModifierItem duplicate() {
        SiModifierItem object = new SiModifierItem();
        object.modifierGroupId = modifierGroupId;
        object.modifierItemId = modifierItemId;
        object.modifierItemMax = modifierItemMax;
        object.modifierItemName = modifierItemName;
        object.priority = priority;
        object.modifierSizeMaps = modifierSizeMaps;
        return object;
    }
}
