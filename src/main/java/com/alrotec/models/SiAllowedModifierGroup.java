/*
 * Adds typed and defaulted views over the text fields of an allowed modifier group.
 */
package com.alrotec.models;

import com.alrotec.AppContext;

public class SiAllowedModifierGroup extends SiAllowedModifierGroupBase {

    public SiModifierGroup getModifierGroup() {
        return AppContext.selectedMerchant.menu.findModifierGroupForId(modifierGroupId);
    }

    /**
     * getMax and getMin throw NumberFormatException when the text is null, "null" or not an
     * integer; setMin writes back text that getMin can read.
     */
    public int getMax() {
        return Integer.parseInt(max);
    }

    public int getMin() {
        return Integer.parseInt(min);
    }

    public String getPriceMax() {
        return (priceMax != null && !priceMax.equals("null")) ? priceMax : "88888";
    }

    public String getPriceOverride() {
        return (priceOverride != null && !priceOverride.equals("null")) ? priceOverride : "0";
    }

    public boolean hasControlKeyForDependantGroups() {
        return comboTag != null && comboTag.endsWith("C");
    }

    public String getMatchingComboTag() {
        // A tag ending in C, such as "ABC", yields its first two characters "AB"; other tags come
        // back unchanged.
        return hasControlKeyForDependantGroups() ? comboTag.substring(0, 2) : comboTag;
    }

    public void setMin(int newMin) {
        min = String.format("%d", newMin);
    }

}
