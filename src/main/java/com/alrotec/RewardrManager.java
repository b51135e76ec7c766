/*
 * Caches the signed-in user's promos and reward lists in static fields and serves filtered views
 * and unseen counts from them. Web-service callbacks fill the cache through setPromos and
 * setupRewardsData, each of which then calls its registered listener. getScopedPromos and
 * getScopedUnlockableRewards split the cached lists against AppContext.selectedMerchant. Unseen
 * counts compare creation times, given in seconds and scaled to milliseconds, with a per-user
 * timestamp that the hasSeen methods store in settings. handleLogout clears the cache so that
 * needsRefresh reports true again.
 */
package com.alrotec;

import android.util.Log;

import com.alrotec.api.RewardrWebService;
import com.alrotec.api.WebService;
import com.alrotec.models.SiPromo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardrManager {

	public static ArrayList<SiPromo> promos;
	public static ArrayList<JSONObject> unlockableRewards;
	public static ArrayList<JSONObject> achievedRewards;
	public static OnListUpdatedListener rewardsListener;
	public static OnListUpdatedListener promosListener;
	
	public static interface OnListUpdatedListener {
		public void onListUpdated();
	}
		
	/**
	 * True when either list is missing or both are empty, so a user with no rewards at all keeps
	 * asking for a refresh.
	 */
	public static boolean needsRefresh() {
		return unlockableRewards == null || achievedRewards == null ||(unlockableRewards.size() + achievedRewards.size() == 0);
	}
	
	/**
	 * Only starts an asynchronous request; the lists change later, when the reply reaches
	 * setupRewardsData.
	 */
	public static void refreshRewardsData() {
		RewardrWebService service = new RewardrWebService();
		service.refreshRewardsData();
	}
	
	public static void refreshOfferData() {
		WebService service = new WebService();
		service.getMerchantsQuiet(true);
	}
	
	public static void handleLogout() {
		promos = null;
		unlockableRewards = null;
		achievedRewards = null;
	}
	
	public static void setPromos(ArrayList<SiPromo> newPromos) {
		promos = newPromos;
		if (promosListener != null) promosListener.onListUpdated();
	}
	
	/**
	 * Each entry of "rewards" and "achieved_rewards" is unwrapped from its "reward" key. A
	 * malformed entry is skipped on its own, while a missing array leaves the previous list in
	 * place. The rewards listener fires even when parsing failed.
	 */
	public static void setupRewardsData(JSONObject rewardsObject) {
		ArrayList<JSONObject> newUnlockable = new ArrayList<JSONObject>();
		try {
			JSONArray jsonUnlockable = rewardsObject.getJSONArray("rewards");
			for (int i = 0; i < jsonUnlockable.length(); i++) {
				try {
					newUnlockable.add(jsonUnlockable.getJSONObject(i).getJSONObject("reward"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			unlockableRewards = newUnlockable;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONObject user = rewardsObject.getJSONObject("user");
			AppContext.setAutoPostFlair(user.getBoolean("auto_post_flair"));
			AppContext.setAutoPostSocial(user.getBoolean("auto_post_social"));
			AppContext.setAutoPostOrder(user.getBoolean("auto_post_order"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A fresh list is needed here; otherwise achieved rewards would be appended to the list
		// just stored as unlockableRewards.
		newUnlockable = new ArrayList<JSONObject>();
		try {
			JSONArray jsonUnlockable = rewardsObject.getJSONArray("achieved_rewards");
			for (int i = 0; i < jsonUnlockable.length(); i++) {
				try {
					newUnlockable.add(jsonUnlockable.getJSONObject(i).getJSONObject("reward"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			achievedRewards = newUnlockable;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (rewardsListener != null) rewardsListener.onListUpdated();
						
	}
	
	/**
	 * Returns null when no promos are cached. Otherwise true gives the promos whose id matches,
	 * ignoring case, an entry in the selected merchant's validPromos, and false gives the rest.
	 * AppContext.selectedMerchant must be set.
	 */
	public static List<SiPromo> getScopedPromos(boolean inScope) {
		
		ArrayList<SiPromo> scopedPromos = null;
		
		if (promos == null) {
			Log.d("Alrotec", "Promos are null");
		}
		
		else {
			
			scopedPromos = new ArrayList<SiPromo>();
			ArrayList<SiPromo> notScopedPromos = new ArrayList<SiPromo>();	
			
			List<String> validPromoIds = AppContext.selectedMerchant.validPromos;
			
			for (SiPromo promo : promos) {
				
				if (isValidPromo(promo, validPromoIds)) {
					scopedPromos.add(promo);
				} else {
					notScopedPromos.add(promo);
				}
				
			}
			
			Log.d("Alrotec", "Getting promos " + inScope + " in count " + scopedPromos.size() + " out count " + notScopedPromos.size());
			
			if (!inScope) {
				scopedPromos = notScopedPromos;
			}
			
		}
		
		return scopedPromos;
		
	}
	
	/**
	 * A reward with neither brand_scope nor brand_exclude_scope is always in scope. Otherwise it
	 * is in scope when brand_scope is empty or lists the selected brand and brand_exclude_scope
	 * does not list it, so exclusion wins. Example: scope [A,B] with exclude [B] is out for brand
	 * B and out for brand C; no scope with exclude [B] is in for brand C.
	 */
	public static List<JSONObject> getScopedUnlockableRewards(boolean inScope) {
		
		List<JSONObject> returnRewards;
		
		if (unlockableRewards == null) {
			returnRewards = null;
		} else {
			
			returnRewards = new ArrayList<JSONObject>();		
			List<JSONObject> outOfScopeRewards = new ArrayList<JSONObject>();

			String brandId = AppContext.selectedMerchant.brandId;
			
			for (JSONObject reward : unlockableRewards) {
				
				JSONArray brandScopeArray = reward.optJSONArray("brand_scope");
				JSONArray brandExcludeScopeArray = reward.optJSONArray("brand_exclude_scope");

				boolean validReward = false;
				
				int scopeCount = brandScopeArray == null ? 0 : brandScopeArray.length();
				int excludeCount = brandExcludeScopeArray == null ? 0 : brandExcludeScopeArray.length();
				
				if (scopeCount > 0 || excludeCount > 0) {
					
					// An empty include list starts every brand as included, leaving only the
					// exclude list to decide.
					validReward = brandScopeArray == null || brandScopeArray.length() == 0;
					
					for (int i = 0; i < scopeCount; i++) {
						String scopeBrandId = brandScopeArray.optString(i);
						
						if (scopeBrandId.equals(brandId)) {
							validReward = true;
							break;
						}
					}
							
					for (int i = 0; i < excludeCount; i++) {
						String excludeBrandId = brandExcludeScopeArray.optString(i);
						
						if (excludeBrandId.equals(brandId)) {
							validReward = false;
							break;
						}
					}
					
					if (validReward) {
						returnRewards.add(reward);										
					} else {
						outOfScopeRewards.add(reward);
					}
					
				} else {
					returnRewards.add(reward);
				}
				
			}
			
			if (!inScope) {
				returnRewards = outOfScopeRewards;
			}
			
		}
		
		return returnRewards;
		
	}
	
	private static boolean isValidPromo(SiPromo promo, List<String> validPromos) {
		
		boolean returnValue = false;

		Log.d("Alrotec", "Promos isValidPromo " + promo.promoId + " valid ones " + validPromos.toString());
		
		String promoId = promo.promoId;
		
		for (String validPromoId : validPromos) {
			if (validPromoId.equalsIgnoreCase(promoId)) {
				returnValue = true;
				break;
			}
		}
				
		return returnValue;
		
	}
	
	/**
	 * Counts rewards whose "created" seconds times 1000 exceed the stored millisecond value. The
	 * default "0" makes every dated reward unseen at first, while a reward without "created" reads
	 * as 0 and is not counted.
	 */
	public static int getUnseenUnlockableRewardsCount() {
		int count = 0;
		if(unlockableRewards == null) {
			count = 0;
		} else {
		
			String seenRewardsStr = AppContext.getSettings().getString(AppContext.username + "SeenUnlockableRewards", "0");
			long lastRewardsSeenTimestamp = Long.parseLong(seenRewardsStr);
			
			int listSize = unlockableRewards.size();
			for (int i = 0; i < listSize; i++) {
				long rewardTimestamp = unlockableRewards.get(i).optLong("created", 0) * 1000;
				if (rewardTimestamp > lastRewardsSeenTimestamp) {
					count++;
				}
			}
		}
		return count;
	}
	
	public static int getUnseenOffersCount() {
		int count = 0;
		if (promos == null) {
			count = 0;
		} else {
		
			String seenOffersStr = AppContext.getSettings().getString(AppContext.username + "SeenOffers", "0");
			long lastOffersSeenTimestamp = Long.parseLong(seenOffersStr);
			
			// A promo whose created value does not parse is left out of the count.
			for (SiPromo promo : promos) {
				try {
					long createdTimestamp = Long.parseLong(promo.created) * 1000;
					
					Log.d("Splickti", "Comparing promo " + createdTimestamp + " with last " + lastOffersSeenTimestamp);

					if (createdTimestamp > lastOffersSeenTimestamp) {
						count++;
					}
				} catch (NumberFormatException e) {
					// Something wrong with promo create time
				}
			}
		}
		return count;
	}
	
	/**
	 * Stores the current time in milliseconds as a string under a per-username key, which the
	 * count methods read back with Long.parseLong.
	 */
	public static void hasSeenCurrentUnlockableRewards() {
		AppContext.getSettings().edit().putString(AppContext.username + "SeenUnlockableRewards", String.valueOf(new Date().getTime())).commit();
	}
	
	public static void hasSeenCurrentOffers() {
		AppContext.getSettings().edit().putString(AppContext.username + "SeenOffers", String.valueOf(new Date().getTime())).commit();
	}
}
