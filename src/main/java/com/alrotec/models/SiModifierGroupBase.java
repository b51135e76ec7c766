/*
 * Parses modifier-group JSON into SiModifierGroup objects with their SiModifierItem lists, and
 * makes shallow copies of them. Scalar keys are stored as their string form, and a missing key
 * leaves its field null. Only JSONException is caught, so other runtime errors leave the method.
 * modifierItems is filled through SiModifierItem.fromJSONArray, which parses every item before the
 * group's initWithJSONObject hook runs.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiModifierGroupBase extends BaseModel {
    private static final long serialVersionUID = 1L;

    public String
        active,
        menuId,
        modifierGroupId,
        modifierGroupName,
        modifierType,
        priority;

    public ArrayList<SiModifierItem>
        modifierItems;

    public String
        jsonString;


    /**
     * Skips an element that is not a JSON object after printing the error; other exception types
     * propagate and abort the whole list.
     */
    public static ArrayList<SiModifierGroup> fromJSONArray(JSONArray array) {
        ArrayList<SiModifierGroup> objects = new ArrayList<SiModifierGroup>();
        for (int i = 0; i < array.length(); i++) {
            try {
                objects.add(SiModifierGroup.fromJSONObject(array.getJSONObject(i)));
            } catch (JSONException me) {
                me.printStackTrace();
            }
        }
        return objects;

    }

    public static SiModifierGroup fromJSONObject(JSONObject obj) {
        Log.w("SiModifierGroupBase","JSONObject");
        SiModifierGroup object = new SiModifierGroup();

        try{ object.active =
            obj.get("active").toString();} catch(JSONException me) {}

        try{ object.menuId =
            obj.get("menu_id").toString();} catch(JSONException me) {}

        try{ object.modifierGroupId =
            obj.get("modifier_group_id").toString();} catch(JSONException me) {}

        try{ object.modifierGroupName =
            obj.get("modifier_group_name").toString();} catch(JSONException me) {}

        try{ object.modifierType =
            obj.get("modifier_type").toString();} catch(JSONException me) {}

        try{ object.priority =
            obj.get("priority").toString();} catch(JSONException me) {}

        // modifier_items must be a JSON array when present, because any other type makes the cast
        // throw ClassCastException, which this catch does not handle.
        try{ object.modifierItems =
            SiModifierItem.fromJSONArray((JSONArray) obj.get("modifier_items"));}
        catch(JSONException me) {
            // A missing key gives an empty list, so modifierItems is never null after parsing.
            object.modifierItems = new ArrayList<SiModifierItem>();
        }

        object.initWithJSONObject(obj);
        return object;
    }

    public void initWithJSONObject(JSONObject obj) {
    }

    /**
     * Shares the modifierItems list with the original; jsonString is not copied and the hook does
     * not run.
     */
    public SiModifierGroup duplicate() {
        SiModifierGroup object = new SiModifierGroup();
        object.active = active;
        object.menuId = menuId;
        object.modifierGroupId = modifierGroupId;
        object.modifierGroupName = modifierGroupName;
        object.modifierType = modifierType;
        object.priority = priority;
        object.modifierItems = modifierItems;
        return object;
    }
}
