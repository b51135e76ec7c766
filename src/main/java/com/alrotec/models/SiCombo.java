/*
 * Extends combos with the modifier item ids under modifier_item_lists, kept both grouped per
 * sub-array and as one flat list for membership tests.
 */
package com.alrotec.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiCombo extends SiComboBase {

    private ArrayList<String> allModifierItemIDs;
    public ArrayList<ArrayList<String>> modifierItemLists;

    @Override
    public void initWithJSONObject(JSONObject jsonObject) {
        // Both lists are created before parsing, so a missing key leaves them empty rather than
        // null; containsModifierItem relies on this having run.
        allModifierItemIDs = new ArrayList<String>();
        modifierItemLists = new ArrayList<ArrayList<String>>();
        try {
            JSONArray jsonModifierItemArray = jsonObject.getJSONArray("modifier_item_lists");
            for (int i = 0; i < jsonModifierItemArray.length(); i++) { // go through all the sub-arrays
                ArrayList<String> modArray = new ArrayList<String>();
                // Added before it is filled, so a failure midway keeps the partial group. Example:
                // [["1","2"],["3"]] gives groups [1,2] and [3] and flat list [1,2,3].
                modifierItemLists.add(modArray);
                JSONArray aJSONModArray = jsonModifierItemArray.getJSONArray(i);
                String modItemId;
                for (int j = 0; j < aJSONModArray.length(); j++) {
                    modItemId = aJSONModArray.getString(j);
                    modArray.add(modItemId);
                    allModifierItemIDs.add(modItemId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean containsModifierItem(SiModifierItem mod) {
        return allModifierItemIDs.contains(mod.modifierItemId);
    }

}
