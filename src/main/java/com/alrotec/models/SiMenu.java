/*
 * Extends the parsed menu with a list of upsell item ids and with lookups of modifier groups, menu
 * items and sizes by id.
 */
package com.alrotec.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiMenu extends SiMenuBase {
	
	public ArrayList<String> upsellItemIds;
	
	/**
	 * If upsell_item_ids is missing, upsellItemIds stays null. If an element fails, the list keeps
	 * only the ids read before it.
	 */
	@Override
	public void initWithJSONObject(JSONObject obj) {
		try
		{
			JSONArray jsonIds = obj.getJSONArray("upsell_item_ids");
			this.upsellItemIds = new ArrayList<String>();
			for(int i = 0; i < jsonIds.length(); i++)
			{
				this.upsellItemIds.add(jsonIds.getString(i));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public SiModifierGroup findModifierGroupForId(String modifierGroupId) {
		for (SiModifierGroup group : this.modifierGroups) {
			if (group.modifierGroupId.equals(modifierGroupId)) {
				return group;
			}
		}
		return null;
	}
	
	/**
	 * Searches every menu type in order and returns the first item whose id matches, or null if
	 * none does.
	 */
	public SiMenuItem findMenuItemForId(String itemId) {
		for (SiMenuType type : this.menuTypes) {
			for (SiMenuItem item : type.menuItems) {
				if (item.itemId.equals(itemId)) {
					return item;
				}
			}
		}
		return null;
	}
	
	public SiSize findSizeForSizePrice(SiSizePrice sizePrice) {
		return findSizeForSizeId(sizePrice.sizeId);
	}
	
	public SiSize findSizeForSizeId(String sizeId) {
		for (SiMenuType type : this.menuTypes) {
			for (SiSize size : type.sizes) {
				if (size.sizeId.equals(sizeId)) {
					return size;
				}
			}
		}
		return null;
	}


	/**
	 * True only for the exact text "1"; null or any other value gives false.
	 */
	public boolean shouldChargeForModifierItemsWhenUsingPoints() {
		return chargeModifiersLoyaltyPurchase != null && chargeModifiersLoyaltyPurchase.equals("1");
	}
}
