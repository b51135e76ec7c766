/*
 * Extends the base merchant parse with a distance, advance order times and valid promo codes, and
 * adds query helpers. fromJSONObject first runs SiMerchantBase.fromJSONObject and then fills the
 * extra fields, each with its own fallback for missing or bad data. The query methods read
 * advancedTimes, paymentTypes, lat and lng as already set.
 */
package com.alrotec.models;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiMerchant extends SiMerchantBase {

    private static final String TAKES_CREDIT_CARD_PAYMENTS = "creditcard";
    private static final String TAKES_CASH_PAYMENTS = "cash";

    public static SiMerchant fromJSONObject(JSONObject jsonObject) {
        SiMerchant merchant = SiMerchantBase.fromJSONObject(jsonObject);
        try { merchant.distance = jsonObject.getString("distance"); } catch (JSONException e) {}
        try {
            // The list is created before the array is fetched, so a missing key leaves it empty
            // rather than null. Any failure stops the loop but keeps the times already added. The
            // cast applies before the multiply, so 1500.75 becomes 1500000 milliseconds.
            merchant.advancedTimes = new ArrayList<Date>();
            JSONArray advancedTimesArray = jsonObject.getJSONArray("advanced_times_array");
            for (int i = 0; i < advancedTimesArray.length(); i++) {
                Log.w("Found time ", " " + advancedTimesArray.getDouble(i));
                // whole seconds converted to milliseconds
                merchant.advancedTimes.add(new Date((long) advancedTimesArray.getDouble(i) * 1000L));
            }
        } catch (Exception e) {}
        // A missing key or a non-array value gives an empty list. Each element is added in its
        // string form.
        JSONArray validPromos = jsonObject.optJSONArray("valid_promos");
        if (validPromos != null) {
            int n = validPromos.length();
            merchant.validPromos = new ArrayList<String>(n);
            for (int i = 0; i < n; i++) {
                merchant.validPromos.add(validPromos.optString(i));
            }
        } else {
            merchant.validPromos = new ArrayList<String>();
        }
        return merchant;
    }

    public List<String> validPromos;
	public String distance;
	public ArrayList<Date> advancedTimes;
	public JSONObject taxRatesByGroupReal;
	public float taxRateReal;

    public boolean hasAdvancedOrdering() {
        return (this.advancedTimes != null && this.advancedTimes.size() > 0);
    }

    public boolean takesCashPayments() {
        // The match is exact and case-sensitive, so "Cash" does not count.
        for (String paymentType : paymentTypes) {
            if (TAKES_CASH_PAYMENTS.equals(paymentType)) {
                return true;
            }
        }
        return false;
    }

    public boolean takesCreditCardPayments() {
        for (String paymentType : paymentTypes) {
            if (TAKES_CREDIT_CARD_PAYMENTS.equals(paymentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Double.parseDouble throws NumberFormatException for text that is not a number, and
     * NullPointerException if lat or lng is null.
     */
    public LatLng latLng() {
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }
}
