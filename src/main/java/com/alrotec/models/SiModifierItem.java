/*
 * Extends the parsed modifier item with selection state and derived names. initWithJSONObject,
 * which runs at the end of SiModifierItemBase.fromJSONObject, and duplicate both call afterInit,
 * and afterInit splits a name of the form parent=child. setQuantity, increment and decrement
 * change the quantity counter. The group lookups go through menuItem, which must be set before
 * they are called, and they cache what they find.
 */
package com.alrotec.models;

import org.json.JSONObject;

public class SiModifierItem extends SiModifierItemBase {

    public String childModifierName;
    public String parentModifierName;

    public boolean hasAParentModifierItem;

    public int quantityForPrice;
    public int quantityOverriddenByCombo;

    public SiComesWithModifierItem comesWithModifierItem;

    /**
     * Package-private state; a new item or a duplicate starts with quantity 0 and no cached
     * groups.
     */
    int quantity;
    SiModifierGroup modifierGroup;
    SiAllowedModifierGroup allowedModifierGroup;
    SiMenuItem menuItem;


    public SiModifierItem() {
        quantity = 0;
    }

    public String getModifierItemNameForDetail() {
        if(hasAParentModifierItem)
            return childModifierName;
        else
            return modifierItemName;
    }
    
    /**
     * When the name has no = both parts are null, and the result is "null - null".
     */
    public String getParentChildCombinedName() {
    	return parentModifierName + " - " + childModifierName;
    }

    /**
     * Requires modifierItemName to be non-null. With limit -1 the split keeps trailing empty
     * parts: "Pizza=Half" gives parent "Pizza" and child "Half", "Pizza=" gives child "", and
     * "A=B=C" keeps only A and B.
     */
    public void afterInit() {
        hasAParentModifierItem = modifierItemName.contains("=");
        if(hasAParentModifierItem) {
            String modifierNames[] = modifierItemName.split("=", -1);
            parentModifierName = modifierNames[0];
            childModifierName = modifierNames[1];
        }
    }

    public SiModifierItem duplicate() {
        SiModifierItem siModifierItem = super.duplicate();
        siModifierItem.afterInit();
        return siModifierItem;
    }

    @Override
    public void initWithJSONObject(JSONObject obj) {
        this.afterInit();
    }

    public boolean hasParentNamed(String modifierName) {
        return parentModifierName.equals(modifierName);
    }

    /**
     * Returns the entry whose sizeId equals the argument, otherwise the entry for "0", otherwise
     * null; with sizes "1" and "0" present, asking for "2" returns the "0" entry.
     */
    public SiModifierSizeMap modSizePriceIdForSizeId(String sizeId) {
        for(SiModifierSizeMap msm : modifierSizeMaps) {
            if(msm.sizeId.equals(sizeId)) {
                return msm;
            }
        }
        // Fall back to the default-size entry
        for (SiModifierSizeMap msm : modifierSizeMaps) {
            if (msm.sizeId.equals("0")) {
                return msm;
            }
        }
        return null;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getMaximum() {
        int max = 0;
        try {
            // A null or non-numeric modifierItemMax makes parseInt throw NumberFormatException, so
            // the maximum falls back to 0.
            max = Integer.parseInt(this.modifierItemMax);
        } catch (NumberFormatException nfe) {

        }
        return max;
    }

    public void increment() {
        // getMaximum does not cap this counter.
        quantity++;
    }

    public void decrement() {
        quantity--;
        // Clamps at zero, so decrementing from 0 leaves 0.
        if(quantity < 0) quantity = 0;
    }

    public SiAllowedModifierGroup getAllowedModifierGroup() {
        // The loop does not stop at a match, so if several groups share the id the last one wins;
        // with no match the field stays null and the scan repeats on the next call.
        if(allowedModifierGroup == null) {
            for( SiAllowedModifierGroup allowedGroup : menuItem.allowedModifierGroups) {
                if(allowedGroup.modifierGroupId.equals(this.modifierGroupId)) {
                    allowedModifierGroup = allowedGroup;
                }
            }
        }
        return allowedModifierGroup;
    }

    public int groupMaxAllowed() {
        // Throws when no allowed group matches or when its max is not integer text.
        return Integer.parseInt(getAllowedModifierGroup().max);
    }

    public int groupMinAllowed() {
        return Integer.parseInt(getAllowedModifierGroup().min);
    }

    public SiModifierGroup getModifierGroup() {
        if(modifierGroup == null)
            modifierGroup = getAllowedModifierGroup().getModifierGroup();

        return modifierGroup;
    }

    public boolean hasDefaultSizePrice() {
        for(SiModifierSizeMap sizeMap : modifierSizeMaps) {
            if(sizeMap.sizeId.equals("0")) {
                return true;
            }
        }
        return false;
    }

    public void setToZeroIfSizeNotSupported(String sizeId) {
        if(modSizePriceIdForSizeId(sizeId) == null)
            quantity = 0;
    }

    public boolean displayInConfirmation() {
        // Case-sensitive, unlike isQuantityType.
        return !(this.getModifierGroup().modifierType.equals("T") || this.getModifierGroup().modifierType.equals("Q"));
    }

    public boolean isQuantityType() {
        return getModifierGroup().modifierType.equalsIgnoreCase("Q");
    }
}
