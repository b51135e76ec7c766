/*
 * Turns merchant JSON from org.json objects into SiMerchant instances and makes shallow copies of
 * them. fromJSONObject reads each snake_case key into its camelCase field as the value's string
 * form. It passes delivery_info, menu and todays_hours to their own model factories, and collects
 * payment_types and valid_promos into string lists. Every read sits in its own try block that
 * catches Exception, so an absent or mistyped key leaves only that field null and parsing carries
 * on. The initWithJSONObject hook runs last, once every field is set, and fromJSONArray applies
 * the same parse to each array element.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one merchant's parsed values in public fields; every scalar is a String whatever its JSON
 * type, so callers must parse numbers and flags themselves.
 */
public class SiMerchantBase extends BaseModel {
    private static final long serialVersionUID = 1L;

    /**
     * Each field holds obj.get(key).toString(), so numbers and booleans arrive as text: JSON true
     * becomes "true" and 7.25 becomes "7.25". A key that is present with JSON null yields the
     * string "null", because org.json returns JSONObject.NULL for it, while an absent key leaves
     * the field null.
     */
    public String
        acceptsCash,
        active,
        address1,
        address2,
        advancedOrdering,
        airportAreaId,
        alphanumericId,
        brand,
        brandId,
        cachedFrom,
        cachedTill,
        ccProcessor,
        city,
        country,
        created,
        crossStreet,
        customMenuMessage,
        customOrderMessage,
        delivery,
        description,
        displayName,
        donate,
        facebookCaptionLink,
        faxNo,
        feePayment,
        immediateMessageDelivery,
        inactiveReason,
        lat,
        leadTime,
        liveDt,
        lng,
        location,
        logicalDelete,
        maxLead,
        menuId,
        menuKey,
        merchantExternalId,
        merchantId,
        merchantType,
        merchantUserId,
        minimumAndroidVersion,
        minimumIphoneVersion,
        movedToMerchantId,
        name,
        numericId,
        orderingOn,
        paymentCycle,
        phoneNo,
        promoCount,
        shopEmail,
        showSearch,
        showTip,
        stamp,
        state,
        taxRate,
        taxRatesByGroup,
        timeZone,
        timeZoneString,
        transFeeRate,
        transFeeType,
        twitterHandle,
        uploadedLogo,
        uploadedMenu,
        usingCachedMerchant,
        zip;

    /**
     * Null when the key is absent or is not an array; an empty list when the JSON array is empty.
     */
    public ArrayList<String>
        paymentTypes,
        validPromos;

    /**
     * Filled by SiDeliveryInfo.fromJSONObject; null when delivery_info is absent or is not a JSON
     * object.
     */
    public SiDeliveryInfo
        deliveryInfo;

    /**
     * Filled by SiMenu.fromJSONObject; null when menu is absent or is not a JSON object.
     */
    public SiMenu
        menu;

    /**
     * Filled by SiTodaysHours.fromJSONObject; null when todays_hours is absent or is not a JSON
     * object.
     */
    public SiTodaysHours
        todaysHours;

    /**
     * fromJSONObject here does not assign it; duplicate carries it over to the copy.
     */
    public String
        jsonString;


    /**
     * Parses each element with SiMerchant.fromJSONObject and keeps input order. An element that is
     * not a JSON object throws inside the try, is printed and skipped, so the result can be
     * shorter than the array. The array itself must be non-null, because length() is called
     * outside the try.
     */
    public static ArrayList<SiMerchant> fromJSONArray(JSONArray array) {
        ArrayList<SiMerchant> objects = new ArrayList<SiMerchant>();
        // Indexes run from 0 to length()-1, so an empty array returns an empty list, not null.
        for (int i = 0; i < array.length(); i++) {
            try {
                objects.add(SiMerchant.fromJSONObject(array.getJSONObject(i)));
            } catch (Exception me) {
                me.printStackTrace();
            }
        }
        return objects;

    }

    /**
     * Each key read is guarded, so an empty JSON object yields a SiMerchant whose fields are all
     * null when the hook runs.
     */
    public static SiMerchant fromJSONObject(JSONObject obj) {
        // Writes a warning-level log entry on every call, so fromJSONArray logs once per element.
        Log.w("SiMerchantBase","JSONObject");
        // Builds the concrete SiMerchant type here, so both factories return the subclass rather
        // than this base class.
        SiMerchant object = new SiMerchant();

        // Catching Exception covers the JSONException for a missing key as well as any runtime
        // error, so one bad key cannot stop the reads that follow it.
        try{ object.acceptsCash =
            obj.get("accepts_cash").toString();} catch(Exception me) {}

        try{ object.active =
            obj.get("active").toString();} catch(Exception me) {}

        try{ object.address1 =
            obj.get("address1").toString();} catch(Exception me) {}

        try{ object.address2 =
            obj.get("address2").toString();} catch(Exception me) {}

        try{ object.advancedOrdering =
            obj.get("advanced_ordering").toString();} catch(Exception me) {}

        try{ object.airportAreaId =
            obj.get("airport_area_id").toString();} catch(Exception me) {}

        try{ object.alphanumericId =
            obj.get("alphanumeric_id").toString();} catch(Exception me) {}

        try{ object.brand =
            obj.get("brand").toString();} catch(Exception me) {}

        try{ object.brandId =
            obj.get("brand_id").toString();} catch(Exception me) {}

        try{ object.cachedFrom =
            obj.get("cached_from").toString();} catch(Exception me) {}

        try{ object.cachedTill =
            obj.get("cached_till").toString();} catch(Exception me) {}

        try{ object.ccProcessor =
            obj.get("cc_processor").toString();} catch(Exception me) {}

        try{ object.city =
            obj.get("city").toString();} catch(Exception me) {}

        try{ object.country =
            obj.get("country").toString();} catch(Exception me) {}

        try{ object.created =
            obj.get("created").toString();} catch(Exception me) {}

        try{ object.crossStreet =
            obj.get("cross_street").toString();} catch(Exception me) {}

        try{ object.customMenuMessage =
            obj.get("custom_menu_message").toString();} catch(Exception me) {}

        try{ object.customOrderMessage =
            obj.get("custom_order_message").toString();} catch(Exception me) {}

        try{ object.delivery =
            obj.get("delivery").toString();} catch(Exception me) {}

        try{ object.description =
            obj.get("description").toString();} catch(Exception me) {}

        try{ object.displayName =
            obj.get("display_name").toString();} catch(Exception me) {}

        try{ object.donate =
            obj.get("donate").toString();} catch(Exception me) {}

        try{ object.facebookCaptionLink =
            obj.get("facebook_caption_link").toString();} catch(Exception me) {}

        try{ object.faxNo =
            obj.get("fax_no").toString();} catch(Exception me) {}

        try{ object.feePayment =
            obj.get("fee_payment").toString();} catch(Exception me) {}

        try{ object.immediateMessageDelivery =
            obj.get("immediate_message_delivery").toString();} catch(Exception me) {}

        try{ object.inactiveReason =
            obj.get("inactive_reason").toString();} catch(Exception me) {}

        // Coordinates stay as text, so 40.7 becomes "40.7" and must be parsed before any
        // arithmetic.
        try{ object.lat =
            obj.get("lat").toString();} catch(Exception me) {}

        try{ object.leadTime =
            obj.get("lead_time").toString();} catch(Exception me) {}

        try{ object.liveDt =
            obj.get("live_dt").toString();} catch(Exception me) {}

        try{ object.lng =
            obj.get("lng").toString();} catch(Exception me) {}

        try{ object.location =
            obj.get("location").toString();} catch(Exception me) {}

        try{ object.logicalDelete =
            obj.get("logical_delete").toString();} catch(Exception me) {}

        try{ object.maxLead =
            obj.get("max_lead").toString();} catch(Exception me) {}

        try{ object.menuId =
            obj.get("menu_id").toString();} catch(Exception me) {}

        try{ object.menuKey =
            obj.get("menu_key").toString();} catch(Exception me) {}

        try{ object.merchantExternalId =
            obj.get("merchant_external_id").toString();} catch(Exception me) {}

        try{ object.merchantId =
            obj.get("merchant_id").toString();} catch(Exception me) {}

        try{ object.merchantType =
            obj.get("merchant_type").toString();} catch(Exception me) {}

        try{ object.merchantUserId =
            obj.get("merchant_user_id").toString();} catch(Exception me) {}

        try{ object.minimumAndroidVersion =
            obj.get("minimum_android_version").toString();} catch(Exception me) {}

        try{ object.minimumIphoneVersion =
            obj.get("minimum_iphone_version").toString();} catch(Exception me) {}

        try{ object.movedToMerchantId =
            obj.get("moved_to_merchant_id").toString();} catch(Exception me) {}

        try{ object.name =
            obj.get("name").toString();} catch(Exception me) {}

        try{ object.numericId =
            obj.get("numeric_id").toString();} catch(Exception me) {}

        try{ object.orderingOn =
            obj.get("ordering_on").toString();} catch(Exception me) {}

        try{ object.paymentCycle =
            obj.get("payment_cycle").toString();} catch(Exception me) {}

        try{ object.phoneNo =
            obj.get("phone_no").toString();} catch(Exception me) {}

        try{ object.promoCount =
            obj.get("promo_count").toString();} catch(Exception me) {}

        try{ object.shopEmail =
            obj.get("shop_email").toString();} catch(Exception me) {}

        try{ object.showSearch =
            obj.get("show_search").toString();} catch(Exception me) {}

        try{ object.showTip =
            obj.get("show_tip").toString();} catch(Exception me) {}

        try{ object.stamp =
            obj.get("stamp").toString();} catch(Exception me) {}

        try{ object.state =
            obj.get("state").toString();} catch(Exception me) {}

        try{ object.taxRate =
            obj.get("tax_rate").toString();} catch(Exception me) {}

        // If this value is a nested object or array, it is kept as its compact JSON text and not
        // parsed.
        try{ object.taxRatesByGroup =
            obj.get("tax_rates_by_group").toString();} catch(Exception me) {}

        try{ object.timeZone =
            obj.get("time_zone").toString();} catch(Exception me) {}

        try{ object.timeZoneString =
            obj.get("time_zone_string").toString();} catch(Exception me) {}

        try{ object.transFeeRate =
            obj.get("trans_fee_rate").toString();} catch(Exception me) {}

        try{ object.transFeeType =
            obj.get("trans_fee_type").toString();} catch(Exception me) {}

        try{ object.twitterHandle =
            obj.get("twitter_handle").toString();} catch(Exception me) {}

        try{ object.uploadedLogo =
            obj.get("uploaded_logo").toString();} catch(Exception me) {}

        try{ object.uploadedMenu =
            obj.get("uploaded_menu").toString();} catch(Exception me) {}

        try{ object.usingCachedMerchant =
            obj.get("using_cached_merchant").toString();} catch(Exception me) {}

        try{ object.zip =
            obj.get("zip").toString();} catch(Exception me) {}

        // The cast throws ClassCastException when delivery_info is not an object; the Exception
        // catch turns that into a null field, the same as a missing key.
        try{ object.deliveryInfo =
            SiDeliveryInfo.fromJSONObject((JSONObject) obj.get("delivery_info"));} catch(Exception me) {}

        // getJSONObject reports a non-object value with JSONException instead of a cast error;
        // either way menu stays null.
        try{ object.menu =
            SiMenu.fromJSONObject(obj.getJSONObject("menu"));} catch(Exception me) {}

        try{ object.todaysHours =
            SiTodaysHours.fromJSONObject((JSONObject) obj.get("todays_hours"));} catch(Exception me) {}

        // The list is created only after getJSONArray succeeds, so a missing key leaves
        // paymentTypes null rather than empty. If reading an element throws, the list keeps the
        // elements added before it.
        try {
            JSONArray array;
            array = obj.getJSONArray("payment_types");
            object.paymentTypes = new ArrayList<String>();
            // Adds elements in JSON order, so ["cash","card"] gives a list of cash then card.
            for (int i = 0; i < array.length(); i++) {
                object.paymentTypes.add(array.getString(i));
            }
        } catch(Exception e) {}

        // Same pattern as payment_types: an absent key gives null and an empty array gives an
        // empty list.
        try {
            JSONArray array;
            array = obj.getJSONArray("valid_promos");
            object.validPromos = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                object.validPromos.add(array.getString(i));
            }
        } catch(Exception e) {}

        // Runs after every field, nested model and list is filled, so an override can derive
        // values from them; obj is passed along for keys this method does not read.
        object.initWithJSONObject(obj);
        return object;
    }

    /**
     * Empty hook here, so the base parse does nothing more after the fields are set.
     */
    public void initWithJSONObject(JSONObject obj) {
    }

    /**
     * Shallow copy. The strings are immutable, but deliveryInfo, menu, todaysHours, paymentTypes and
     * validPromos are the same objects as on the original. initWithJSONObject is not run on the copy.
     */
    public SiMerchant duplicate() {
        // Creates a fresh SiMerchant and assigns each field by reference, one line per field; a
        // field added to the class must also be added here, or the copy leaves it null.
        SiMerchant object = new SiMerchant();
        object.acceptsCash = acceptsCash;
        object.active = active;
        object.address1 = address1;
        object.address2 = address2;
        object.advancedOrdering = advancedOrdering;
        object.airportAreaId = airportAreaId;
        object.alphanumericId = alphanumericId;
        object.brand = brand;
        object.brandId = brandId;
        object.cachedFrom = cachedFrom;
        object.cachedTill = cachedTill;
        object.ccProcessor = ccProcessor;
        object.city = city;
        object.country = country;
        object.created = created;
        object.crossStreet = crossStreet;
        object.customMenuMessage = customMenuMessage;
        object.customOrderMessage = customOrderMessage;
        object.delivery = delivery;
        object.description = description;
        object.displayName = displayName;
        object.donate = donate;
        object.facebookCaptionLink = facebookCaptionLink;
        object.faxNo = faxNo;
        object.feePayment = feePayment;
        object.immediateMessageDelivery = immediateMessageDelivery;
        object.inactiveReason = inactiveReason;
        object.lat = lat;
        object.leadTime = leadTime;
        object.liveDt = liveDt;
        object.lng = lng;
        object.location = location;
        object.logicalDelete = logicalDelete;
        object.maxLead = maxLead;
        object.menuId = menuId;
        object.menuKey = menuKey;
        object.merchantExternalId = merchantExternalId;
        object.merchantId = merchantId;
        object.merchantType = merchantType;
        object.merchantUserId = merchantUserId;
        object.minimumAndroidVersion = minimumAndroidVersion;
        object.minimumIphoneVersion = minimumIphoneVersion;
        object.movedToMerchantId = movedToMerchantId;
        object.name = name;
        object.numericId = numericId;
        object.orderingOn = orderingOn;
        object.paymentCycle = paymentCycle;
        object.phoneNo = phoneNo;
        object.promoCount = promoCount;
        object.shopEmail = shopEmail;
        object.showSearch = showSearch;
        object.showTip = showTip;
        object.stamp = stamp;
        object.state = state;
        object.taxRate = taxRate;
        object.taxRatesByGroup = taxRatesByGroup;
        object.timeZone = timeZone;
        object.timeZoneString = timeZoneString;
        object.transFeeRate = transFeeRate;
        object.transFeeType = transFeeType;
        object.twitterHandle = twitterHandle;
        object.uploadedLogo = uploadedLogo;
        object.uploadedMenu = uploadedMenu;
        object.usingCachedMerchant = usingCachedMerchant;
        object.zip = zip;
        object.deliveryInfo = deliveryInfo;
        object.menu = menu;
        object.todaysHours = todaysHours;
        object.paymentTypes = paymentTypes;
        ((SiMerchantBase) object).validPromos = validPromos;
        object.validPromos = this instanceof SiMerchant ? ((SiMerchant) this).validPromos : validPromos;
        object.jsonString = jsonString;
        return object;
    }
}
