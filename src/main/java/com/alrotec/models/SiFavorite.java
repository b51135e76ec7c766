/*
 * Loads favorite orders saved in app-private files and reads a favorite's stored order back as
 * JSON. allLocalFavorites parses each matching file as a JSON array and rewrites every element
 * from the file layout to the server layout. It fills a missing user or merchant id and builds
 * objects through the inherited fromJSONObject. favoriteOrder holds the order as JSON text;
 * favOrderObject parses it afresh on each call, and itemCount, getOrderedItems and toDictionary
 * all read through it.
 */
package com.alrotec.models;

import android.util.Log;

import com.alrotec.AppContext;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SiFavorite extends SiFavoriteBase {
	
	public String localFileName;
	

    public static boolean isDeliveryFilename(final String filename) {
        return filename.contains("favorites_delivery");
    }

	/**
	 * The custom_name key marks the file layout that transformFromFileFormat converts.
	 */
	public static boolean isOldStyleFavoriteFormat(JSONObject dict) {
		return dict.has("custom_name");
	}
	
	/**
	 * Builds a new object and leaves source unchanged; custom_name wins over name for
	 * favorite_name, and user_id and merchant_id are written both at the top level and inside
	 * favorite_order. Each item gets quantity 1, itemId becomes item_id and sizeId becomes
	 * sizeprice_id. Each modItems entry gets an integer mod_quantity parsed from its text, so "2"
	 * gives 2. An item without itemId, sizeId or modItems throws JSONException, and a non-numeric
	 * quantity throws NumberFormatException.
	 */
	public static JSONObject transformFromFileFormat(JSONObject source) throws JSONException {
		JSONObject dest = new JSONObject();
		
		if (source.has("custom_name")) {
			dest.put("favorite_name", source.getString("custom_name"));
		} else if (source.has("name")) {
			dest.put("favorite_name", source.getString("name"));
		}

		if (source.has("merchant_id")) {
			dest.put("merchant_id", source.getString("merchant_id"));
		}
		
		if (source.has("user_id")) {
			dest.put("user_id", source.getString("user_id"));
		}
		
		if (source.has("note")) {
			dest.put("note", source.getString("note"));
		}
		
		JSONObject favoriteOrder = new JSONObject();
		dest.put("favorite_order", favoriteOrder);
		
		if (source.has("user_id")) {
			favoriteOrder.put("user_id", source.getString("user_id"));
		}
		
		if (source.has("merchant_id")) {
			favoriteOrder.put("merchant_id", source.getString("merchant_id"));
		}
		
		JSONArray items = new JSONArray();
		favoriteOrder.put("items", items);
		
		if (source.has("items")) {
			JSONArray sourceItems = source.getJSONArray("items");
			
			for (int i = 0; i < sourceItems.length(); i++) {
				JSONObject sourceItem = sourceItems.getJSONObject(i);
				
				JSONObject destItem = new JSONObject();
				items.put(destItem);
				
				destItem.put("quantity", 1);
				if (sourceItem.has("note")) {
					destItem.put("note", sourceItem.get("note"));
				}
				destItem.put("item_id", sourceItem.get("itemId"));
				destItem.put("sizeprice_id", sourceItem.get("sizeId"));
				
				JSONArray destModItems = new JSONArray();
				destItem.put("mods", destModItems);
				
				JSONArray sourceModItems = sourceItem.getJSONArray("modItems");
				for (int j = 0; j < sourceModItems.length(); j++) {
					JSONObject sourceModItem = sourceModItems.getJSONObject(j);
					
					JSONObject destModItem = new JSONObject();
					destModItems.put(destModItem);
					
					destModItem.put("mod_quantity", Integer.parseInt(sourceModItem.getString("quantity")));
					destModItem.put("modifier_item_id", sourceModItem.get("id"));
				}
			}
		}
		
		return dest;
	}
	
	@Override
	public void initWithJSONObject(JSONObject obj) {
		if (isOldStyleFavoriteFormat(obj)) {
			try {
				transformFromFileFormat(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the whole file from app-private storage as UTF-8, one char at a time; a missing file
	 * surfaces as IOException.
	 */
	private static String getJSONFromFile(String favoriteFileName) throws IOException {
		StringBuffer strContent = new StringBuffer("");
		int ch;
		
		InputStreamReader fin = new InputStreamReader(AppContext.baseContext.openFileInput(favoriteFileName), "UTF-8");
		while( (ch = fin.read()) != -1) {
			strContent.append((char)ch);
		}
		fin.close();
		
		return strContent.toString();
	}
	
	/**
	 * A file that cannot be read is skipped. Text that is not a JSON array, or an element the
	 * transform rejects, throws JSONException out of the method, and then no favorites are
	 * returned.
	 */
	public static ArrayList<SiFavorite> allLocalFavorites() throws JSONException {
		String jsonText;
		String[] files = AppContext.baseContext.fileList();
		ArrayList<SiFavorite> localFavs = new ArrayList<SiFavorite>();
		
		for (int i = 0; i < files.length; i++) {
			String file = files[i];
			if (file.startsWith("favorite")) {
				jsonText = null;
				try {
					jsonText = getJSONFromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				JSONArray jsonArray = new JSONArray(jsonText);
				if (jsonArray == null) {
					Log.w("TAG", "Found empty local favorite");
				} else {
					int jsonArrayLength = jsonArray.length();
					JSONObject favoriteJSON;
					for( int j = 0; j < jsonArrayLength; j++) {
						favoriteJSON = transformFromFileFormat(jsonArray.getJSONObject(j));
						// When an id is missing, the session user id and the file name's digits
						// fill it, in both places where the transform writes it.
						if (!favoriteJSON.has("user_id")) {
							favoriteJSON.put("user_id", AppContext.getSession().userId);
							favoriteJSON.getJSONObject("favorite_order").put("user_id", AppContext.getSession().userId);
						}
						if (!favoriteJSON.has("merchant_id")) {
							favoriteJSON.put("merchant_id", merchantIdWithFilename(file));
							favoriteJSON.getJSONObject("favorite_order").put("merchant_id", merchantIdWithFilename(file));
						}
						localFavs.add(fromJSONObject(favoriteJSON));
					}
				}
			}
		}
		
		return localFavs;
	}
	
    /**
     * Keeps the digits of the file name and removes every occurrence of the user id from them,
     * e.g. digits "12345" with user id "345" give "12".
     */
    private static String merchantIdWithFilename(final String file) {
    	String digits = file.replaceAll("[\\D]+", "");
    	return digits.replace(AppContext.getSession().userId, "");
    }

	/**
	 * Uses the same prefix test that allLocalFavorites uses to pick files, so delivery favorite
	 * files match too.
	 */
	public static boolean isFavoriteFilename(final String file) {
		return file.startsWith("favorite");
	}
	
	/**
	 * A blank or whitespace-only name falls back to a count, e.g. "3 items".
	 */
	public String getFavoriteName() {
		if (favoriteName != null && favoriteName.trim().length() > 0) {
			return favoriteName;
		} else {
			return nameStringForNoName();
		}
	}

	public String nameStringForNoName() {
		return itemCount() + " items";
	}
	
	/**
	 * Returns 0 when the order text is absent or does not parse, or when it has no items array.
	 */
	public int itemCount() {
		JSONObject favOrder = this.favOrderObject();
		if (favOrder != null) {
			try {
				return favOrder.getJSONArray("items").length();
			} catch (JSONException e) { e.printStackTrace(); }
		}
		
		return 0;
	}
	
	/**
	 * A null order from favOrderObject raises NullPointerException on the next line, which is
	 * caught, so items stays null. Each item goes to OrderedItem.setupWithFavoriteDictionary, and
	 * a null return marks it unavailable.
	 */
	public ArrayList<OrderedItem> getOrderedItems() {
		JSONArray items = null;
		
		try {
			items = favOrderObject().getJSONArray("items");
		} catch (JSONException | NullPointerException e) { e.printStackTrace(); }
		
		boolean favorite_unavailable = items == null;
		JSONObject itemJSON;
		OrderedItem orderedItem;
		int i, itemsLength = items == null ? 0 : items.length();
		ArrayList<OrderedItem> orderedItems = new ArrayList<OrderedItem>();
		
		// Items the menu can no longer supply are dropped. After the loop a single alert is shown,
		// however many were dropped, and also when the order or its items do not read.
		for (i = 0; i < itemsLength; i++) {
			try {
				orderedItem = new OrderedItem();
				itemJSON = items.getJSONObject(i);
				
				if (orderedItem.setupWithFavoriteDictionary(itemJSON) == null) {
					favorite_unavailable = true;
					continue;
				}
				
				orderedItems.add(orderedItem);
			} catch (JSONException e) { e.printStackTrace(); }
		}
		
		if (favorite_unavailable) {
			AppContext.simpleAlertWithTitleAndMessage("Error", "Sorry, this favorite is no longer available.");
		}
		
		return orderedItems;
	}
	
	public void deleteLocalVersion() {
		AppContext.baseContext.deleteFile(localFileName);
	}
	
	/**
	 * Returns a new object on each call, so edits to it do not change favoriteOrder. Locale.US
	 * fixes the decimal point, e.g. 12.5 becomes "12.50". The finally block returns, so any
	 * exception is discarded: the caller gets null if parsing failed. If a total is missing, the
	 * caller gets the parsed object with formatting stopped at that total.
	 */
	public JSONObject favOrderObject() {
		JSONTokener jsonTokener;
		JSONObject favOrder = null;

		try {
			jsonTokener = new JSONTokener(this.favoriteOrder);
			favOrder = (JSONObject) jsonTokener.nextValue();
			if (!favOrder.has("user_id")) {
				favOrder.put("user_id", this.userId);
			}

			// Store the totals as strings with two decimals
			favOrder.put("grand_total", String.format(Locale.US, "%.2f", favOrder.getDouble("grand_total")));
			favOrder.put("sub_total", String.format(Locale.US, "%.2f", favOrder.getDouble("sub_total")));

			return favOrder;
		} catch (JSONException e) {
		    e.printStackTrace();
		} finally {
			return favOrder;
		}
	}

	/**
	 * Adds favorite_name as getFavoriteName reports it, so a blank name is sent as the item count
	 * text.
	 */
	public JSONObject toDictionary() {
		JSONObject dict = favOrderObject();
		if (dict == null) dict = new JSONObject();
		try {
			dict.put("favorite_name", getFavoriteName());
		} catch (JSONException e) { e.printStackTrace(); }
		return dict;
	}
	
	/**
	 * Parses favoriteOrder directly, without the user_id and total changes made by favOrderObject;
	 * returns null when the text does not parse or has no note.
	 */
	public String getNote() {
		JSONObject favOrder;
		String note = null;
		
		try {
			favOrder = new JSONObject(favoriteOrder);
			note = favOrder.getString("note");
		} catch (JSONException e) { e.printStackTrace(); }
		
		return note;
	}
}
